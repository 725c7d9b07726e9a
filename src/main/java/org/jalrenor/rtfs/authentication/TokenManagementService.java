/*
 * Keeps master tokens for remote hosts in the platform configuration store, one entry per remote
 * host id, with an hour-long read cache in front. Each lookup or save first resolves the host URL
 * to an id through RemoteJpdManagementService.addJpdConfig, then builds the config key from that
 * id. init must run before use, since it creates the cache whose loader reads the store through
 * the access bridge. Saving writes to the store and then drops the cached entry.
 */
package org.jalrenor.rtfs.authentication;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;

import jakarta.annotation.PostConstruct;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jalrenor.access.client.platformconfig.ConfigurationModel;
import org.jalrenor.rtfs.authentication.access.AccessBridge;
import org.jalrenor.rtfs.authentication.error.MasterTokenNotFoundException;
import org.jalrenor.rtfs.common.jpd.JpdConfig;
import org.jalrenor.rtfs.common.jpd.RemoteJpdManagementService;
import org.jalrenor.rtfs.common.utils.HttpUtils;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Slf4j
@Primary
@Service
@RequiredArgsConstructor
public class TokenManagementService {

    private final Supplier<AccessBridge> accessBridgeSupplier;
    private final RemoteJpdManagementService remoteJpdManagementService;
    private final Supplier<TenantContext> tenantContextSupplier;

    /**
     * Created in init. saveMasterToken invalidates the entry for the key it stores, so a replaced
     * token is loaded again on the next lookup.
     */
    private LoadingCache<String, MasterTokenConfig> masterTokenCache;

    /**
     * For id abc, the key is federation.rtfs.abc.master.token.
     */
    public static final String RTFS_MASTER_TOKEN_KEY_PATTERN = "federation.rtfs.%s.master.token";

    @PostConstruct
    public void init() {
        masterTokenCache = CacheBuilder.newBuilder()
                .expireAfterWrite(Duration.of(1, ChronoUnit.HOURS))
                .build(CacheLoader.from(this::getMasterTokenFromAccess));
    }

    /***
     * Get master token by remote host url (any URL from remote, similar to Remote URL)
     */
    public String getMasterTokenByJpdUrl(String remoteHostBaseUrl) throws MasterTokenNotFoundException {
        log.debug("Getting master token for remote host url: '{}'", remoteHostBaseUrl);
        try {
            // The URL is passed on as given. Unlike in saveMasterToken, it is not reduced to the
            // platform URL here, so callers pass a base URL, as RemoteTokenProviderImpl does.
            String jpdId = getRemoteJpdId(remoteHostBaseUrl);

            String masterTokenKey = RTFS_MASTER_TOKEN_KEY_PATTERN.formatted(jpdId);
            log.debug("Successfully retrieved master token ");
            MasterTokenConfig masterTokenConfig = masterTokenCache.get(masterTokenKey);
            return masterTokenConfig.accessToken();
        } catch (ExecutionException | UncheckedExecutionException e) {
            // A missing entry surfaces as the loader's RuntimeException wrapped by the cache. Its
            // message, such as 'Master token missing in platform config store', is carried on
            // together with the RuntimeException itself.
            throw new MasterTokenNotFoundException(e.getCause().getMessage(), e.getCause());
        }

    }

    /***
     * Store master token for the remote host url
     */
    public void saveMasterToken(String remoteHostBaseUrl, String masterToken) throws MasterTokenNotFoundException {
        try {
            String platformUrl = HttpUtils.getPlatformUrl(remoteHostBaseUrl);
            String jpdId = getRemoteJpdId(platformUrl);

            String masterTokenKey = RTFS_MASTER_TOKEN_KEY_PATTERN.formatted(jpdId);
            log.info("Storing master token platform configuration key: '{}'", masterTokenKey);

            MasterTokenConfig masterTokenConfig = new MasterTokenConfig(masterToken);
            accessBridgeSupplier.get().setConfig(masterTokenKey, masterTokenConfig, false);
            // Invalidating after the write makes the next lookup load the new token, rather than
            // serve the replaced one for up to an hour.
            masterTokenCache.invalidate(masterTokenKey);
        } catch (Exception e) {
            log.error("Failed storing master token to platform config - host url: '{}'", remoteHostBaseUrl, e);
            // Any failure, including id resolution or the store write, is reported with its
            // message only and no cause.
            throw new MasterTokenNotFoundException(e.getMessage());
        }
    }

    private MasterTokenConfig getMasterTokenFromAccess(String masterTokenKey) {
        AccessBridge accessBridge = accessBridgeSupplier.get();
        log.debug("Getting master token from platform configuration by key: '{}'", masterTokenKey);
        // An absent entry throws a RuntimeException, which the cache does not store, so the next
        // lookup asks the store again.
        return accessBridge.getConfig(masterTokenKey, MasterTokenConfig.class)
                .orElseThrow(() -> new RuntimeException(RemoteTokenProviderImpl.Errors.MASTER_TOKEN_MISSING));
    }

    @NotNull
    private String getRemoteJpdId(String remoteHostBaseUrl) {
        // Builds a config holding only the platform URL and returns whatever id addJpdConfig gives
        // for it.
        JpdConfig newJpdConfig = JpdConfig.builder().platformUrl(remoteHostBaseUrl).build();
        return remoteJpdManagementService.addJpdConfig(newJpdConfig);
    }


    /**
     * Stored value for a master token entry: the token string as the single accessToken field.
     */
    @VisibleForTesting
    public record MasterTokenConfig(String accessToken) implements ConfigurationModel {
    }

}
