/*
 * Spring wiring for full sync. One FullSyncLocalRecordService is shared by the responder, which
 * answers members, and by the initiator, which also drives MemberFullSyncService on the full-sync
 * executor. Each service that takes a FilesHandler is given its own new instance rather than a
 * shared bean. All beans here are singletons except the stream visitor, which is built anew on
 * each lookup.
 */
package org.jalrenor.rtfs;

import java.util.concurrent.Executor;

import org.jalrenor.rtfs.common.concurrent.ArtifactoryFederationExecutorFactory;
import org.jalrenor.rtfs.common.event.service.FullSyncStateService;
import org.jalrenor.rtfs.common.jpd.LocalJpdService;
import org.jalrenor.rtfs.common.jpd.RemoteJpdManagementService;
import org.jalrenor.rtfs.common.network.artifactory.ArtifactoryBridge;
import org.jalrenor.rtfs.common.network.rtfs.RtfsHttpBridge;
import org.jalrenor.rtfs.common.rtfs.batch.BatchInitiatorService;
import org.jalrenor.rtfs.common.sync.FullSyncInitiatorService;
import org.jalrenor.rtfs.common.sync.FullSyncResponderService;
import org.jalrenor.rtfs.common.utils.FilesHandler;
import org.jalrenor.rtfs.environment.AppConfigurationProvider;
import org.jalrenor.rtfs.logic.members.MemberManagementService;
import org.jalrenor.rtfs.service.FullSyncStateServiceImpl;
import org.jalrenor.rtfs.sync.FullSyncInitiatorServiceImpl;
import org.jalrenor.rtfs.sync.FullSyncLocalRecordService;
import org.jalrenor.rtfs.sync.FullSyncLocalRecordServiceImpl;
import org.jalrenor.rtfs.sync.FullSyncResponderServiceImp;
import org.jalrenor.rtfs.sync.MemberFullSyncService;
import org.jalrenor.rtfs.sync.MemberFullSyncServiceImpl;
import org.jalrenor.rtfs.sync.visitor.BidirectionalStreamVisitor;
import org.jalrenor.rtfs.sync.visitor.LocalGeneratedService;
import org.jalrenor.rtfs.sync.visitor.LocalGeneratedServiceImpl;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * Full sync between members: the initiator with its member syncs (run on fullSyncThreadPoolExecutor),
 * and the responder that gives this platform's file list to members. The file lists made are kept
 * by the heavy query cache of HeavyQueryConfigBeans.
 */
@Configuration
public class FullSyncConfigBeans {

    @Bean
    public Executor fullSyncThreadPoolExecutor() {
        // Four threads and the "full-sync-%d" name pattern are requested from the factory. Other
        // beans receive this executor by the parameter name fullSyncThreadPoolExecutor, which
        // Spring uses to choose among several Executor beans, so renaming this method can change
        // what the initiator is given.
        return ArtifactoryFederationExecutorFactory.newDaemonThreadPool(4, "full-sync-%d");
    }

    @Bean
    public FullSyncStateService fullSyncStateService() {
        return new FullSyncStateServiceImpl();
    }

    @Bean
    public FullSyncLocalRecordService fullSyncLocalRecordService(ArtifactoryBridge artifactoryBridge,
            AppConfigurationProvider appConfigurationProvider, ApplicationContext applicationContext) {
        // The FilesHandler created here belongs to this service alone, and the ApplicationContext
        // is handed over along with the bridges.
        return new FullSyncLocalRecordServiceImpl(artifactoryBridge, appConfigurationProvider, new FilesHandler(), applicationContext);
    }

    @Bean
    public FullSyncResponderService fullSyncResponderService(FullSyncLocalRecordService fullSyncLocalRecordService) {
        // The responder gets the same singleton local record service as the initiator, so both
        // read file lists through one instance.
        return new FullSyncResponderServiceImp(fullSyncLocalRecordService);
    }

    @Bean
    public MemberFullSyncService memberFullSyncService(RtfsHttpBridge rtfsHttpBridge, ArtifactoryBridge artifactoryBridge,
            AppConfigurationProvider appConfigurationProvider, RemoteJpdManagementService remoteJpdManagementService,
            LocalJpdService localJpdService) {
        return new MemberFullSyncServiceImpl(rtfsHttpBridge, new FilesHandler(), artifactoryBridge, appConfigurationProvider,
                remoteJpdManagementService, localJpdService);
    }

    @Bean
    public FullSyncInitiatorService fullSyncInitiatorService(AppConfigurationProvider appConfigurationProvider,
            MemberFullSyncService memberFullSyncService, Executor fullSyncThreadPoolExecutor,
            FullSyncLocalRecordService fullSyncLocalRecordService, MemberManagementService memberManagementService,
            ApplicationContext applicationContext, RemoteJpdManagementService remoteJpdManagementService) {
        // The application context lets the initiator fetch prototype beans such as
        // bidirectionalStreamVisitor while it runs. The Executor parameter resolves to the
        // full-sync pool by its name.
        return new FullSyncInitiatorServiceImpl(appConfigurationProvider, new FilesHandler(), memberFullSyncService,
                fullSyncThreadPoolExecutor, fullSyncLocalRecordService, memberManagementService, applicationContext,
                remoteJpdManagementService);
    }

    @Bean
    public LocalGeneratedService localGeneratedService(ArtifactoryBridge artifactoryBridge) {
        return new LocalGeneratedServiceImpl(artifactoryBridge);
    }

    /**
     * A new visitor for each member sync, which the initiator asks for by this name.
     */
    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public BidirectionalStreamVisitor bidirectionalStreamVisitor(BatchInitiatorService batchInitiatorService,
            LocalGeneratedService localGeneratedService) {
        // Because of prototype scope, each lookup builds a new visitor. The localGeneratedService
        // injected here is the single instance from this class, shared by every visitor.
        return new BidirectionalStreamVisitor(batchInitiatorService, localGeneratedService);
    }
}
