package org.jalrenor.rtfs.common.sorter.merge;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Merging mechanism<br>
 * Merge multiple, uniformly sorted files, to one single file
 */
@FunctionalInterface
public interface Merger {
    /**
     * Each file must hold one JSON array of rows, sorted by the same comparator the merge uses.
     */
    public void merge(List<File> files, OutputStream mergedOutputStream) throws IOException;
}
