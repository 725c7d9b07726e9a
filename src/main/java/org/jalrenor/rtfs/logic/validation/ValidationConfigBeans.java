/*
 * Spring wiring for validation: one clock bean is injected into both the initiator and the
 * responder, so the time that requests carry and the time they are checked against come from one
 * source. The responder is built as its concrete type and also receives the deployment mode taken
 * from the base configuration.
 */
package org.jalrenor.rtfs.logic.validation;

import java.time.Clock;

import org.jalrenor.rtfs.common.env.BaseConfiguration;
import org.jalrenor.rtfs.common.jpd.LocalJpdService;
import org.jalrenor.rtfs.common.jpd.RemoteJpdManagementService;
import org.jalrenor.rtfs.common.network.artifactory.ArtifactoryBridge;
import org.jalrenor.rtfs.common.network.rtfs.RtfsHttpBridge;
import org.jalrenor.rtfs.logic.members.MemberManagementService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ValidationConfigBeans {

	/**
	 * The time that validation requests carry and that their receivers check them against.
	 */
	@Bean
	public Clock clock() {
		// Gives UTC time whatever the host time zone is; because it is a bean, another Clock, such
		// as a fixed one, can be put in its place.
		return Clock.systemUTC();
	}

	@Bean
	public ValidationInitiatorService validationInitiatorService(RtfsHttpBridge rtfsHttpBridge,
			MemberManagementService memberManagementService, LocalJpdService localJpdService, Clock clock) {
		return new ValidationInitiatorServiceImpl(rtfsHttpBridge, memberManagementService, localJpdService, clock);
	}

	/**
	 * Of its own type: it also answers the metadata requests, which are not on its interface.
	 */
	@Bean
	public ValidationResponderServiceImpl validationResponderService(ArtifactoryBridge artifactoryBridge, RtfsHttpBridge rtfsHttpBridge,
			RemoteJpdManagementService remoteJpdManagementService, MemberManagementService memberManagementService,
			LocalJpdService localJpdService, BaseConfiguration configuration, Clock clock) {
		// isSaas() is read once here, so the responder keeps that value for its whole lifetime.
		return new ValidationResponderServiceImpl(artifactoryBridge, rtfsHttpBridge, remoteJpdManagementService, memberManagementService,
				localJpdService, configuration.isSaas(), clock);
	}
}
