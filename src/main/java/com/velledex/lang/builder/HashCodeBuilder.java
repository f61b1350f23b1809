package com.velledex.lang.builder;

import java.util.Arrays;

/** Chains hashes for hashCode(): starts at initial, and each part adds total * multiplier. */
public final class HashCodeBuilder {

    private final int multiplier;
    public int iTotal;

    public HashCodeBuilder(int initial, int multiplier) {
        this.iTotal = initial;
        this.multiplier = multiplier;
    }

    public HashCodeBuilder appendSuper(int superHashCode) {
        iTotal = iTotal * multiplier + superHashCode;
        return this;
    }

    public HashCodeBuilder append(Object value) {
        iTotal = iTotal * multiplier + Arrays.deepHashCode(new Object[] {value});
        return this;
    }
}
