/*
 * Runs every ContextCreationListener bean found in the refreshed context, but only on the first
 * ContextRefreshedEvent; later refreshes are logged and skipped. Being synchronized keeps
 * concurrent events from running handlers twice.
 */
package org.jalrenor.rtfs.common.context;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;

@Slf4j
public class ContextCreationListenersRunner {

    private boolean initialized = false;

    @EventListener(ContextRefreshedEvent.class)
    public synchronized void runContextCreationListeners(ContextRefreshedEvent event) {
        if (initialized) {
            log.warn("Skipping execution of 'onContextCreated' handlers. Only allowed to run once.");
            return;
        }

        log.info("Starting execution of 'onContextCreated' handlers");
        Map<String, ContextCreationListener> beansMap = event.getApplicationContext()
                .getBeansOfType(ContextCreationListener.class);
        beansMap.values().forEach(ContextCreationListener::onContextCreated);
        // Set only after every handler returns, so if one throws, a later refresh runs them all
        // again.
        initialized = true;
        log.info("Finished execution of 'onContextCreated' handlers");
    }
}
