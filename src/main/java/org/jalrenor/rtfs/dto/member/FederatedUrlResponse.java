package org.jalrenor.rtfs.dto.member;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reads the JSON key base_url into the url component.
 */
public record FederatedUrlResponse(@JsonProperty("base_url") String url) {
}
