package com.velledex.lang.builder;

import java.util.Objects;

/** Chains comparisons for equals(); isEquals stays true only while every pair is equal. */
public final class EqualsBuilder {

    public boolean isEquals = true;

    public EqualsBuilder appendSuper(boolean superEquals) {
        isEquals = isEquals && superEquals;
        return this;
    }

    public EqualsBuilder append(Object a, Object b) {
        isEquals = isEquals && Objects.deepEquals(a, b);
        return this;
    }
}
