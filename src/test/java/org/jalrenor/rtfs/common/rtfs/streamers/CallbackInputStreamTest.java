/*
 * Checks that CallbackInputStream passes reads through to the wrapped stream and runs its callback
 * only when closed; try-with-resources closes it at block exit.
 */
package org.jalrenor.rtfs.common.rtfs.streamers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class CallbackInputStreamTest {
    @Test
    void testCallbackIsExecutedOnClose() throws IOException {
        // A lambda can only capture effectively final locals, so the flag is held in a mutable
        // AtomicBoolean.
        AtomicBoolean callbackExecuted = new AtomicBoolean(false);
        Runnable callback = () -> callbackExecuted.set(true);
        // Thirteen ASCII characters give 13 bytes, the count checked after the read.
        byte[] testData = "Hello, World!".getBytes();
        InputStream inputStream = new ByteArrayInputStream(testData);

        try (CallbackInputStream callbackInputStream = new CallbackInputStream(inputStream, callback)) {
            // Twenty bytes exceed the 13 available, so one read returns all the data.
            byte[] buffer = new byte[20];
            int bytesRead = callbackInputStream.read(buffer);

            Assertions.assertEquals(13, bytesRead); // Assuming the entire data is read
            Assertions.assertFalse(callbackExecuted.get()); // Callback should not be executed yet
        }

        Assertions.assertTrue(callbackExecuted.get()); // Callback should be executed on close
    }
}
