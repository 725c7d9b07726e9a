/*
 * Registers the members-management service as a Spring bean, building the implementation from the
 * injected access-bridge supplier so that callers depend only on the interface.
 */
package org.jalrenor.rtfs.logic.members;

import jakarta.validation.constraints.NotNull;

import java.util.function.Supplier;

import org.jalrenor.rtfs.authentication.access.AccessBridge;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MembersManagementConfigBeans {
	@Bean
	public MemberManagementService memberManagementService(@NotNull Supplier<AccessBridge> accessBridgeSupplier) {
		return new MemberManagementServiceImpl(accessBridgeSupplier);
	}
}
