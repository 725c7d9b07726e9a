/*
 * Stand-in for the maker's storage library: applies its advice to the methods marked
 * @HeavyQueryCache, on the class or on an interface it implements.
 */
package org.jalrenor.storage.hqc;

import org.jalrenor.storage.hqc.model.HeavyQueryCache;
import org.springframework.aop.Pointcut;
import org.springframework.aop.support.AbstractGenericPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;

public class HeavyQueryCacheAdvisor extends AbstractGenericPointcutAdvisor {

    private static final Pointcut POINTCUT = new AnnotationMatchingPointcut(null, HeavyQueryCache.class, true);

    @Override
    public Pointcut getPointcut() {
        return POINTCUT;
    }
}
