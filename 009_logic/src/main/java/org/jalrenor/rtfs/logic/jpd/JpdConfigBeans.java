package org.jalrenor.rtfs.logic.jpd;

import java.util.function.Supplier;

import org.jalrenor.rtfs.authentication.access.AccessBridge;
import org.jalrenor.rtfs.common.jpd.RemoteJpdManagementService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class JpdConfigBeans {

	@Bean
	public RemoteJpdManagementService remoteJpdManagementService(Supplier<AccessBridge> accessBridgeSupplier) {
		return new RemoteJpdManagementServiceImpl(accessBridgeSupplier);
	}
}
