/*
 * Stand-in for the maker's Access client library: the outcome of verifying a token. The token is
 * given on success and on an audience mismatch.
 */
package org.jalrenor.access.client.token;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jalrenor.access.token.JwtAccessToken;

@Getter
@AllArgsConstructor
public class TokenVerifyResult {
    private final boolean successful;
    private final String reason;
    private final String reasonFullMessage;
    private final JwtAccessToken accessToken;
}
