/*
 * Stand-in for the maker's support library: what a support bundle holds. The log days are ISO
 * dates; the thread dump interval is in milliseconds.
 */
package org.jalrenor.support.rest.model;

import java.time.LocalDate;

import lombok.Data;

@Data
public class SupportBundleParameters {
    private boolean system;
    private Logs logs;
    private ThreadDump threadDump;

    @Data
    public static class Logs {
        private boolean include;
        private LocalDate startDate;
        private LocalDate endDate;
        private boolean scrubIPs;
        private boolean scrubUserNames;
    }

    @Data
    public static class ThreadDump {
        private int count;
        private long interval;
    }
}
