/*
 * Checks that FullSyncDirCleanupJob removes entries under data/tmp/work/fullSync whose
 * last-modified time is older than the grace period, and keeps any entry that is too recent or
 * whose name appears in the initiator or responder in-use lists. Each test builds a temporary
 * subdirectory and file, sets their modification times relative to a 5-minute grace period, runs
 * doExecute, and then checks the file system. Because the job is a Mockito spy, the tests can
 * verify which list reaches deleteFiles and can make handleSingleFile throw.
 */
package org.jalrenor.rtfs.common.schedule.jobs.fullsync;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.jalrenor.rtfs.common.env.BaseConfiguration;
import org.jalrenor.rtfs.common.utils.JVMUniqueHomeDir;
import org.jalrenor.rtfs.sync.FullSyncLocalRecordService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.when;

class FullSyncDirCleanupJobTest {
    private AutoCloseable mocks;
    @Mock
    private FullSyncLocalRecordService fullSyncLocalRecordService;
    @Mock
    private BaseConfiguration baseConfiguration;
    private File fullSyncParentDir;
    private FullSyncDirCleanupJob fullSyncDirCleanupJob;
    private static final String LOCAL_REPO_KEY = "local-repo";
    private File fullSyncSubDir;
    private File fullSyncSubFile;
    /**
     * Returned by the mocked getInitiatorFileListsInUse; keys are entry names and values are
     * remote URLs. It is cleared after each test so entries from one test do not carry into the
     * next.
     */
    Multimap<String, String> fileListsInUse = ArrayListMultimap.create();
    /**
     * Read by the job through the system property set in setUp; the tests age entries to twice
     * this value (10 minutes) or to this value plus one (6 minutes).
     */
    private final long FULL_SYNC_FILE_GRACE_PERIOD_MIN = 5;

    @BeforeEach
    public void setUp() throws IOException {
        mocks = MockitoAnnotations.openMocks(this);
        // Set before the job is constructed further down in this method.
        System.setProperty("rtfs.full.sync.grace.period.min", String.valueOf(FULL_SYNC_FILE_GRACE_PERIOD_MIN));

        Path dataDirPath = Path.of(JVMUniqueHomeDir.getHomeDir() + "/data");
        when(baseConfiguration.getDataDir()).thenReturn(dataDirPath);

        // The data dir and this path both come from the same mocked getDataDir value, so this is
        // the directory the job scans.
        fullSyncParentDir = new File(dataDirPath + "/tmp/work/fullSync/");
        FileUtils.forceMkdir(fullSyncParentDir);

        // A spy keeps the real cleanup logic while letting the tests verify deleteFiles and stub
        // handleSingleFile.
        fullSyncDirCleanupJob = Mockito.spy(new FullSyncDirCleanupJob(baseConfiguration, fullSyncLocalRecordService));

        // Directory named "<repoKey>-rtfs_no_tenant"; the in-use tests register this exact name.
        fullSyncSubDir = new File(fullSyncParentDir + "/" + LOCAL_REPO_KEY + "-rtfs_no_tenant");
        fullSyncSubFile = new File(fullSyncParentDir + "/" + LOCAL_REPO_KEY);

        when(fullSyncLocalRecordService.getInitiatorFileListsInUse()).thenReturn(fileListsInUse);
    }

    @AfterEach
    public void tearDown() throws Exception {
        // Removes only the two test entries; the parent directory stays so the next setUp can
        // reuse it.
        FileUtils.deleteQuietly(fullSyncSubDir);
        FileUtils.deleteQuietly(fullSyncSubFile);
        fileListsInUse.clear();
        mocks.close();
    }

    @Test
    void testNoFilesToDelete() {
        fullSyncDirCleanupJob.doExecute(null);

        // With an empty parent directory, the job still reaches deleteFiles, but with an empty
        // list.
        Mockito.verify(fullSyncDirCleanupJob).deleteFiles(Collections.emptyList());
    }

    @Test
    void testFullSyncParentDirDoesNotExist() {
        // With the scan root gone, the job must return before deleteFiles is ever called.
        FileUtils.deleteQuietly(fullSyncParentDir);
        fullSyncDirCleanupJob.doExecute(null);
        Mockito.verify(fullSyncDirCleanupJob, never()).deleteFiles(any());
    }

    @Test
    void testDeleteOverdueFilesNotInUse() throws IOException {
        FileUtils.deleteQuietly(fullSyncSubDir);
        FileUtils.forceMkdir(fullSyncSubDir);
        FileUtils.write(fullSyncSubFile, "");
        assertTrue(fullSyncSubFile.exists());

        // Ten minutes ago is past the 5-minute grace period, so both entries qualify for deletion.
        Instant olderThanGracePeriod = Instant.now().minus(FULL_SYNC_FILE_GRACE_PERIOD_MIN * 2, ChronoUnit.MINUTES);
        fullSyncSubDir.setLastModified(olderThanGracePeriod.toEpochMilli());
        fullSyncSubFile.setLastModified(olderThanGracePeriod.toEpochMilli());

        fullSyncDirCleanupJob.doExecute(null);

        assertFalse(fullSyncSubDir.exists());
        assertFalse(fullSyncSubFile.exists());
    }

    @Test
    void testDoNotDeleteFilesNewerThanGracePeriod() throws IOException {
        FileUtils.forceMkdir(fullSyncSubDir);
        File insideFile = new File(fullSyncSubDir, "local");
        FileUtils.touch(insideFile);

        // Subtracting zero minutes gives the current time, which is inside the grace period.
        Instant newerThanGracePeriod = Instant.now().minus(0, ChronoUnit.MINUTES);
        fullSyncSubDir.setLastModified(newerThanGracePeriod.toEpochMilli());

        fullSyncDirCleanupJob.doExecute(null);

        // The recent directory is kept: deleteFiles receives an empty list.
        Mockito.verify(fullSyncDirCleanupJob).deleteFiles(List.of());
    }

    @Test
    void testDoNotDeleteOverdueFilesInUseByInitiator() throws IOException {
        FileUtils.deleteQuietly(fullSyncSubDir);
        FileUtils.forceMkdir(fullSyncSubDir);

        Instant olderThanGracePeriod = Instant.now().minus(FULL_SYNC_FILE_GRACE_PERIOD_MIN * 2, ChronoUnit.MINUTES);
        fullSyncSubDir.setLastModified(olderThanGracePeriod.toEpochMilli());

        // Keyed by the directory name, so the directory counts as in use even though it is 10
        // minutes old.
        fileListsInUse.put(fullSyncSubDir.getName(), "https://remote-member.com");

        fullSyncDirCleanupJob.doExecute(null);
        Mockito.verify(fullSyncDirCleanupJob).deleteFiles(List.of());
        assertTrue(fullSyncSubDir.exists());
    }

    @Test
    void testDoNotDeleteOverdueFilesInUseByResponder() throws IOException {
        FileUtils.deleteQuietly(fullSyncSubDir);
        FileUtils.forceMkdir(fullSyncSubDir);

        // Six minutes ago is just one minute past the grace period.
        Instant olderThanGracePeriod = Instant.now().minus(FULL_SYNC_FILE_GRACE_PERIOD_MIN + 1, ChronoUnit.MINUTES);
        fullSyncSubDir.setLastModified(olderThanGracePeriod.toEpochMilli());

        // The responder list is a set of entry names, unlike the initiator multimap.
        when(fullSyncLocalRecordService.getResponderFileListsInUse()).thenReturn(Set.of(fullSyncSubDir.getName()));

        fullSyncDirCleanupJob.doExecute(null);
        Mockito.verify(fullSyncDirCleanupJob).deleteFiles(List.of());
        assertTrue(fullSyncSubDir.exists());
    }

    @Test
    void testExecuteAndDeleteFails() throws IOException {
        FileUtils.deleteQuietly(fullSyncSubDir);
        FileUtils.forceMkdir(fullSyncSubDir);

        Instant olderThanGracePeriod = Instant.now().minus(FULL_SYNC_FILE_GRACE_PERIOD_MIN * 2, ChronoUnit.MINUTES);
        fullSyncSubDir.setLastModified(olderThanGracePeriod.toEpochMilli());

        // Every single-file deletion now fails with IOException; doExecute is called without
        // assertThrows, so the test expects the error not to propagate, and the directory must
        // still exist afterwards.
        doThrow(new IOException()).when(fullSyncDirCleanupJob).
                handleSingleFile(any());

        fullSyncDirCleanupJob.doExecute(null);
        assertTrue(fullSyncSubDir.exists());
    }
}
