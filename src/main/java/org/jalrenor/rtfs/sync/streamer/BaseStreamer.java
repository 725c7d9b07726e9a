package org.jalrenor.rtfs.sync.streamer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import org.jalrenor.rtfs.exceptions.InMemorySorterException;

public interface BaseStreamer {
    /**
     * Implementations write from stream into fileOutputStream and may use tmpPathForDump;
     * they can also throw InMemorySorterException.
     */
    void fillFile(InputStream stream, FileOutputStream fileOutputStream, Path tmpPathForDump) throws IOException, InMemorySorterException;
}
