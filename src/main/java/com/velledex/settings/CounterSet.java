/*
 * Holds four mutable boxed long counters that start from caller-supplied values and grow through
 * the add methods. The class has no synchronization, so concurrent adds on one instance can lose
 * updates.
 */
package com.velledex.settings;

public final class CounterSet {
    /**
     * These zero defaults are always overwritten by the only constructor, so a counter is null
     * when null is passed in.
     */
    Long firstCounter = 0L;
    Long secondCounter = 0L;
    Long thirdCounter = 0L;
    Long fourthCounter = 0L;

    public CounterSet(Long firstCounter, Long secondCounter, Long thirdCounter, Long fourthCounter) {
        this.firstCounter = firstCounter;
        this.secondCounter = secondCounter;
        this.thirdCounter = thirdCounter;
        this.fourthCounter = fourthCounter;
    }

    public final Long getFirstCounter() {
        return firstCounter;
    }

    /**
     * Unboxes both operands, so a null counter or a null count throws NullPointerException. A sum
     * past Long.MAX_VALUE wraps to negative. The same holds for the three methods below.
     */
    public final void addToFirstCounter(Long count) {
        this.firstCounter = this.firstCounter + count;
    }

    public final Long getSecondCounter() {
        return secondCounter;
    }

    public final void addToSecondCounter(Long count) {
        this.secondCounter = this.secondCounter + count;
    }

    public final Long getThirdCounter() {
        return thirdCounter;
    }

    public final  void addToThirdCounter(Long count) {
        this.thirdCounter = this.thirdCounter + count;
    }

    public final Long getFourthCounter() {
        return fourthCounter;
    }

    public final void addToFourthCounter(Long count) {
        this.fourthCounter = this.fourthCounter + count;
    }
}
