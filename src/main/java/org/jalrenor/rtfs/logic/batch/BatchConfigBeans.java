/*
 * Spring configuration for the batch responder, the batch initiator and the properties service.
 * The responder and the properties service get the ArtifactoryBridge bean. The initiator gets the
 * RTFS bridge and whichever PropertiesService bean Spring resolves, such as the one defined in
 * this class.
 */
package org.jalrenor.rtfs.logic.batch;

import org.jalrenor.rtfs.common.network.artifactory.ArtifactoryBridge;
import org.jalrenor.rtfs.common.network.rtfs.RtfsHttpBridge;
import org.jalrenor.rtfs.common.network.rtfs.responder.BatchResponderService;
import org.jalrenor.rtfs.common.rtfs.batch.BatchInitiatorService;
import org.jalrenor.rtfs.common.rtfs.properties.PropertiesService;
import org.jalrenor.rtfs.logic.properties.PropertiesServiceImpl;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class BatchConfigBeans {

	@Bean
	public BatchResponderService batchResponderService(ArtifactoryBridge artifactoryBridge) {
		return new BatchResponderServiceImpl(artifactoryBridge);
	}

	@Bean
	public BatchInitiatorService batchInitiatorService(RtfsHttpBridge rtfsHttpBridge, PropertiesService propertiesService) {
		return new BatchInitiatorServiceImpl(rtfsHttpBridge, propertiesService);
	}

	@Bean
	public PropertiesService propertiesService(ArtifactoryBridge artifactoryBridge) {
		return new PropertiesServiceImpl(artifactoryBridge);
	}
}
