/*
 * Reads a JSON file list one result at a time with a Jackson streaming parser, without loading the
 * whole list. The constructor opens the file and moves the parser onto the start of the "results"
 * array. Each next() call then reads one object's fields into a fresh StreamElement and returns
 * null at the array's end. The parser and the file stream are shared by every call, so next()
 * works only after construction succeeds, and close() releases the file.
 */
package org.jalrenor.rtfs.sync.streamer;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.jalrenor.rtfs.common.exception.SyncException;
import org.joda.time.DateTime;

public class FileStreamer implements Closeable {

    private final JsonParser parser;
    private final FileInputStream inputStream;

    /**
     * Init FileStreamer and position the parser at the start of the "results" array
     * @param fileCompactStream Compact file list file
     * @throws SyncException When failed to create stream using given files compact stream
     */
    public FileStreamer(File fileCompactStream) throws SyncException {
        // Declared outside the try so the catch can close the file when parser creation or
        // positioning fails.
        FileInputStream stream = null;
        try {
            JsonFactory jsonFactory = new JsonFactory();
            stream = new FileInputStream(fileCompactStream);
            inputStream = stream;
            parser = jsonFactory.createParser(inputStream);
            // First find the "results" field name, then the START_ARRAY token after it, which
            // leaves the parser just before the first element.
            goTo("results");
            goTo(JsonToken.START_ARRAY);
        } catch (IOException e) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                    // the original failure is reported below
                }
            }
            throw new SyncException("Failed to read file list stream, for file: " + fileCompactStream.getAbsolutePath(), "Failed to read file list stream, for file: " + fileCompactStream.getAbsolutePath(), e);
        }
    }

    /**
     * Get the next streamed element
     *
     * @return Next StreamElement or null when there are no more elements
     * @throws IOException When failed to parse the json stream
     */
    public StreamElement next() throws IOException {
        StreamElement streamElement = new StreamElement();
        // Steps onto the next element's START_OBJECT, or onto END_ARRAY once every result has been
        // read.
        JsonToken token = parser.nextToken();
        if (token == JsonToken.END_ARRAY) {
            return null;
        }
        // Each matched field handler consumes its own value with nextToken, so the next pass lands
        // on a field name again; the value of an unrecognized field is just visited by the next
        // pass. A null token means input ended mid-object and is reported like the end of the
        // list.
        while ((token = parser.nextToken()) != JsonToken.END_OBJECT) {
            if (token == null) {
                return null;
            }
            String name = parser.getCurrentName();
            // Both calls go through one helper and only the one whose field name matches acts, so
            // "path" and "name" share the "." handling.
            handlePathOrNameFields(streamElement, name, "path");
            handlePathOrNameFields(streamElement, name, "name");

            if ("depth".equals(name)) {
                parser.nextToken();
                // intValue() drops the high bits of a depth beyond int range.
                streamElement.setDepth(parser.getNumberValue().intValue());
            }
            if ("sha256".equals(name)) {
                parser.nextToken();
                streamElement.setSha2(parser.getText());
            }
            if ("actual_sha1".equals(name)) {
                parser.nextToken();
                streamElement.setSha1(parser.getText());
            }
            if ("actual_md5".equals(name)) {
                parser.nextToken();
                streamElement.setMd5(parser.getText());
            }
            if ("size".equals(name)) {
                parser.nextToken();
                streamElement.setLength(parser.getLongValue());
            }
            if ("type".equals(name)) {
                parser.nextToken();
                streamElement.setType(parser.getText());
            }
            if ("modified".equals(name)) {
                parser.nextToken();
                // Joda parses the text as an ISO-8601 timestamp and the value is stored as epoch
                // milliseconds.
                streamElement.setModified(new DateTime(parser.getText()).getMillis());
            }
            if ("item.infos".equals(name)) {
                // Moves onto the START_ARRAY of item.infos so that readItemInfo starts scanning
                // inside the array.
                parser.nextToken();
                readItemInfo(streamElement);
            }
        }
        return streamElement;
    }

    private void handlePathOrNameFields(StreamElement streamElement, String name, String fieldName) throws IOException {
        if (fieldName.equals(name)) {
            parser.nextToken();
            String parsedPathOrFile = parser.getText();
            // For example, path "." with name "a.jar" is stored as path "" and name "a.jar".
            if (".".equals(parsedPathOrFile)) {
                parsedPathOrFile = "";
            }
            if (fieldName.equals("path")) {
                streamElement.setPath(parsedPathOrFile);
            } else if (fieldName.equals("name")) {
                streamElement.setName(parsedPathOrFile);
            }
        }
    }

    /**
     * Scans every token up to the END_ARRAY that closes item.infos and picks values by the
     * parser's current field name; object brackets and other fields inside the array are passed
     * over.
     */
    private void readItemInfo(StreamElement streamElement) throws IOException {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            String name = parser.getCurrentName();
            if ("item.props_modified".equals(name)) {
                parser.nextToken();
                streamElement.setPropModified(new DateTime(parser.getText()).getMillis());
            }
            if ("item.props_md5".equals(name)) {
                parser.nextToken();
                streamElement.setPropsMd5(parser.getText());
            }
        }
    }

    @Override
    public void close() throws IOException {
        if (this.inputStream != null) {
            inputStream.close();
        }
    }

    /**
     * Advances token by token until the requested token appears, and throws IOException if an
     * END_OBJECT comes first.
     */
    private void goTo(JsonToken requiredToken) throws IOException {
        JsonToken token;
        while ((token = parser.nextToken()) != JsonToken.END_OBJECT) {
            if (requiredToken == token) {
                return;
            }
        }
        throw new IOException("Couldn't find expected token: " + requiredToken.asString() + " in json");
    }

    /**
     * Same search, matched on the current field name instead of the token type.
     */
    private void goTo(String requiredField) throws IOException {
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();
            if (requiredField.equals(name)) {
                return;
            }
        }
        throw new IOException("Couldn't find expected field: " + requiredField + " in json");
    }
}
