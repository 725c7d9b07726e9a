/*
 * Stand-in for the maker's Access client library: a decoded Access token (JWT).
 */
package org.jalrenor.access.token;

import java.security.cert.Certificate;
import java.util.List;

public interface JwtAccessToken {

    String getSubject();

    /** The "scp" claim, split on spaces. */
    List<String> getScope();

    String getTokenId();

    String getTokenValue();

    /** Whether the token's signature verifies with the certificate's (RSA) public key. */
    boolean verify(Certificate certificate);
}
