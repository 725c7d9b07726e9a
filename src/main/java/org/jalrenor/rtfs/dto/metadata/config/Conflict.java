/*
 * One rejected key and the reason, serialized to JSON as 'field' and 'reason'.
 */
package org.jalrenor.rtfs.dto.metadata.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class Conflict {
    @JsonProperty("field")
    String fieldKey;
    @JsonProperty("reason")
    String reason;
}
