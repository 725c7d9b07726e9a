/*
 * Stand-in for the maker's service-trust library: the answer to a token exchange request.
 */
package org.jalrenor.app.service.trust.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExchangeTokenResponse {
    @JsonProperty("access_token")
    private String accessToken;
}
