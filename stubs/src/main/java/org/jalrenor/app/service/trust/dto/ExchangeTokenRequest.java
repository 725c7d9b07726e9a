/*
 * Stand-in for the maker's service-trust library: the body of a token exchange request, in which
 * a service asks a member for a token with the given scopes (joined by spaces).
 */
package org.jalrenor.app.service.trust.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExchangeTokenRequest {
    @JsonProperty("service_id")
    private String serviceId;
    private String scope;
}
