/*
 * Sets up Logback when Spring initializes the application context, before it is refreshed, so
 * logging is configured early, passing the context id and a default config path to
 * LogbackConfigurator.
 */
package org.jalrenor.rtfs.server;

import jakarta.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.environment.LogbackConfigurator;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

@Slf4j
public class LogbackContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {
    private static final String DEFAULT_LOGBACK_CONFIG = "/logback.xml";

    @Override
    public void initialize(@Nonnull ConfigurableApplicationContext applicationContext) {
        LogbackConfigurator.configureLogback(applicationContext.getId(), DEFAULT_LOGBACK_CONFIG);
    }
}
