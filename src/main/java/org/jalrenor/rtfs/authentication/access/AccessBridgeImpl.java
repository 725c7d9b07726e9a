/*
 * Implements the bridge over one access client for one tenant. Token verification and the
 * configuration calls go straight to that client, and verification failures are wrapped in
 * AccessClientException. Issued tokens are cached per scope. The constructor builds a Guava
 * loading cache whose loader creates a token carrying the tenant in its extension, so repeated
 * requests for a scope reuse one token until the entry expires. Closing the bridge closes the
 * wrapped client.
 */
package org.jalrenor.rtfs.authentication.access;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import jakarta.annotation.Nonnull;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.client.platformconfig.ConfigurationModel;
import org.jalrenor.access.client.platformconfig.GrpcPlatformConfigClient;
import org.jalrenor.access.client.token.TokenRequest;
import org.jalrenor.access.client.token.TokenResponse;
import org.jalrenor.access.client.token.TokenVerifyResponse;
import org.jalrenor.access.client.token.TokenVerifyResult;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.common.JsonUtils;

@Slf4j
public class AccessBridgeImpl implements AccessBridge {

    private final AccessClient accessClient;
    private final GrpcPlatformConfigClient grpcPlatformConfigClient;
    private final ServiceId serviceId;
    private final String tenantId;
    private final Duration cacheExpiry;

    /**
     * Keyed by scope. It is assigned once by initializeCache during construction, so it is only
     * usable after the constructor returns.
     */
    LoadingCache<String, TokenResponse> tokensCache;

    /**
     * Serialized to JSON by of; the resulting string becomes the token request's extension.
     */
    @Data
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    private static class TokenExtension {

        // Tnt stands for tenant as in Artifactory Terminology
        @JsonProperty("tnt")
        String tenant;

        static String of(String tenantId) {
            return JsonUtils.getInstance().valueToString(new TokenExtension(tenantId));
        }
    }

    public AccessBridgeImpl(AccessClient accessClient, AccessClientConfigProvider accessClientConfig,
            ServiceId serviceId, String tenantId) {
        this.accessClient = accessClient;
        this.serviceId = serviceId;
        this.tenantId = tenantId;
        // The same setting sets the token's expiresIn, and half of it sets the cache eviction time.
        // An entry therefore leaves the cache while its token still has half its lifetime left.
        cacheExpiry = accessClientConfig.getCacheExpiration();
        // Fetched once here and reused by every configuration method below.
        grpcPlatformConfigClient = accessClient.cachedGrpcPlatformConfigs();
        initializeCache(accessClientConfig.getCacheExpiration());
    }

    private void initializeCache(Duration expiry) {
        // With a 5-minute expiration, tokens are requested with expiresIn of 300 seconds and cache
        // entries are dropped 150 seconds after loading, so the next call for that scope loads a
        // new token.
        tokensCache = CacheBuilder.newBuilder()
                .expireAfterWrite(expiry.dividedBy(2))
                .build(CacheLoader.from(this::createNewAuthenticationToken));
    }

    /**
     * Verifies a token and returns token metadata.
     * @return Token verification result with the payload information.
     * @throws AccessClientException when there's a general error
     */
    @Override
    public TokenVerifyResult verifyToken(@Nonnull String tokenValue) throws AccessClientException {
        try {
            return accessClient.token().verify(tokenValue);
        } catch (Exception e) {
            // Any failure from the client, checked or unchecked, reaches callers as
            // AccessClientException with the original failure as its cause.
            throw new AccessClientException("Failed to verify token", e);
        }
    }

    public TokenVerifyResponse verifyTokenWithAccessServiceId(@Nonnull String tokenValue) throws AccessClientException {
        try {
            // Unlike verifyToken, this calls the server-side verification and returns its
            // TokenVerifyResponse rather than a TokenVerifyResult.
            return accessClient.token().verifyOnServer(tokenValue, null);
        } catch (Exception e) {
            throw new AccessClientException("Failed to verify token", e);
        }
    }

    @Override
    public TokenResponse getAuthenticationToken(final String scope) throws AccessClientException {
        try {
            // A miss runs createNewAuthenticationToken on this thread, and Guava makes concurrent
            // callers for the same scope wait for that one load. Loader failures come out wrapped
            // by Guava and are wrapped again here.
            return tokensCache.getUnchecked(scope);
        } catch (Exception e) {
            throw new AccessClientException("Failed to get authentication token for scope: " + scope, e);
        }
    }

    @VisibleForTesting
    TokenResponse createNewAuthenticationToken(final String scope) {
        log.debug("Creating a fresh authentication token for scope: {}", scope);
        // The requested scope is the only scope in the token, and the issuer is the service id's
        // formatted name.
        TokenRequest tokenRequest = TokenRequest.builder().
                issuer(serviceId.getFormattedName()).
                audience("jfrt@*").
                scopes(List.of(scope)).
                expiresIn(cacheExpiry.toSeconds()).
                extension(TokenExtension.of(tenantId)).
                build();
        return accessClient.token().create(tokenRequest);
    }

    @Override
    public <T extends ConfigurationModel> Optional<T> getConfig(String key, Class<T> configClazz) {
        return grpcPlatformConfigClient.getConfig(key, configClazz);
    }

    @Override
    public <T extends ConfigurationModel> List<T> getConfigByPattern(String pattern, Class<T> configClazz) {
        return grpcPlatformConfigClient.getConfigByPattern(pattern, configClazz);
    }

    @Override
    public void setConfig(String key, Object value, boolean isSecret) {
        grpcPlatformConfigClient.setConfig(key, value, isSecret);
    }

    @Override
    public void deleteConfig(final String key) {
        grpcPlatformConfigClient.deleteConfig(key);
    }

    @Override
    public void close() {
        log.debug("Closing access client");
        // Errors while closing are logged, not thrown, so close never fails for its callers.
        if (accessClient != null) {
            try {
                accessClient.close();
            } catch (Exception e) {
                log.warn("Error occurred while closing Access Client", e);
            }
        }
    }
}
