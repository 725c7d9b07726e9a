/*
 * Declares the command-line arguments of a migration command for picocli, which fills these
 * protected fields when it parses the arguments so subclasses can read them directly. The plan is
 * the positional parameter at index 1, so another positional argument is expected before it. Every
 * option declares a default, so a run that omits all flags still gets usable values. logParams
 * writes the parsed values to the log as one multi-line entry.
 */
package org.jalrenor.rtfs.records;

import lombok.extern.slf4j.Slf4j;

import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Slf4j
public class MigrationOptions {
    /**
     * picocli converts the argument to a MigrationPlan by constant name, so it must be written
     * exactly as a constant, for example RT_TO_RTFS.
     */
    @Parameters(index = "1", description = "Migration plan (e.g., RT_TO_RTFS, RTFS_TO_RT).")
    protected MigrationPlan migrationPlan;

    @Option(names = {"-f", "--force"}, description = "Force a migration without properly processing all events from queues.", defaultValue = "false")
    protected boolean force;

    @Option(names = {"-p", "--parallel"}, description = "Enable parallel mode for faster queue migration.", defaultValue = "false")
    protected boolean parallelMode;

    /**
     * Defaults to 250 items per import batch.
     */
    @Option(names = {"-bs", "--batch-size"}, description = "Batch size for RTFS import operations, larger sizes may cause performance issues.", defaultValue = "250")
    protected int importBatchesSize;

    @Option(names = {"-sr", "--stateful-run"}, description = "Enable stateful run that will migrate members that were not migrated in the previous run.", defaultValue = "false")
    protected boolean statefulRun;

    /**
     * The default of 1800000 ms is 30 minutes.
     */
    @Option(names = {"--http-socket-timeout-ms", "-hst"}, description = "Socket timeout in milliseconds.", defaultValue = "1800000")
    protected int socketTimeoutMs;

    @Option(names = {"--http-max-total-connections", "-htc"}, description = "Maximum total HTTP client connections.", defaultValue = "200")
    protected int maxTotalConnections;

    @Option(names = {"--http-max-connections-per-route", "-hcr"}, description = "Maximum HTTP client connections per route.", defaultValue = "200")
    protected int maxConnectionsPerRoute;

    /**
     * Given in seconds, unlike the socket timeout, which is in milliseconds; the default is 60
     * seconds.
     */
    @Option(names = {"--http-connection-pool-ttl-sec", "-hpt"}, description = "HTTP client connection pool TTL in seconds.", defaultValue = "60")
    protected int connectionPoolTtlSec;

    @Option(names = {"--http-retry-count", "-hrc"}, description = "HTTP client retry count.", defaultValue = "1")
    protected int retryCount;

    @Option(names = {"--http-verbose-mode", "-hvm"}, description = "Enable verbose HTTP client mode.", defaultValue = "false")
    protected boolean verboseMode;

    /**
     * The default of 120 minutes is two hours.
     */
    @Option(names = {"--executor-timeout-min", "-etm"}, description = "Executor timeout in minutes.", defaultValue = "120")
    protected int executorTimeoutMin;

    @Option(names = {"--executor-threads", "-et"}, description = "Number of executor threads.", defaultValue = "200")
    protected int executorThreads;

    /**
     * SLF4J fills the placeholders from the arguments below in order, so a new option needs a
     * template line and an argument at the same position.
     */
    public void logParams() {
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
                migrationPlan, force, parallelMode, statefulRun,
                importBatchesSize, socketTimeoutMs,
                maxTotalConnections, maxConnectionsPerRoute,
                connectionPoolTtlSec, retryCount,
                verboseMode, executorTimeoutMin,
                executorThreads
        );
    }
}
