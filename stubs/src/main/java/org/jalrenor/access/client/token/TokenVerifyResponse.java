/*
 * Stand-in for the maker's Access client library: the answer of a verification made without the
 * audience test.
 */
package org.jalrenor.access.client.token;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class TokenVerifyResponse {
    private final boolean successful;
    private final String reason;
}
