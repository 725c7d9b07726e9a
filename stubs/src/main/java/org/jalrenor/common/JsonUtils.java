/*
 * Stand-in for the maker's JSON helper library (not served by any registry): a shared Jackson
 * ObjectMapper with the members this project calls. Jackson errors surface unchecked.
 */
package org.jalrenor.common;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class JsonUtils {

    private static final JsonUtils INSTANCE = new JsonUtils();

    private final ObjectMapper mapper = new ObjectMapper()
            .findAndRegisterModules()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static JsonUtils getInstance() {
        return INSTANCE;
    }

    public <T> T readValue(String json, TypeReference<T> type) {
        try {
            return mapper.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new JsonSensitiveDataException("Failed to read JSON value", e);
        }
    }

    public <T> T readValue(String json, Class<T> type) {
        try {
            return mapper.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new JsonSensitiveDataException("Failed to read JSON value", e);
        }
    }

    public JsonNode readTree(String json) {
        try {
            return mapper.readTree(json);
        } catch (JsonProcessingException e) {
            throw new JsonSensitiveDataException("Failed to read JSON tree", e);
        }
    }

    public JsonNode readTree(byte[] json) {
        try {
            return mapper.readTree(json);
        } catch (IOException e) {
            throw new JsonSensitiveDataException("Failed to read JSON tree", e);
        }
    }

    public String valueToString(Object value) {
        return writeValueAsString(value);
    }

    /**
     * Indented when pretty.
     */
    public String valueToString(Object value, boolean pretty) {
        try {
            return pretty ? mapper.writerWithDefaultPrettyPrinter().writeValueAsString(value) : mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new JsonSensitiveDataException("Failed to write JSON value", e);
        }
    }

    public String writeValueAsString(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new JsonSensitiveDataException("Failed to write JSON value", e);
        }
    }

    public void writeValue(File file, Object value) {
        try {
            mapper.writeValue(file, value);
        } catch (IOException e) {
            throw new JsonSensitiveDataException("Failed to write JSON to " + file, e);
        }
    }

    public JsonParser createParser(InputStream json) throws IOException {
        return mapper.createParser(json);
    }

    /**
     * Reads the value that starts at the parser's current token.
     */
    public <T> T readValue(JsonParser parser, Class<T> type) throws IOException {
        return mapper.readValue(parser, type);
    }
}
