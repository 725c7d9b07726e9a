/*
 * Unchecked error for a job class that has no JobConfig annotation.
 */
package org.jalrenor.rtfs.common.schedule.exception;

public class JobConfigurationException extends RuntimeException {
    public JobConfigurationException(String message) {
        super(message);
    }
}
