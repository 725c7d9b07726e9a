/*
 * Turns Apache HttpClient responses into FederatedResponse objects by reading the body as a string
 * and taking the status code from the status line, then logging both before wrapping them. Body
 * read failures are not thrown; their error text becomes the message instead.
 */
package org.jalrenor.rtfs.common.utils;

import jakarta.annotation.Nonnull;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.jalrenor.rtfs.common.rtfs.response.FederatedResponse;

@Slf4j
public final class ResponseUtils {

    private ResponseUtils() {
        // prevent instantiation
    }

    @Nonnull
    public static FederatedResponse createFederatedResponseFromHttpResponse(CloseableHttpResponse response) {
        final String message = getMessage(response);
        final int statusCode = response.getStatusLine().getStatusCode();

        return createFederatedResponse(statusCode, message);
    }

    public static FederatedResponse createFederatedResponse(int statusCode, String message) {
        String msg = String.format("Received response with status code: %s", statusCode);
        log.info(msg);
        // The body is logged only at debug level, while info logs just the status code.
        log.debug("%s and message %s".formatted(msg, message));
        return new FederatedResponse(message, statusCode);
    }

    private static String getMessage(CloseableHttpResponse response) {
        // An absent entity leaves the message empty rather than null.
        String message = "";
        try {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                message = EntityUtils.toString(entity);
            }
        } catch (IOException e) {
            // The error text replaces the body, so callers still get the original status code.
            message = String.format("Error occurred while reading the input stream: %s", e.getMessage());
            log.error(message);
            log.debug(message, e);
        }
        return message;
    }
}
