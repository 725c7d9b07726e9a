/*
 * Checks an incoming validation request before any remote work is done. The required string fields
 * and the time must be present, and the sender's timestamp must be within about ten seconds of the
 * local clock. Outside SaaS mode, a local value for the rtfs_no_tenant key must also be
 * configured. validatePreRequirements runs these three checks in that order, and the first one
 * that fails throws a ValidationException with status 400.
 */
package org.jalrenor.rtfs.logic.validation;

import jakarta.annotation.Nonnull;

import java.time.Clock;
import java.time.Instant;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.exception.ValidationException;
import org.jalrenor.rtfs.common.jpd.LocalJpdService;
import org.jalrenor.rtfs.common.network.rtfs.request.ValidationRequest;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

@Slf4j
public class ValidateConfigurationPreRequirements {
    private final boolean saas;
    private final LocalJpdService localJpdService;
    private final Clock clock;

    public ValidateConfigurationPreRequirements(boolean saas, LocalJpdService localJpdService, Clock clock) {
        this.saas = saas;
        this.localJpdService = localJpdService;
        this.clock = clock;
    }

    /**
     * The message check must run first because it rejects a null time, which validateTime would
     * otherwise unbox into minusMillis.
     */
    public void validatePreRequirements(@Nonnull ValidationRequest validationRequest) throws ValidationException {
        validateMessage(validationRequest);
        validateTime(validationRequest);
        validateBaseUrl();
    }

    private void validateBaseUrl() throws ValidationException {
        log.debug("Performing validation of base url configuration");
        // Only non-SaaS deployments need the locally configured value; in SaaS mode this check
        // always passes.
        if (!saas && isBlank(localJpdService.getJpd("rtfs_no_tenant"))) {
            String errMsg = "The Base URL is mandatory and is not configured.";
            log.error(errMsg);
            throw new ValidationException(errMsg,"Invalid configuration", 400);
        }
    }

    private void validateTime(@Nonnull ValidationRequest validationRequest) throws ValidationException {
        log.debug("Performing validation on time");
        // Subtracting the sender's epoch milliseconds from the local clock leaves the skew as an
        // instant. For example, a local 100,000 ms and a request time of 95,000 ms give epoch
        // second 5 and pass, while 80,000 ms gives 20 and fails. The absolute value also rejects a
        // sender more than ten seconds ahead.
        Instant instant = Instant.now(clock).minusMillis(validationRequest.getTime());
        if (Math.abs(instant.getEpochSecond()) > 10) {
            log.error("Time is not synced between federated members.");
            throw new ValidationException("Time synced error between federated members.", "Sync error",400);
        }
    }

    private void validateMessage(@Nonnull ValidationRequest validationRequest) throws ValidationException {
        log.debug("Validating received message");
        if (!validateStringVariablesInRequest(validationRequest) || validationRequest.getTime() == null) {
            throw new ValidationException("Fields can't be empty", "Invalid configuration", 400);
        }

    }

    private boolean validateStringVariablesInRequest(ValidationRequest validationRequest) {
        return isNotBlank(validationRequest.getRequiredValidationKey()) &&
                isNotBlank(validationRequest.getRequestedValidationKey()) &&
                isNotBlank(validationRequest.getRequiredValidationRemoteUrl()) &&
                isNotBlank(validationRequest.getRequestedValidationRemoteUrl()) &&
                isNotBlank(validationRequest.getRepoType());
    }

}
