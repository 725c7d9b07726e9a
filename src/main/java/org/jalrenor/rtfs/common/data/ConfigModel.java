package org.jalrenor.rtfs.common.data;

import com.fasterxml.jackson.annotation.JsonRawValue;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A repo's configuration, or the metadata that says which configuration a platform supports, each
 * as JSON text: the base part, which every repo has, and the part of its package type. In JSON
 * messages they stand as JSON values.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConfigModel {
    @JsonRawValue
    @JsonDeserialize(using = JsonText.class)
    private String baseConfig;
    @JsonRawValue
    @JsonDeserialize(using = JsonText.class)
    private String packageConfig;

    /**
     * Reads a JSON value as its text.
     */
    static class JsonText extends JsonDeserializer<String> {
        @Override
        public String deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            return parser.readValueAsTree().toString();
        }
    }
}
