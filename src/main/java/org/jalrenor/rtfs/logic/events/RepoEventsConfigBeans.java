/*
 * Spring configuration for sending repo events: a pool of four threads, the initiator that uses
 * it, and the responder. Both services share the member management, remote platform and local
 * platform beans.
 */
package org.jalrenor.rtfs.logic.events;

import java.util.concurrent.Executor;

import org.jalrenor.rtfs.common.concurrent.ArtifactoryFederationExecutorFactory;
import org.jalrenor.rtfs.common.jpd.LocalJpdService;
import org.jalrenor.rtfs.common.jpd.RemoteJpdManagementService;
import org.jalrenor.rtfs.common.network.artifactory.ArtifactoryBridge;
import org.jalrenor.rtfs.common.network.rtfs.RtfsHttpBridge;
import org.jalrenor.rtfs.common.network.rtfs.responder.RepoEventsResponderService;
import org.jalrenor.rtfs.logic.members.MemberManagementService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RepoEventsConfigBeans {

	/**
	 * Sends the repo events to the members' platforms, one platform per task.
	 */
	@Bean
	public Executor repoEventsThreadPoolExecutor() {
		// The name pattern given here names the threads of this pool, which keeps them apart from
		// the change-url pool.
		return ArtifactoryFederationExecutorFactory.newDaemonThreadPool(4, "repo-events-%d");
	}

	@Bean
	public RepoEventsInitiatorService repoEventsInitiatorService(RtfsHttpBridge rtfsHttpBridge, LocalJpdService localJpdService,
			MemberManagementService memberManagementService, RemoteJpdManagementService remoteJpdManagementService,
			Executor repoEventsThreadPoolExecutor) {
		// Another Executor bean is defined in JpdConfigBeans. The parameter name matches this
		// class's executor bean, so that is the bean Spring selects.
		return new RepoEventsInitiatorServiceImpl(rtfsHttpBridge, localJpdService, memberManagementService,
				remoteJpdManagementService, repoEventsThreadPoolExecutor);
	}

	@Bean
	public RepoEventsResponderService repoEventsResponderService(ArtifactoryBridge artifactoryBridge,
			MemberManagementService memberManagementService, RemoteJpdManagementService remoteJpdManagementService,
			LocalJpdService localJpdService) {
		// The responder gets no executor, only the bridges and services it needs.
		return new RepoEventsResponderServiceImpl(artifactoryBridge, memberManagementService, remoteJpdManagementService,
				localJpdService);
	}
}
