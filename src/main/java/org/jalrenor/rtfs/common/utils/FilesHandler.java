/*
 * Instance methods that pass directory creation to Commons IO and path deletion to java.nio Files,
 * propagating their IOExceptions unchanged.
 */
package org.jalrenor.rtfs.common.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

public class FilesHandler {

    public void forceMkdir(File file) throws IOException {
        FileUtils.forceMkdir(file);
    }

    public boolean deleteIfExists(Path path) throws IOException {
        return Files.deleteIfExists(path);
    }
}
