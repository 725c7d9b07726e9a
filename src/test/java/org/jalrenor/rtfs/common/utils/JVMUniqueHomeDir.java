/*
 * Builds an absolute test directory path under target/test, named by a random UUID that stays
 * fixed for the JVM.
 */
package org.jalrenor.rtfs.common.utils;

import java.nio.file.FileSystems;
import java.util.UUID;

public class JVMUniqueHomeDir {
    /**
     * Chosen once when the class loads, so every call in one JVM returns the same directory.
     */
    private static UUID uuid = UUID.randomUUID();

    public static String getHomeDir() {
        return FileSystems.getDefault().getPath("target/test/" + uuid.toString()).toAbsolutePath().toString();
    }
}
