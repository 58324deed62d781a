/*
 * Immutable closed range [lower, upper] over any Comparable type, checked at construction so that
 * lower never exceeds upper. Set operations compare bounds with compareTo. When one range already
 * covers the result they return that existing instance; otherwise they build a new one through of,
 * which reruns the bound check. equals and hashCode both use the bounds' own equals and hashCode,
 * so they stay consistent with each other.
 */
package com.tencent.tcr.sdk.hide;

public final class Range2<T extends Comparable<? super T>> {
    private final T lower;
    private final T upper;

    /**
     * A null bound makes compareTo throw NullPointerException. Equal bounds give a one-value
     * range.
     */
    public Range2(final T mLower, final T mUpper) {
        lower = mLower;
        upper = mUpper;
        if (lower.compareTo(upper) > 0) {
            throw new IllegalArgumentException("lower must be less than or equal to upper");
        }
    }

    /**
     * Folds the hash codes from left to right as (hash * 31) XOR h, starting from 1, with null
     * counting as 0. For hash codes 2 and 5: 31 ^ 2 = 29, then 29 * 31 = 899, and 899 ^ 5 = 902.
     */
    private static <T extends Comparable<? super T>> int hashOf(final T... objects) {
        if (objects == null) {
            return 0;
        }

        int hash = 1;
        for (final Object obj : objects) {
            hash = hash * 31 ^ (obj == null ? 0 : obj.hashCode());
        }

        return hash;
    }

    public static <T extends Comparable<? super T>> Range2<T> of(final T mLower, final T mUpper) {
        return new Range2<T>(mLower, mUpper);
    }

    public T getLower() {
        return lower;
    }

    /**
     * Values outside the range come back as the nearest bound: on [0, 10], clamp(12) gives 10 and
     * clamp(-3) gives 0.
     */
    public T clamp(final T value) {
        if (value.compareTo(lower) < 0) {
            return lower;
        }

        if (value.compareTo(upper) > 0) {
            return upper;
        }

        return value;
    }

    /**
     * Both ends are inclusive, so a range contains itself.
     */
    public boolean containsRange(final Range2<T> range) {
        final boolean isLowerInclude =
                range.lower.compareTo(lower) >= 0;
        final boolean isUpperInclude =
                range.upper.compareTo(upper) <= 0;

        return isUpperInclude && isLowerInclude;
    }

    /**
     * Returns this when the argument covers this range, and the argument when this range covers
     * it. Otherwise it builds the larger lower with the smaller upper: [1, 5] with [3, 8] gives
     * [3, 5]. Disjoint ranges yield a lower above the upper, so of throws
     * IllegalArgumentException.
     */
    public Range2<T> intersect(final Range2<T> range) {
        final int lowerCompare = range.lower.compareTo(lower);
        final int upperCompare = range.upper.compareTo(upper);

        if (lowerCompare <= 0 && upperCompare >= 0) {
            return this;
        }

        if (lowerCompare >= 0 && upperCompare <= 0) {
            return range;
        }

        return of(
                (lowerCompare <= 0 ? lower : range.lower),
                (upperCompare >= 0 ? upper : range.upper));
    }

    /**
     * Works like intersect for bounds given as values, but lacks the shortcut for bounds lying
     * inside this range. That case goes through of and yields a new range.
     */
    public Range2<T> intersectWith(final T mLower, final T mUpper) {
        final int lowerCompare = mLower.compareTo(lower);
        final int upperCompare = mUpper.compareTo(upper);

        if (lowerCompare <= 0 && upperCompare >= 0) {
            return this;
        }

        return of(
                (lowerCompare <= 0 ? lower : mLower),
                (upperCompare >= 0 ? upper : mUpper));
    }

    public T getUpper() {
        return upper;
    }

    public boolean containsValue(final T value) {
        final boolean isLowerInclude =
                value.compareTo(lower) >= 0;
        final boolean isUpperInclude =
                value.compareTo(upper) <= 0;

        return isUpperInclude && isLowerInclude;
    }

    /**
     * Returns the smallest range covering both, including any gap between them: [1, 5] with [8,
     * 10] gives [1, 10]. When one range covers the other, the covering instance is returned
     * unchanged.
     */
    public Range2<T> union(final Range2<T> range) {
        final int lowerCompare = range.lower.compareTo(lower);
        final int upperCompare = range.upper.compareTo(upper);

        if (lowerCompare <= 0 && upperCompare >= 0) {
            return range;
        }

        if (lowerCompare >= 0 && upperCompare <= 0) {
            return this;
        }

        return of(
                (lowerCompare >= 0 ? lower : range.lower),
                (upperCompare <= 0 ? upper : range.upper));
    }

    /**
     * Passing value as both bounds widens the range just enough to include it. [2, 4] extended to
     * 7 gives [2, 7]; a value already inside returns this.
     */
    public Range2<T> extendTo(final T value) {
        return unionWith(value, value);
    }

    /**
     * Returns this when the given bounds lie inside. Otherwise it builds a range from the smaller
     * lower and the larger upper.
     */
    public Range2<T> unionWith(final T mLower, final T mUpper) {
        final int lowerCompare = mLower.compareTo(lower);
        final int upperCompare = mUpper.compareTo(upper);

        if (lowerCompare >= 0 && upperCompare <= 0) {
            return this;
        }

        return of(
                (lowerCompare >= 0 ? lower : mLower),
                (upperCompare <= 0 ? upper : mUpper));
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        // The check ignores the element type, so the unchecked cast succeeds for any Range2 and
        // the equals calls on the bounds decide the result.
        if (!(obj instanceof Range2)) {
            return false;
        }

        final Range2<T> range = (Range2<T>) obj;
        // Uses equals rather than compareTo, so bounds that compare as equal but are not equal
        // make the ranges unequal.
        return lower.equals(range.lower) && upper.equals(range.upper);
    }

    @Override
    public int hashCode() {
        return hashOf(lower, upper);
    }

    @Override
    public String toString() {
        return String.format("[%s, %s]", lower, upper);
    }
}
