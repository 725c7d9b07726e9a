/*
 * Carries the path of a file to download as a single string.
 */
package org.jalrenor.rtfs.common.data;

public record DownloadFileRequest(String filePath) {
}
