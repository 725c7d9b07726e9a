/*
 * Wires the worker classes as Spring beans. The classes shown carry only Lombok annotations, so
 * they exist in the context through these methods. Beans chain from EventProcessor into
 * WorkerFactory into DistributorService. The same DAO and Clock beans are shared, so the listener
 * and the distributor stamp stream times from one Clock.
 */
package org.jalrenor.rtfs.workers;

import java.time.Clock;

import org.jalrenor.rtfs.StreamService;
import org.jalrenor.rtfs.common.jpd.LocalJpdService;
import org.jalrenor.rtfs.common.jpd.RemoteJpdManagementService;
import org.jalrenor.rtfs.common.network.rtfs.RtfsHttpBridge;
import org.jalrenor.rtfs.common.rtfs.db.dao.StreamProcessingStateDao;
import org.jalrenor.rtfs.common.rtfs.state.StateInitiatorService;
import org.jalrenor.rtfs.logic.members.MemberManagementService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The workers that stream each repo's events to its remote members: the listener that marks the
 * streams with events to send, and the distributor that hands them to workers (DistributorJob runs
 * it on a schedule).
 */
@Configuration
public class WorkersBeanConfig {

    /**
     * Exposed as the EventProcessor interface, which WorkerFactory takes.
     */
    @Bean
    public EventProcessor eventProcessor(RtfsHttpBridge rtfsHttpBridge, RemoteJpdManagementService remoteJpdManagementService,
                                         LocalJpdService localJpdService) {
        return new EventProcessorImpl(rtfsHttpBridge, remoteJpdManagementService, localJpdService);
    }

    /**
     * Declared as the concrete class, so it can be injected both as StreamListenerServiceImpl and
     * as StreamListenerService.
     */
    @Bean
    public StreamListenerServiceImpl streamListenerService(MemberManagementService memberManagementService,
                                                           StreamProcessingStateDao streamProcessingStateDao, Clock clock) {
        return new StreamListenerServiceImpl(memberManagementService, streamProcessingStateDao, clock);
    }

    @Bean
    public WorkerFactory workerFactory(StreamService streamService, StreamProcessingStateDao streamProcessingStateDao,
                                       EventProcessor eventProcessor, Clock clock) {
        return new WorkerFactory(streamService, streamProcessingStateDao, eventProcessor, clock);
    }

    /**
     * The distributor keeps its own map of live workers, so its cap of MAX_WORKERS counts the
     * workers of this one bean.
     */
    @Bean
    public DistributorService distributorService(WorkerFactory workerFactory, StreamProcessingStateDao streamProcessingStateDao,
                                                 StateInitiatorService stateInitiatorService, Clock clock) {
        return new DistributorService(workerFactory, streamProcessingStateDao, stateInitiatorService, clock);
    }
}
