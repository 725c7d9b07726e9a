package org.jalrenor.rtfs.common.data;

import java.io.File;
import java.io.InputStream;

/**
 * Object that is an abstraction of file request.
 *
 * @param file      the file to be saved
 * @param stream    stream for saving the file
 */
public record SaveFileRequest(File file, InputStream stream) { }
