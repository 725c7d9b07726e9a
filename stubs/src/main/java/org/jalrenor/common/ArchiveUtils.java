/*
 * Stand-in for the maker's common library: archives a folder's files (with java.util.zip), entry
 * names relative to the folder.
 */
package org.jalrenor.common;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jalrenor.common.archive.ArchiveType;

public class ArchiveUtils {

    private ArchiveUtils() {
    }

    /**
     * @param recursive whether the files of sub-folders are archived too
     * @param type      only ZIP is known
     */
    public static void archive(File sourceFolder, File archive, boolean recursive, ArchiveType type) throws IOException {
        Path source = sourceFolder.toPath();
        List<Path> files;
        try (Stream<Path> paths = recursive ? Files.walk(source) : Files.list(source)) {
            files = paths.filter(Files::isRegularFile).sorted().toList();
        }
        try (OutputStream out = Files.newOutputStream(archive.toPath()); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(source.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }
}
