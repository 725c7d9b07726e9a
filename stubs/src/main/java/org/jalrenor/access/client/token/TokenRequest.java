/*
 * Stand-in for the maker's Access client library: what a token is issued for. With a username the
 * subject is "<issuing serviceId>/users/<username>"; without one it is the issuer.
 */
package org.jalrenor.access.client.token;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class TokenRequest {
    String issuer;
    String audience;
    List<String> scopes;
    /** Seconds. */
    long expiresIn;
    /** Free text kept in the "ext" claim. */
    String extension;
    String username;
}
