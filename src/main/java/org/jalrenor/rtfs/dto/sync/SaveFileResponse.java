/*
 * Holds a single path string as a response value.
 */
package org.jalrenor.rtfs.dto.sync;

public record SaveFileResponse(String path) {
}
