/*
 * Builds a zipped support bundle for one node. It creates a work directory tree under workDir,
 * lets the system-info, log and thread-dump collectors write into it, and adds a JSON node
 * manifest. It then zips the bundle root into workDir as a zip named after the bundle ID and
 * deletes the directory tree. The returned stream reads that zip and carries a runnable that
 * deletes it. The bundle ID and node ID become path segments, so each derived path is checked to
 * stay inside its expected root before use.
 */
package org.jalrenor.rtfs.logic.support;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.Date;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.common.ArchiveUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.archive.ArchiveType;
import org.jalrenor.rtfs.common.rtfs.ArtifactoryFederationVersion;
import org.jalrenor.rtfs.common.rtfs.streamers.CallbackInputStream;
import org.jalrenor.rtfs.common.serviceid.ServiceIdService;
import org.jalrenor.rtfs.common.utils.FilesHandler;
import org.jalrenor.support.common.config.SystemInfoConfiguration;
import org.jalrenor.support.common.config.SystemLogsConfiguration;
import org.jalrenor.support.common.config.ThreadDumpConfiguration;
import org.jalrenor.support.common.core.collectors.ThreadDumpCollector;
import org.jalrenor.support.common.core.collectors.system.info.SystemInfoCollector;
import org.jalrenor.support.rest.model.BundleCreationStatus;
import org.jalrenor.support.rest.model.SupportBundleConfig;
import org.jalrenor.support.rest.model.SupportBundleParameters;
import org.jalrenor.support.rest.model.manifest.NodeManifest;
import org.jalrenor.support.rest.model.manifest.NodeManifestBundleInfo;

@AllArgsConstructor
@Slf4j
public class SupportBundleServiceImpl implements SupportBundleService {

    FilesHandler filesHandler;
    ServiceIdService serviceIdService;
    ArtifactoryFederationVersion version;
    Path logDir;
    Path workDir;

    @Override
    public InputStream generateBundle(
            SupportBundleConfig supportBundleConfig,
            ServiceId artifactoryServiceId,
            String nodeId)
            throws SupportBundleException {
        try {
            // Resolves to workDir/<bundleId>/jfrt/<serviceName>/<nodeId>/rtfs. For example, bundle
            // "b1", service "svc" and node "n1" give workDir/b1/jfrt/svc/n1/rtfs.
            Path supportBundleWorkDir =
                    createSupportBundleWorkDirectory(
                            supportBundleConfig.getId(),
                            artifactoryServiceId.getFormattedName(),
                            nodeId);
            collect(supportBundleConfig, supportBundleWorkDir.toFile());
            // Must run before archiving so the manifest ends up inside the zip.
            writeManifest(supportBundleConfig, nodeId, supportBundleWorkDir);
            Path archivePath = createSupportBundleArchive(supportBundleConfig.getId());
            // The zip is opened before being returned, and cleanBundleFile's runnable, which
            // deletes it, is handed to CallbackInputStream.
            return new CallbackInputStream(Files.newInputStream(archivePath), cleanBundleFile(supportBundleConfig.getId()));
        } catch (IOException e) {
            throw new SupportBundleException(
                    e.getMessage(),
                    "Failed to Create Support Bundle for bundle Id " + supportBundleConfig.getId(),
                    e);
        }
    }

    private void collect(SupportBundleConfig bundleConfig, File outputFolder) {
        log.info("Starting collecting support bundle {}", bundleConfig.getId());
        // All three collectors write into the same rtfs folder, one after another.
        collectSystemInfo(bundleConfig, outputFolder);
        collectLogs(bundleConfig, outputFolder);
        collectThreadDumps(bundleConfig, outputFolder);
        log.info("Finished collecting support bundle {}", bundleConfig.getId());
    }


    private void collectSystemInfo(SupportBundleConfig bundleInfo, File outputFolder) {
        log.debug("Starting collecting system info for bundle Id {}", bundleInfo.getId());
        SystemInfoCollector systemInfoCollector = new SystemInfoCollector();
        systemInfoCollector.collect(
                new SystemInfoConfiguration(
                        bundleInfo.getParameters().isSystem()),
                outputFolder);
        log.debug("Finished collecting system info for bundle Id {}", bundleInfo.getId());
    }

    private void collectLogs(SupportBundleConfig bundleInfo, File outputFolder) {
        log.debug("Starting collecting logs for bundle Id {}", bundleInfo.getId());
        ArtifactoryFederationLogsCollector collector = new ArtifactoryFederationLogsCollector(logDir);
        SupportBundleParameters.Logs logs = bundleInfo.getParameters().getLogs();
        // Each LocalDate becomes midnight at the start of that day in the JVM default time zone.
        SystemLogsConfiguration systemLogsConfiguration =
                new SystemLogsConfiguration(
                        logs.isInclude(),
                        Date.from(logs.getStartDate().atStartOfDay(ZoneId.systemDefault()).toInstant()),
                        Date.from(logs.getEndDate().atStartOfDay(ZoneId.systemDefault()).toInstant()),
                        logs.isScrubIPs(),
                        logs.isScrubUserNames());
        collector.collect(systemLogsConfiguration, outputFolder);
        log.debug("Finished collecting logs for bundle Id {}", bundleInfo.getId());
    }

    private void collectThreadDumps(SupportBundleConfig bundleInfo, File outputFolder) {
        log.debug("Starting collecting thread dumps for bundle Id {}", bundleInfo.getId());
        ThreadDumpCollector threadDumpCollector = new ThreadDumpCollector();
        SupportBundleParameters.ThreadDump threadDump = bundleInfo.getParameters().getThreadDump();
        // A count of zero disables thread dumps, and any other count enables that many dumps at
        // the given interval.
        ThreadDumpConfiguration threadDumpConfiguration =
                new ThreadDumpConfiguration(
                        threadDump.getCount() != 0,
                        threadDump.getCount(),
                        threadDump.getInterval());
        threadDumpCollector.collect(threadDumpConfiguration, outputFolder);
        log.debug(
                "Finished collecting thread dumps for bundle Id {}. {} dumps collected with intervals of {}",
                bundleInfo.getId(),
                threadDump.getCount(),
                threadDump.getInterval());
    }

    private Path createSupportBundleWorkDirectory(String bundleId, String artifactoryServiceId, String nodeId) throws IOException, SupportBundleParametersException {
        Path basePath = getBundleRootDir(bundleId).resolve("jfrt").resolve(artifactoryServiceId);
        // normalize() resolves "..", so a nodeId of "../other" yields .../jfrt/other. That path
        // fails the element-wise startsWith check against .../jfrt/svc and is rejected.
        Path nodeIdPath = basePath.resolve(nodeId).normalize();
        if (!nodeIdPath.startsWith(basePath)) {
            throw new SupportBundleParametersException("nodeId", nodeId);
        }
        Path supportBundleWorkDir = nodeIdPath.resolve("rtfs");
        log.debug("Creating necessary directories for path: {}", supportBundleWorkDir);
        // Creates every missing parent and does not fail when the directories already exist.
        Files.createDirectories(supportBundleWorkDir);
        return supportBundleWorkDir;
    }

    private Path getBundleRootDir(String bundleId) throws SupportBundleParametersException {
        // For example, bundleId "../x" normalizes to a sibling of workDir and is rejected by
        // verifyPathTraversal.
        Path supportBundleRootDir = workDir.resolve(bundleId).normalize();
        verifyPathTraversal(bundleId, supportBundleRootDir);
        return supportBundleRootDir;
    }

    private Path getArchivePath(String bundleId) throws SupportBundleParametersException {
        // For example, bundle "b1" yields workDir/b1.zip, and an ID that climbs out of workDir is
        // rejected.
        Path zipPath = workDir.resolve(bundleId + "." + ArchiveType.ZIP.value()).normalize();
        verifyPathTraversal(bundleId, zipPath);
        return zipPath;
    }

    private Path createSupportBundleArchive(String bundleId) throws SupportBundleParametersException, IOException {
        Path archivePath = getArchivePath(bundleId);
        // This is the same root computed during directory creation, so the whole jfrt tree is
        // archived.
        File sourceDirectory = getBundleRootDir(bundleId).toFile();

        // An archiving failure removes the partial zip and is rethrown, leaving the source directory.
        try {
            ArchiveUtils.archive(sourceDirectory, archivePath.toFile(), true, ArchiveType.ZIP);
        } catch (IOException e) {
            log.warn("Error while creating support bundle archive", e);
            archivePath.toFile().delete();
            throw e;
        }

        try {
            // Reverse order lists children before their parents, so each directory is already
            // empty when its turn comes. The boolean results of File::delete are ignored.
            try (Stream<Path> walk = Files.walk(sourceDirectory.toPath())) {
                walk.sorted(Comparator.reverseOrder())
                        .map(Path::toFile)
                        .forEach(File::delete);
            }
            // A failed cleanup is only logged, so the archive is still returned.
            filesHandler.deleteIfExists(Path.of(sourceDirectory.getAbsolutePath()));
        } catch (IOException e) {
            log.warn("Failed to delete directory: {}", sourceDirectory, e);
        }

        return archivePath;
    }

    private void writeManifest(
            SupportBundleConfig bundleConfig, String nodeId, Path outputDir) throws IOException {
        NodeManifest nodeManifest = createNodeManifest(bundleConfig, nodeId);
        String content = JsonUtils.getInstance().writeValueAsString(nodeManifest);
        Path manifestPath = outputDir.resolve("node_manifest.json");
        Files.writeString(manifestPath, content);
        log.info("Successfully wrote node manifest");
        log.debug("Node manifest {}", nodeManifest);
    }

    private NodeManifest createNodeManifest(SupportBundleConfig bundleInfo, String nodeId) {
        // The service ID comes from serviceIdService, not from the Artifactory service ID passed
        // in. The status is always SUCCESS, because the manifest is written before archiving.
        return NodeManifest.builder()
                .serviceType("jfrtfs")
                .microserviceName("rtfs")
                .microserviceVersion(version.getVersion() + "/" + version.getRevision())
                .serviceId(serviceIdService.getServiceId().getFormattedName())
                .nodeId(nodeId)
                .bundleInfo(
                        NodeManifestBundleInfo.builder()
                                .id(bundleInfo.getId())
                                .name(bundleInfo.getName())
                                .description(bundleInfo.getDescription())
                                .created(bundleInfo.getCreated())
                                .status(BundleCreationStatus.SUCCESS.toString())
                                .build())
                .build();
    }

    /**
     * Recomputes the zip path from the bundle ID. A failed deletion is logged and swallowed, so
     * the runnable never throws a checked exception.
     */
    private Runnable cleanBundleFile(String bundleId) {
        return () -> {
            try {
                filesHandler.deleteIfExists(getArchivePath(bundleId));
                log.debug("Bundle file of {} cleaned", bundleId);
            } catch (SupportBundleParametersException | IOException e) {
                log.warn("Failed to delete files for bundle {}", bundleId);
            }
        };
    }

    private void verifyPathTraversal(String bundleId, Path supportBundleRootDir)
            throws SupportBundleParametersException {
        // Rejects paths outside normalized workDir and also workDir itself. For example, bundleId
        // "." normalizes to workDir and fails.
        if (!supportBundleRootDir.startsWith(workDir.normalize())
                || supportBundleRootDir.equals(workDir.normalize())) {
            throw new SupportBundleParametersException("bundleId", bundleId);
        }
    }

}
