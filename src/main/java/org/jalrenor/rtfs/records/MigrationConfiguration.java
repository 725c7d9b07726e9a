/*
 * Bundles everything a migration run needs: the plan, the platform URL, HTTP and executor
 * settings, the import batch size and the run flags. The access token comes from a supplier, so
 * each call can produce the current token instead of one fixed when the record is built. The
 * customer name may be null.
 */
package org.jalrenor.rtfs.records;

import java.util.function.Supplier;

import javax.annotation.Nullable;

public record MigrationConfiguration (
        MigrationPlan migrationPlan,
        String platformUrl,
        Supplier<String> accessTokenSupplier,
        HttpClientConfiguration httpClientConfiguration,
        int importBatchesSize,
        boolean parallelMode,
        int executorThreads,
        long executorTimeout,
        boolean force,
        boolean statefulRun,
        boolean skipValidations,
        @Nullable String customerName
) {}
