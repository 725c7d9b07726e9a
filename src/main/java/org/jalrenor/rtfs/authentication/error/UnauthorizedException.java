/*
 * An HTTP client error fixed at status 401 Unauthorized, with the given message as its status
 * text.
 */
package org.jalrenor.rtfs.authentication.error;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class UnauthorizedException extends HttpClientErrorException {
    public UnauthorizedException(String message) {
        super(HttpStatus.UNAUTHORIZED, message);
    }
}
