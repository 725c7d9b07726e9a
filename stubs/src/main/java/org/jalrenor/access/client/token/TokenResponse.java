/*
 * Stand-in for the maker's Access client library: an issued token.
 */
package org.jalrenor.access.client.token;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class TokenResponse {
    private final String tokenValue;
}
