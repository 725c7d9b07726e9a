package org.jalrenor.rtfs.workers.members;

import jakarta.validation.constraints.NotNull;

import java.util.function.Supplier;

import org.jalrenor.rtfs.authentication.access.AccessBridge;
import org.jalrenor.rtfs.common.env.BaseConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MembersManagementConfigBeans {

    @Bean
    public MemberManagementService memberManagementService(
            @NotNull Supplier<AccessBridge> accessBridgeSupplier,
            @NotNull BaseConfiguration baseConfiguration) {
        // The AccessBridge is obtained through the supplier on each operation, not once at
        // startup.
        return new MemberManagementServiceImpl(accessBridgeSupplier, baseConfiguration);
    }

}
