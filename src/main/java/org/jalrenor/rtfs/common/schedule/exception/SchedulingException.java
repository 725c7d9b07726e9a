package org.jalrenor.rtfs.common.schedule.exception;

/**
 * Thrown when a job cannot be scheduled or run: an invalid interval, a missing key attribute or
 * lock service, or a failure of the Quartz scheduler (kept as the cause).
 */
public class SchedulingException extends RuntimeException {
    public SchedulingException(String message) {
        super(message);
    }

    public SchedulingException(String message, Throwable cause) {
        super(message, cause);
    }
}
