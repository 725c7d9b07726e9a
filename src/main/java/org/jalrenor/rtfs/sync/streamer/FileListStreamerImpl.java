/*
 * Implements BaseStreamer by copying a file-list input stream byte for byte into the given output
 * file, with no sorting or parsing.
 */
package org.jalrenor.rtfs.sync.streamer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;

@Slf4j
@NoArgsConstructor
public class FileListStreamerImpl implements BaseStreamer {

    @Override
    public void fillFile(InputStream stream, FileOutputStream outputStream, Path dataDirPath) throws IOException {
        // copyLarge counts bytes as a long, so lists over 2 GB copy fully; neither stream is
        // closed here.
        IOUtils.copyLarge(stream, outputStream);
        log.info("Finished Copy stream from aql");
    }

    @Override
    public String toString() {
        return "";
    }
}
