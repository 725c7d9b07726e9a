package org.jalrenor.rtfs.common.sorter.split;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reads one input stream and returns the files written from it, in the order the implementation
 * collects them.
 */
@FunctionalInterface
public interface Splitter {
    /**
     * Get inputStream and returns the list of files that were created from the input
     *
     * @param inputStream to read
     * @return list of files
     */
    List<File> split(InputStream inputStream) throws IOException;
}
