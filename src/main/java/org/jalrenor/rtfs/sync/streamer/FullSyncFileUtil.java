/*
 * Holds two static helpers for full sync. One streams a file list into a file through a chosen
 * BaseStreamer; the other makes sure the working directory exists under the data dir. Both wrap
 * low-level failures in SyncException.
 */
package org.jalrenor.rtfs.sync.streamer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.exception.SyncException;
import org.jalrenor.rtfs.common.utils.FilesHandler;
import org.jalrenor.rtfs.environment.AppConfigurationProvider;
import org.jalrenor.rtfs.exceptions.InMemorySorterException;

@UtilityClass
@Slf4j
public class FullSyncFileUtil {

    public static void writeToFile(File fileToWriteTo, InputStream fileListStream, BaseStreamer streamer, Path dataDirPath) throws SyncException {
        // try-with-resources closes the output file even if the streamer fails, while the input
        // stream is left to the caller.
        try (FileOutputStream fileOutputStream = new FileOutputStream(fileToWriteTo)) {
            streamer.fillFile(fileListStream, fileOutputStream, dataDirPath);
        } catch (IOException | InMemorySorterException e) {
            throw new SyncException("Failed to stream file list to file: " + fileToWriteTo.getAbsolutePath(), "Failed to stream file list to file", e);
        }
    }

    public static File createFullSyncDirIfNeeded(AppConfigurationProvider appConfigurationProvider, FilesHandler filesHandler) throws SyncException {
        Path dataDirPath = appConfigurationProvider.getDataDir();
        // With data dir /data this resolves to /data/tmp/work/fullSync, because Paths.get joins
        // the leading-slash segment as a child.
        final Path fullSyncPath = Paths.get(dataDirPath.toString(), "/tmp/work/fullSync/");
        try {
            filesHandler.forceMkdir(fullSyncPath.toFile());
            log.trace("Directory {} was created successfully.", fullSyncPath.toAbsolutePath());
        } catch (IOException e) {
            log.error("Failed creating full sync folder, stopping...", e);
            throw new SyncException("Failed creating full sync folder", "Full sync folder creation error", e);
        }
        return fullSyncPath.toFile();
    }
}
