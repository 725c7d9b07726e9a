/*
 * Stand-in for the maker's common library: opens a classpath resource.
 */
package org.jalrenor.common;

import java.io.InputStream;

public class ResourceUtils {

    private ResourceUtils() {
    }

    /**
     * @param path an absolute classpath path, such as "/schema/postgresql/postgresql.sql"
     * @throws IllegalArgumentException when no such resource exists
     */
    public static InputStream getResource(String path) {
        InputStream stream = ResourceUtils.class.getResourceAsStream(path);
        if (stream == null) {
            throw new IllegalArgumentException("Resource not found: " + path);
        }
        return stream;
    }
}
