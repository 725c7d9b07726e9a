package org.jalrenor.rtfs.common.network;

import java.io.IOException;
import java.io.InputStream;

/**
 * Use in try-with-resources so the underlying communication is closed even when reading the stream
 * fails.
 */
public interface StreamedResponse extends AutoCloseable {
    /**
     * Read and return the content of the response as an InputStream.
     * @throws IOException
     */
    InputStream getStream() throws IOException;

    /**
     * Properly close the underlying communication.
     * @throws IOException
     */
    @Override
    void close() throws IOException;
}
