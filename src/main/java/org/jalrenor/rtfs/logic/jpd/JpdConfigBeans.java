/*
 * Spring configuration for platform management: the remote platform service, a two-thread pool for
 * URL change calls, and the initiator and responder of a federated URL change. The remote platform
 * service is shared with both change-URL services and is also used by the full sync job and the
 * repo events beans.
 */
package org.jalrenor.rtfs.logic.jpd;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.jalrenor.rtfs.authentication.access.AccessBridge;
import org.jalrenor.rtfs.common.concurrent.ArtifactoryFederationExecutorFactory;
import org.jalrenor.rtfs.common.jpd.ChangeFederatedUrlInitiatorService;
import org.jalrenor.rtfs.common.jpd.LocalJpdService;
import org.jalrenor.rtfs.common.jpd.RemoteJpdManagementService;
import org.jalrenor.rtfs.common.network.artifactory.ArtifactoryBridge;
import org.jalrenor.rtfs.common.network.rtfs.RtfsHttpBridge;
import org.jalrenor.rtfs.common.network.rtfs.responder.ChangeFederatedUrlResponderService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class JpdConfigBeans {

	@Bean
	public RemoteJpdManagementService remoteJpdManagementService(Supplier<AccessBridge> accessBridgeSupplier) {
		// The service gets a supplier rather than a bridge, so a bridge is obtained each time the
		// service calls get.
		return new RemoteJpdManagementServiceImpl(accessBridgeSupplier);
	}

	/**
	 * Tells the members' platforms of this platform's new URL, one platform per task.
	 */
	@Bean
	public Executor changeUrlThreadPoolExecutor() {
		// This pool has two threads, half the size of the repo events pool.
		return ArtifactoryFederationExecutorFactory.newDaemonThreadPool(2, "change-url-%d");
	}

	@Bean
	public ChangeFederatedUrlInitiatorService changeFederatedUrlInitiatorService(RemoteJpdManagementService remoteJpdManagementService,
			RtfsHttpBridge rtfsHttpBridge, LocalJpdService localJpdService, Executor changeUrlThreadPoolExecutor) {
		// As with the repo events initiator, the parameter name selects this class's executor
		// among the Executor beans.
		return new ChangeFederatedUrlInitiatorServiceImpl(remoteJpdManagementService, rtfsHttpBridge, localJpdService,
				changeUrlThreadPoolExecutor);
	}

	@Bean
	public ChangeFederatedUrlResponderService changeFederatedUrlResponderService(RemoteJpdManagementService remoteJpdManagementService,
			ArtifactoryBridge artifactoryBridge) {
		// The responder applies a URL change that another platform sends, using the Artifactory
		// bridge and platform lookups.
		return new ChangeFederatedUrlResponderServiceImpl(remoteJpdManagementService, artifactoryBridge);
	}
}
