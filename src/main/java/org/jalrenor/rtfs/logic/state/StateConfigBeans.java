/*
 * Spring wiring for member-state exchange: each bean method receives its dependencies from the
 * context and returns the concrete implementation behind the state initiator or responder
 * interface. Only the initiator also gets the RTFS HTTP bridge.
 */
package org.jalrenor.rtfs.logic.state;

import org.jalrenor.rtfs.common.jpd.LocalJpdService;
import org.jalrenor.rtfs.common.jpd.RemoteJpdManagementService;
import org.jalrenor.rtfs.common.network.rtfs.RtfsHttpBridge;
import org.jalrenor.rtfs.common.rtfs.db.dao.MemberStateDao;
import org.jalrenor.rtfs.common.rtfs.state.StateInitiatorService;
import org.jalrenor.rtfs.common.rtfs.state.StateResponderService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class StateConfigBeans {

	@Bean
	public StateInitiatorService stateInitiatorService(MemberStateDao memberStateDao, RemoteJpdManagementService remoteJpdManagementService,
			LocalJpdService localJpdService, RtfsHttpBridge rtfsHttpBridge) {
		return new StateInitiatorServiceImpl(memberStateDao, remoteJpdManagementService, localJpdService, rtfsHttpBridge);
	}

	@Bean
	public StateResponderService stateResponderService(MemberStateDao memberStateDao, LocalJpdService localJpdService,
			RemoteJpdManagementService remoteJpdManagementService) {
		// Argument order differs from the initiator's: here the local JPD service comes before the
		// remote one.
		return new StateResponderServiceImpl(memberStateDao, localJpdService, remoteJpdManagementService);
	}
}
