/*
 * Declares the Spring beans that run this service's scheduled work. The three SchedulerFactoryBean
 * beans are all made by schedulerFactory with one shared job factory, and they yield the Quartz
 * Scheduler objects that schedulerProvider receives by bean name. JobService combines that
 * provider with QuartzHelper and its LockService, and JobInitializer is built on JobService. Each
 * job bean takes its services through its constructor, so Spring resolves every job's
 * dependencies.
 */
package org.jalrenor.rtfs.common.schedule;

import org.jalrenor.rtfs.common.concurrent.LockService;
import org.jalrenor.rtfs.common.context.ContextCreationListenersRunner;
import org.jalrenor.rtfs.common.env.BaseConfiguration;
import org.jalrenor.rtfs.common.event.service.FullSyncStateService;
import org.jalrenor.rtfs.common.jpd.RemoteJpdManagementService;
import org.jalrenor.rtfs.common.rtfs.db.dao.MemberStateDao;
import org.jalrenor.rtfs.common.rtfs.streams.events.EventsStorageInitiatorService;
import org.jalrenor.rtfs.common.schedule.job.JobInitializer;
import org.jalrenor.rtfs.common.schedule.job.JobService;
import org.jalrenor.rtfs.common.schedule.job.JobServiceImpl;
import org.jalrenor.rtfs.common.schedule.jobs.distributor.DistributorJob;
import org.jalrenor.rtfs.common.schedule.jobs.fullsync.FullSyncDirCleanupJob;
import org.jalrenor.rtfs.common.schedule.jobs.fullsync.FullSyncJob;
import org.jalrenor.rtfs.common.schedule.jobs.heartbeat.HeartbeatJob;
import org.jalrenor.rtfs.common.schedule.jobs.service.HeartbeatService;
import org.jalrenor.rtfs.common.schedule.jobs.shiftevents.ShiftEventsJob;
import org.jalrenor.rtfs.common.schedule.quartz.ApplicationContextBeanJobFactory;
import org.jalrenor.rtfs.common.schedule.quartz.QuartzHelper;
import org.jalrenor.rtfs.common.schedule.quartz.SchedulerProvider;
import org.jalrenor.rtfs.common.sync.FullSyncInitiatorService;
import org.jalrenor.rtfs.sync.FullSyncLocalRecordService;
import org.jalrenor.rtfs.workers.DistributorService;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

/**
 * The Quartz schedulers (in-memory job store) that SchedulerProvider hands out, each taking its
 * job instances from the Spring context, and the jobs, which JobInitializer schedules once the
 * context is refreshed.
 */
@Configuration
public class ScheduleConfigBeans {

    /**
     * A single instance is set on all three schedulers, so every scheduler creates its jobs the
     * same way.
     */
    @Bean
    public ApplicationContextBeanJobFactory jobFactory() {
        return new ApplicationContextBeanJobFactory();
    }

    /**
     * The method name is the bean name that the qualifier in schedulerProvider matches, so
     * renaming it breaks that injection. Each SchedulerFactoryBean builds its own Quartz scheduler
     * with its own thread pool, so work on one does not hold up another.
     */
    @Bean
    public SchedulerFactoryBean heartbeatScheduler(ApplicationContextBeanJobFactory jobFactory) {
        return schedulerFactory(jobFactory);
    }

    /**
     * Same pattern as above; the "jobScheduler" qualifier below depends on this method name.
     */
    @Bean
    public SchedulerFactoryBean jobScheduler(ApplicationContextBeanJobFactory jobFactory) {
        return schedulerFactory(jobFactory);
    }

    /**
     * Same pattern as above; the "shiftEventsScheduler" qualifier below matches this method name.
     */
    @Bean
    public SchedulerFactoryBean shiftEventsScheduler(ApplicationContextBeanJobFactory jobFactory) {
        return schedulerFactory(jobFactory);
    }

    /**
     * Spring injects the Scheduler that each SchedulerFactoryBean produces, not the factory bean
     * itself. The qualifiers pick each one by bean name, since three beans share the Scheduler
     * type and the parameter types alone would be ambiguous.
     */
    @Bean
    public SchedulerProvider schedulerProvider(@Qualifier("heartbeatScheduler") Scheduler heartbeatScheduler,
                                               @Qualifier("jobScheduler") Scheduler jobScheduler,
                                               @Qualifier("shiftEventsScheduler") Scheduler shiftEventsScheduler) {
        return new SchedulerProvider(heartbeatScheduler, jobScheduler, shiftEventsScheduler);
    }

    /**
     * QuartzHelper receives the single LockService bean, the same one that ShiftEventsJob gets.
     */
    @Bean
    public QuartzHelper quartzHelper(LockService lockService) {
        return new QuartzHelper(lockService);
    }

    /**
     * JobServiceImpl reaches the schedulers only through SchedulerProvider, never through the
     * factory beans.
     */
    @Bean
    public JobService jobService(SchedulerProvider schedulerProvider, QuartzHelper quartzHelper) {
        return new JobServiceImpl(schedulerProvider, quartzHelper);
    }

    @Bean
    public ContextCreationListenersRunner contextCreationListenersRunner() {
        return new ContextCreationListenersRunner();
    }

    /**
     * Depends on JobService, which in turn needs the schedulers and QuartzHelper above, so Spring
     * creates those first.
     */
    @Bean
    public JobInitializer jobInitializer(JobService jobService) {
        return new JobInitializer(jobService);
    }

    /**
     * Job beans are built by Spring with their services, since the job factory takes job instances
     * from the context.
     */
    @Bean
    public HeartbeatJob heartbeatJob(HeartbeatService heartbeatService) {
        return new HeartbeatJob(heartbeatService);
    }

    @Bean
    public ShiftEventsJob shiftEventsJob(EventsStorageInitiatorService eventsStorageInitiatorService, LockService lockService) {
        return new ShiftEventsJob(eventsStorageInitiatorService, lockService);
    }

    /**
     * FullSyncJob gets four collaborators, one of them MemberStateDao, which it receives directly
     * rather than through a service.
     */
    @Bean
    public FullSyncJob fullSyncJob(FullSyncStateService fullSyncStateService, MemberStateDao memberStateDao,
                                   FullSyncInitiatorService fullSyncInitiatorService,
                                   RemoteJpdManagementService remoteJpdManagementService) {
        return new FullSyncJob(fullSyncStateService, memberStateDao, fullSyncInitiatorService, remoteJpdManagementService);
    }

    @Bean
    public FullSyncDirCleanupJob fullSyncDirCleanupJob(BaseConfiguration configuration,
                                                       FullSyncLocalRecordService fullSyncLocalRecordService) {
        return new FullSyncDirCleanupJob(configuration, fullSyncLocalRecordService);
    }

    @Bean
    public DistributorJob distributorJob(DistributorService distributorService) {
        return new DistributorJob(distributorService);
    }

    /**
     * The scheduler is named after its bean.
     */
    private static SchedulerFactoryBean schedulerFactory(ApplicationContextBeanJobFactory jobFactory) {
        // Only the job factory is set, so with no data source or Quartz properties the Quartz
        // defaults apply. Spring initialises the bean, and with it the scheduler, after this
        // method returns, so every setter has to run before the return.
        SchedulerFactoryBean schedulerFactory = new SchedulerFactoryBean();
        schedulerFactory.setJobFactory(jobFactory);
        return schedulerFactory;
    }
}
