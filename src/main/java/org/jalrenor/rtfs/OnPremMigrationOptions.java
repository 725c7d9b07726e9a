/*
 * Adds the positional base URL and access token arguments to the shared migration options, and
 * extends their logging.
 */
package org.jalrenor.rtfs;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.records.MigrationOptions;

import picocli.CommandLine;

@Slf4j
public class OnPremMigrationOptions extends MigrationOptions {

    @CommandLine.Parameters(index = "0", description = "JPD base URL.")
    protected String baseUrl;

    @CommandLine.Parameters(index = "2", description = "Access token for authentication.")
    protected String accessToken;

    @Override
    public void logParams() {
        // Only the base URL is logged here; the access token is never written out before the
        // inherited options.
        log.info("OnPremMigrationOptions:\n  base url: {}\n", baseUrl);
        super.logParams();
    }
}
