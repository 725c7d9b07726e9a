/*
 * The splitter and merger share one comparator, so the temporary files and the merge agree on
 * order. sort passes the split's files straight to the merger, which writes to the stream given at
 * construction, and the files are deleted afterwards whether or not the merge succeeds.
 */
package org.jalrenor.rtfs.common.sorter;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.sorter.merge.Merger;
import org.jalrenor.rtfs.common.sorter.merge.MergerImpl;
import org.jalrenor.rtfs.common.sorter.split.Splitter;
import org.jalrenor.rtfs.common.sorter.split.SplitterImpl;
import org.jalrenor.rtfs.exceptions.InMemorySorterException;

/**
 * Sorts the input in two steps:<br>
 * 1. Split the input into smaller, uniformly sorted files<br>
 * 2. Merge the files into one big output<br>
 */
@Slf4j
public class SorterImpl implements Sorter {

    private final Splitter splitter;
    private final Merger merger;
    private final OutputStream mergedOutput;

    public SorterImpl(OutputStream mergedOutput, Path dataDirPath) {
        // A depth 1 row precedes every depth 2 row whatever its path; two depth 2 rows with equal
        // paths are then ordered by name.
        Comparator<Row> comparatorRow = Comparator.comparing(Row::getItemDepth)
                                                  .thenComparing(Row::getItemPath)
                                                  .thenComparing(Row::getItemName);
        this.splitter = new SplitterImpl(comparatorRow, dataDirPath);
        this.merger = new MergerImpl(comparatorRow);
        this.mergedOutput = mergedOutput;
    }

    @Override
    public void sort(InputStream inputStream) throws InMemorySorterException {
        // Stays empty if split throws, so the finally block has nothing to delete.
        List<File> files = new ArrayList<>();
        try {
            log.trace("Start splitting");
            files = splitter.split(inputStream);
            log.trace("Start merging {} files", files.size());
            merger.merge(files, mergedOutput);
            log.trace("Finish merging files to the main stream");
        } catch (Throwable e) {
            String errorMessage = String.format("Failed during In memory sort due to: %s", e.getMessage());
            log.error(errorMessage);
            log.debug(errorMessage, e);
            throw new InMemorySorterException(errorMessage, "Error occurred creating temp files during in memory sort", e);
        } finally {
            files.forEach(File::delete);
        }
    }

}
