/*
 * Issues a local authentication token for a key by asking the access bridge, which is fetched from
 * the supplier on each call, and returning the token's value. Blank keys and access client
 * failures both surface as ArtifactoryFederationException with the same public error text.
 */
package org.jalrenor.rtfs.authentication;

import jakarta.validation.constraints.NotBlank;

import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.token.TokenResponse;
import org.jalrenor.rtfs.authentication.access.AccessBridge;
import org.jalrenor.rtfs.authentication.access.AccessClientException;
import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Slf4j
@Service
public class LocalTokenProviderImpl implements LocalTokenProvider {
    public static final String AUTHENTICATION_TOKEN_CREATION_ERROR = "Error creating authentication token";
    private final Supplier<AccessBridge> accessBridgeSupplier;

    public LocalTokenProviderImpl(Supplier<AccessBridge> accessBridgeSupplier) {
        this.accessBridgeSupplier = accessBridgeSupplier;
    }

    @Override
    public String getAuthenticationToken(@NotBlank String key) throws ArtifactoryFederationException {
        // Null, empty or whitespace-only keys are rejected here, before any access call is made.
        if (!StringUtils.hasText(key)) {
            throw new ArtifactoryFederationException("key is empty", AUTHENTICATION_TOKEN_CREATION_ERROR);
        }

        try {
            AccessBridge accessBridge = accessBridgeSupplier.get();
            TokenResponse token = accessBridge.getAuthenticationToken(key);
            return token.getTokenValue();
        } catch (AccessClientException e) {
            // The access error message becomes the internal message, and the original exception is
            // kept as the cause.
            throw new ArtifactoryFederationException(e.getMessage(), AUTHENTICATION_TOKEN_CREATION_ERROR, e);
        }
    }
}
