/*
 * Unchecked wrapper that carries a ConfigMismatchException out of traversal lambdas.
 */
package org.jalrenor.rtfs.dto.metadata.config;

public class ConfigMismatchRuntimeException extends RuntimeException {
    public ConfigMismatchRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
