package org.jalrenor.rtfs.logic.support;

import org.jalrenor.rtfs.common.serviceid.ServiceIdService;
import org.jalrenor.rtfs.common.utils.FilesHandler;
import org.jalrenor.rtfs.environment.AppConfigurationProvider;
import org.jalrenor.rtfs.environment.AppFileSystemLayout;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SupportBundleConfigBeans {
    /**
     * Bundles take the service's own log folder and are made in its work folder, both under the
     * service's home; the version is the one the configuration read at start.
     */
    @Bean
    public SupportBundleService supportBundleService(AppConfigurationProvider configurationProvider,
            ServiceIdService serviceIdService) {
        AppFileSystemLayout layout = configurationProvider.getAppFileSystemLayout();
        return new SupportBundleServiceImpl(new FilesHandler(), serviceIdService, configurationProvider,
                layout.getLogDir(), layout.getWorkDir());
    }
}
