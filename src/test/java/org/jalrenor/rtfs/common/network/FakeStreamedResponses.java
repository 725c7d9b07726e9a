/*
 * Test doubles for StreamedResponse: one wraps a caller-supplied stream, one fails on getStream,
 * and one reads normally but fails on close. Each variant lets tests exercise the error paths of
 * code that consumes and closes streamed responses.
 */
package org.jalrenor.rtfs.common.network;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Creates fake {@link StreamedResponse}s for testing.
 */
public final class FakeStreamedResponses {

    public static StreamedResponse of(InputStream stream) {
        return new FakeResponse(stream);
    }

    public static StreamedResponse of(String response) {
        // getBytes with no charset argument encodes with the platform default charset.
        return new FakeResponse(new ByteArrayInputStream(response.getBytes()));
    }

    public static StreamedResponse withFailingRead() {
        return new ResponseWithFailingRead();
    }

    public static StreamedResponse withFailingClose(String response) {
        return new ResponseWithFailingClose(new ByteArrayInputStream(response.getBytes()));
    }

    public static StreamedResponse withFailingClose() {
        // Uses an empty body for tests that only care about the failing close.
        return withFailingClose("");
    }

    private static class FakeResponse implements StreamedResponse {
        private final InputStream stream;

        public FakeResponse(InputStream stream) {
            this.stream = stream;
        }

        @Override
        public InputStream getStream() {
            return stream;
        }

        @Override
        public void close() throws IOException {
            // Closing the response closes the wrapped stream, as a real response would.
            stream.close();
        }
    }

    /**
     * Every getStream call throws, and close does nothing, so closing in a finally or
     * try-with-resources block adds no second error.
     */
    private static class ResponseWithFailingRead implements StreamedResponse {
        @Override
        public InputStream getStream() throws IOException {
            throw new IOException("Failed creating stream");
        }

        @Override
        public void close() {
            // no-op
        }
    }

    /**
     * The stream reads normally and is never closed by this class, because close always throws
     * before touching it.
     */
    private static class ResponseWithFailingClose implements StreamedResponse {
        private final InputStream stream;

        public ResponseWithFailingClose(InputStream stream) {
            this.stream = stream;
        }

        @Override
        public InputStream getStream() {
            return stream;
        }

        @Override
        public void close() throws IOException {
            throw new IOException("Failed creating stream");
        }
    }
}
