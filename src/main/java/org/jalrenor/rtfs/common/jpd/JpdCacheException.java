package org.jalrenor.rtfs.common.jpd;

/**
 * The local platform URL could not be had from the repository manager.
 */
public class JpdCacheException extends RuntimeException {
    public JpdCacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
