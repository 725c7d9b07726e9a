package org.jalrenor.rtfs.common.rtfs.streamers;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream that runs a callback once it is closed, e.g. to delete the file it was read from.
 * The callback runs even when closing the underlying stream fails.
 */
public class CallbackInputStream extends FilterInputStream {

    private final Runnable onClose;

    public CallbackInputStream(InputStream in, Runnable onClose) {
        super(in);
        this.onClose = onClose;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            onClose.run();
        }
    }
}
