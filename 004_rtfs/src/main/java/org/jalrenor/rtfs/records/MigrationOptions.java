/*
 * Holds the settings for one migration run, which picocli fills from a positional argument and
 * named options, using each option's declared default when its flag is not given. The migration
 * plan has no default, while every other field starts from a fixed value, such as 250 for the
 * batch size and 200 for threads and connections. logParams writes every field to the log in one
 * message, so calling it after parsing records the values the run actually uses.
 */
package org.jalrenor.rtfs.records;

import lombok.extern.slf4j.Slf4j;

import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Slf4j
public class MigrationOptions {

    /**
     * Taken from the second positional argument (index 1) and converted by picocli to a
     * MigrationPlan; it has no defaultValue, unlike every option below.
     */
    @Parameters(index = "1", description = "Migration plan (e.g., RT_TO_RTFS, RTFS_TO_RT).")
    protected MigrationPlan migrationPlan;

    @Option(
            names = {"-f", "--force"},
            description = "Force a migration without properly processing all events from queues.",
            defaultValue = "false")
    protected boolean force;

    @Option(
            names = {"-p", "--parallel"},
            description = "Enable parallel mode for faster queue migration.",
            defaultValue = "false")
    protected boolean parallelMode;

    /**
     * Sets how many items go into each RTFS import call, 250 unless overridden.
     */
    @Option(
            names = {"-bs", "--batch-size"},
            description = "Batch size for RTFS import operations, larger sizes may cause performance issues.",
            defaultValue = "250")
    protected int importBatchesSize;

    /**
     * Defaults to true, so the stateful behaviour applies unless the option sets it otherwise.
     */
    @Option(
            names = {"-sr", "--stateful-run"},
            description = "Enable stateful run that will migrate members that were not migrated in the previous run.",
            defaultValue = "true")
    protected boolean statefulRun;

    /**
     * The default of 1800000 ms equals 30 minutes (1800000 / 1000 / 60).
     */
    @Option(
            names = {"--http-socket-timeout-ms", "-hst"},
            description = "Socket timeout in milliseconds.",
            defaultValue = "1800000")
    protected int socketTimeoutMs;

    @Option(
            names = {"--http-max-total-connections", "-htc"},
            description = "Maximum total HTTP client connections.",
            defaultValue = "200")
    protected int maxTotalConnections;

    @Option(
            names = {"--http-max-connections-per-route", "-hcr"},
            description = "Maximum HTTP client connections per route.",
            defaultValue = "200")
    protected int maxConnectionsPerRoute;

    /**
     * Measured in seconds, unlike the millisecond socket timeout above.
     */
    @Option(
            names = {"--http-connection-pool-ttl-sec", "-hpt"},
            description = "HTTP client connection pool TTL in seconds.",
            defaultValue = "60")
    protected int connectionPoolTtlSec;

    @Option(
            names = {"--http-retry-count", "-hrc"},
            description = "HTTP client retry count.",
            defaultValue = "1")
    protected int retryCount;

    @Option(
            names = {"--http-verbose-mode", "-hvm"},
            description = "Enable verbose HTTP client mode.",
            defaultValue = "false")
    protected boolean verboseMode;

    /**
     * The default of 120 minutes equals two hours.
     */
    @Option(
            names = {"--executor-timeout-min", "-etm"},
            description = "Executor timeout in minutes.",
            defaultValue = "120")
    protected int executorTimeoutMin;

    @Option(
            names = {"--executor-threads", "-et"},
            description = "Number of executor threads.",
            defaultValue = "200")
    protected int executorThreads;

    public void logParams() {
        // SLF4J fills each {} placeholder in order from the arguments that follow, so a new field
        // needs a label line and an argument at the same position, or later values shift under the
        // wrong labels.
        log.info("""
                        MigrationOptions:
                          migrationPlan: {}
                          force: {}
                          parallelMode: {}
                          statefulRun: {}
                          importBatchesSize: {}
                          socketTimeoutMs: {}
                          maxTotalConnections: {}
                          maxConnectionsPerRoute: {}
                          connectionPoolTtl: {}
                          retryCount: {}
                          verboseMode: {}
                          executorTimeoutMin: {}
                          executorThreads: {}
                        """,
                migrationPlan,
                force,
                parallelMode,
                statefulRun,
                importBatchesSize,
                socketTimeoutMs,
                maxTotalConnections,
                maxConnectionsPerRoute,
                connectionPoolTtlSec,
                retryCount,
                verboseMode,
                executorTimeoutMin,
                executorThreads
        );
    }
}
