/*
 * Stand-in for the maker's storage library: marks a method whose results the heavy query cache
 * keeps, by the method's arguments, in its store (see HeavyQueryCacheAdvice).
 */
package org.jalrenor.storage.hqc.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface HeavyQueryCache {

    /**
     * The kind of entry, which keeps apart the keys of different methods.
     */
    String hqcType();

    /**
     * A result is kept only when the call took at least this long.
     */
    long minCallableDurationMillis() default 0;

    /**
     * A result is kept for the call's duration times this, held between the two bounds.
     */
    long expiryFactor() default 1;

    long expiryUpperBound() default Long.MAX_VALUE;

    long expiryLowerBound() default 0;

    /**
     * How long, in seconds, a caller waits for another that is computing the same entry.
     */
    long threadLockPeriod() default 0;
}
