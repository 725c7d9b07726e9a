/*
 * Holds a response entity string together with its integer status code.
 */
package org.jalrenor.rtfs.common.rtfs.response;

public record FederatedResponse(String entity, int statusCode) {
}
