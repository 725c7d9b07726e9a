/*
 * Stand-in for the maker's storage library: runs a method marked @HeavyQueryCache through the
 * heavy query cache, keyed by the text of its arguments.
 */
package org.jalrenor.storage.hqc;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.jalrenor.storage.hqc.model.HeavyQueryCache;
import org.jalrenor.storage.hqc.service.HeavyQueryCacheService;
import org.springframework.core.annotation.AnnotatedElementUtils;

public class HeavyQueryCacheAdvice implements MethodInterceptor {

    private final HeavyQueryCacheService heavyQueryCacheService;

    public HeavyQueryCacheAdvice(HeavyQueryCacheService heavyQueryCacheService) {
        this.heavyQueryCacheService = heavyQueryCacheService;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        HeavyQueryCache cache = AnnotatedElementUtils.findMergedAnnotation(invocation.getMethod(), HeavyQueryCache.class);
        if (cache == null) {
            return invocation.proceed();
        }
        String key = Arrays.stream(invocation.getArguments()).map(String::valueOf).collect(Collectors.joining(","));
        return heavyQueryCacheService.get(cache, key, invocation.getMethod().getReturnType(), invocation::proceed);
    }
}
