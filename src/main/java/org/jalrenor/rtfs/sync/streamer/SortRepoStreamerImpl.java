/*
 * Implements BaseStreamer by passing the file-list stream to SorterImpl, which writes the sorted
 * result to the output file using the data dir path.
 */
package org.jalrenor.rtfs.sync.streamer;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Path;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.sorter.SorterImpl;
import org.jalrenor.rtfs.exceptions.InMemorySorterException;

@Slf4j
@NoArgsConstructor
public class SortRepoStreamerImpl implements BaseStreamer {

    @Override
    public void fillFile(InputStream stream, FileOutputStream outputStream, Path dataDirPath) throws InMemorySorterException {
        sortAqlStreamInMemory(stream, outputStream, dataDirPath);
        log.info("Finished sort in Memory");
    }

    protected void sortAqlStreamInMemory(InputStream stream, FileOutputStream outputStream, Path dataDirPath) throws InMemorySorterException {
        // A new SorterImpl is created on each call, and its failures reach the caller as
        // InMemorySorterException.
        new SorterImpl(outputStream, dataDirPath).sort(stream);
        log.info("Finished sorting stream from aql");
    }

    @Override
    public String toString() {
        return "";
    }
}
