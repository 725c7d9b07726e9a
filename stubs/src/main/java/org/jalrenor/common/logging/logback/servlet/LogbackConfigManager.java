/*
 * Stand-in for the maker's logging library: configures logback from a file with logback's own
 * JoranConfigurator, and a watchdog thread reloads the file when it changes and tells the
 * registered observers.
 */
package org.jalrenor.common.logging.logback.servlet;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

public class LogbackConfigManager {

    private final LoggerConfigInfo configInfo;
    private final List<Runnable> observers = new CopyOnWriteArrayList<>();
    private long lastModified;

    public LogbackConfigManager(LoggerConfigInfo configInfo) {
        this.configInfo = configInfo;
    }

    public void configureLogbackContext() {
        File file = configInfo.getLogbackConfigFile();
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        lastModified = file.lastModified();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        context.reset();
        try {
            configurator.doConfigure(file);
        } catch (JoranException e) {
            throw new IllegalStateException("Failed to configure logback from " + file, e);
        }
    }

    public void registerObserverForLogbackChange(Runnable observer) {
        observers.add(observer);
    }

    /**
     * Checks the file every given number of seconds, on a daemon thread.
     */
    public void startWatchDog(long intervalSeconds) {
        ScheduledExecutorService watchDog = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "logback-watchdog-" + configInfo.getContextId());
            thread.setDaemon(true);
            return thread;
        });
        watchDog.scheduleWithFixedDelay(this::reloadIfChanged, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
    }

    private void reloadIfChanged() {
        File file = configInfo.getLogbackConfigFile();
        if (file.exists() && file.lastModified() != lastModified) {
            try {
                configureLogbackContext();
            } catch (IllegalStateException e) {
                // The watchdog keeps running, so a mended file is picked up on a later check.
                System.err.println(e.getMessage());
                return;
            }
            observers.forEach(Runnable::run);
        }
    }
}
