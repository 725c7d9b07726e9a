/*
 * An appender that stores every event logged to it in a copy-on-write list, so tests can read the
 * events while other threads keep logging.
 */
package org.jalrenor.rtfs.common;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;

/**
 * Keeps the events logged to it, for tests to check.
 */
public class TestLoggerAppender extends AppenderBase<ILoggingEvent> {

    /**
     * The getter returns the live list, not a copy.
     */
    @Getter
    private final List<ILoggingEvent> loggedEvents = new CopyOnWriteArrayList<>();

    @Override
    protected void append(ILoggingEvent event) {
        loggedEvents.add(event);
    }
}
