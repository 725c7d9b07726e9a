/*
 * Checked failure for invalid input or configuration mismatches that cannot be resolved.
 */
package org.jalrenor.rtfs.dto.metadata.config;

public class ConfigMismatchException extends Exception {
    public ConfigMismatchException(String message) {
        super(message);
    }
}
