/*
 * Command-line entry point: picocli fills the option fields from the arguments and then invokes
 * call. That method logs the options, folds them and the HTTP client settings into one
 * MigrationConfiguration, picks the migration class for the chosen plan and runs it. The fields
 * hold only their defaults until picocli has parsed the arguments, so nothing here may read them
 * earlier.
 */
package org.jalrenor.rtfs;

import java.util.concurrent.Callable;

import org.jalrenor.rtfs.logic.migration.MigrationBase;
import org.jalrenor.rtfs.logic.migration.RtToRtfsMigration;
import org.jalrenor.rtfs.logic.migration.RtfsToRtMigration;
import org.jalrenor.rtfs.records.HttpClientConfiguration;
import org.jalrenor.rtfs.records.MigrationConfiguration;

import picocli.CommandLine;

public class StartApp extends OnPremMigrationOptions implements Callable<Integer> {

    public static void main(String... args) {
        // execute returns the Integer from call as the exit code, or a nonzero code when parsing
        // fails or call throws.
        int exitCode = new CommandLine(new StartApp()).execute(args);
        System.exit(exitCode);
    }

    private MigrationConfiguration getMigrationConfiguration() {
        var httpClientConfiguration = getHttpClientConfiguration();
        // The token goes in as a supplier that reads the field each time it is called, rather than
        // as a string value.
        return new MigrationConfiguration(migrationPlan, baseUrl, () -> accessToken, httpClientConfiguration,
                importBatchesSize, parallelMode, executorThreads, executorTimeoutMin, force, statefulRun, false,
                "rtfs_no_tenant");
    }

    private HttpClientConfiguration getHttpClientConfiguration() {
        return new HttpClientConfiguration(
                maxTotalConnections, maxConnectionsPerRoute, socketTimeoutMs, connectionPoolTtlSec, retryCount,
                verboseMode
        );
    }

    private static MigrationBase getMigrationExecutor(MigrationConfiguration migrationConfiguration) {
        MigrationBase migrationBase;
        switch (migrationConfiguration.migrationPlan()) {
            case RT_TO_RTFS:
                migrationBase = new RtToRtfsMigration(migrationConfiguration);
                break;
            case RTFS_TO_RT:
                migrationBase = new RtfsToRtMigration(migrationConfiguration);
                break;
            // Any plan besides the two handled ones stops the run with an exception before any
            // migration starts.
            default:
                throw new IllegalStateException("Unexpected value: " + migrationConfiguration.migrationPlan());
        }
        return migrationBase;
    }

    @Override
    public Integer call() throws Exception {
        logParams();
        var migrationConfiguration = getMigrationConfiguration();
        var migrationBase = getMigrationExecutor(migrationConfiguration);
        migrationBase.startMigration();
        // Reached only when startMigration returns normally; a thrown exception skips it and
        // picocli reports a failure code.
        return 0;
    }
}
