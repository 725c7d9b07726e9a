package org.jalrenor.rtfs.common.network;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.ArtifactoryFederationResponseException;
import org.jalrenor.rtfs.common.rtfs.response.FederatedResponse;

/**
 * One call of a bridge to another service. A failure, also of getting the call's token, is logged
 * and thrown as the exception of the bridge's operation, with the status of the answer when there
 * was one, else 500.
 */
@Slf4j
@UtilityClass
public class BridgeCall {

    public static <T, E extends Exception> T call(String operation, Call<T> call, FailureOf<E> failureOf) throws E {
        try {
            return call.run();
        } catch (ArtifactoryFederationException e) {
            String internal = "%s failed: %s".formatted(operation, e.getInternalMessage());
            log.error(internal);
            throw failureOf.apply(internal, e);
        }
    }

    /**
     * A call whose answer is handed back only when it is 2xx; another answer fails as failureOf
     * makes it, with the answer's status and with its body as the public message.
     */
    public static <E extends Exception> FederatedResponse callForSuccess(String operation, Call<FederatedResponse> call,
                                                                         FailureOf<E> failureOf) throws E {
        FederatedResponse response = call(operation, call, failureOf);
        if (response.statusCode() / 100 != 2) {
            String internal = "%s answered %d: %s".formatted(operation, response.statusCode(), response.entity());
            log.error(internal);
            throw failureOf.apply(internal,
                    new ArtifactoryFederationResponseException(internal, response.entity(), null, response.statusCode()));
        }
        return response;
    }

    public static int statusOf(ArtifactoryFederationException e) {
        return e instanceof ArtifactoryFederationResponseException response ? response.getStatus() : 500;
    }

    @FunctionalInterface
    public interface Call<T> {
        T run() throws ArtifactoryFederationException;
    }

    @FunctionalInterface
    public interface FailureOf<E extends Exception> {
        E apply(String internalMessage, ArtifactoryFederationException failure);
    }
}
