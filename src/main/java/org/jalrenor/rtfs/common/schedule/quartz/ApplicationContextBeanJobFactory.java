/*
 * A Quartz job factory that returns Spring beans instead of building jobs itself. For each fired
 * trigger it looks up the bean whose type is the job class, so a job's constructor dependencies
 * come from the context.
 */
package org.jalrenor.rtfs.common.schedule.quartz;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.quartz.Job;
import org.quartz.spi.TriggerFiredBundle;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.scheduling.quartz.AdaptableJobFactory;

@Slf4j
public class ApplicationContextBeanJobFactory extends AdaptableJobFactory implements ApplicationContextAware {

    private ApplicationContext applicationContext;

    /**
     * Called by Spring when the factory is made as a bean, before any scheduler using it starts.
     */
    @Override
    public void setApplicationContext(@NotNull ApplicationContext appContext) throws BeansException {
        applicationContext = appContext;
    }

    @Override
    protected @NotNull Object createJobInstance(@NotNull TriggerFiredBundle bundle) {
        Class<? extends Job> jobClass = bundle.getJobDetail().getJobClass();
        // Lookup by type fails when the context has no bean of this class or has several, and the
        // application context must already be set.
        return applicationContext.getBean(jobClass);
    }

}
