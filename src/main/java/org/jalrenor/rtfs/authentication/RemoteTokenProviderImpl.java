/*
 * Produces scoped tokens for calling a remote host. For a repository key and a remote URL, it
 * fetches the stored master token for that host and exchanges it on the remote for a token scoped
 * to the repository. The result is cached for an hour per key-and-host pair.
 * getAuthenticationToken validates its input, reduces the URL to its platform base and reads
 * through the cache, whose loader getRemoteScopedToken does the fetch and the exchange. Loader
 * failures come back double-wrapped in UncheckedExecutionException and are unwrapped into
 * TokenProviderException.
 */
package org.jalrenor.rtfs.authentication;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.app.service.trust.dto.ExchangeTokenResponse;
import org.jalrenor.rtfs.authentication.error.MasterTokenNotFoundException;
import org.jalrenor.rtfs.authentication.error.TokenExchangeException;
import org.jalrenor.rtfs.authentication.error.TokenProviderException;
import org.jalrenor.rtfs.common.utils.HttpUtils;
import org.jalrenor.rtfs.common.validators.Require;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Slf4j
@Primary
@Service
public class RemoteTokenProviderImpl implements RemoteTokenProvider {

    /**
     * Scope requested in the exchange; for key my-repo it becomes
     * internal:federated-repo/my-repo:x.
     */
    static final String TOKEN_SCOPE_PATTERN = "internal:federated-repo/%s:x";

    static class Errors {
        public static final String MASTER_TOKEN_MISSING = "Master token missing in platform config store";
        public static final String REMOTE_URL_NULL_OR_EMPTY = "Remote url is null or empty";
        public static final String KEY_NULL_OR_EMPTY = "Key is null or empty";
        public static final String ERROR_GETTING_TOKEN_FOR_JPD = "Failed getting master token for remote url: '%s'";
        public static final String ERROR_EXCHANGING_TOKEN_ON_JPD = "Failed exchanging '%s' scoped token on remote url: '%s'";
        public static final String ERROR_GETTING_TOKEN_FOR_KEY = "Failed getting authentication token for key: '%s' from remote url: '%s'";

        private Errors() {
        }
    }

    @Autowired
    public void setTokenManagementService(TokenManagementService tokenManagementService) {
        this.tokenManagementService = tokenManagementService;
    }

    @Autowired
    public void setTokenExchangeInitiator(TokenExchangeInitiator tokenExchangeInitiator) {
        this.tokenExchangeClient = tokenExchangeInitiator;
    }

    /**
     * Cache key format 'repoKey@remoteUrl' (e.g. 'my-repo@https://host.example')
     */
    private final LoadingCache<String, String> remoteTokenCache =
            CacheBuilder.newBuilder()
                    .expireAfterWrite(Duration.of(1, ChronoUnit.HOURS))
                    .build(CacheLoader.from(
                            this::getRemoteScopedToken
                    ));

    /**
     * Both collaborators are injected through the setters after construction. The cache loader
     * reads them only when a lookup misses, so they must be set before the first call.
     */
    private TokenExchangeInitiator tokenExchangeClient;
    private TokenManagementService tokenManagementService;

    private String getRemoteScopedToken(String keyAtRemoteUrl) {
        // Extract key and remote url
        String[] parts = keyAtRemoteUrl.split("@", 2);
        String key = parts[0];
        String remoteUrl = parts[1];

        // Prepare exchange data
        String internalScope = TOKEN_SCOPE_PATTERN.formatted(key);

        try {
            // Get master token
            String masterToken = tokenManagementService.getMasterTokenByJpdUrl(remoteUrl);

            // Exchange token
            ExchangeTokenResponse exchangeTokenResponse =
                    tokenExchangeClient.sendExchangeTokenRequest(masterToken, remoteUrl, internalScope);
            return exchangeTokenResponse.getAccessToken();
        } catch (MasterTokenNotFoundException e) {
            logError(Errors.ERROR_GETTING_TOKEN_FOR_JPD.formatted(remoteUrl), e);
            // Only the master token exception's cause is carried on, so the double unwrap in
            // getAuthenticationToken reaches the underlying error, such as the missing-token
            // RuntimeException.
            throw new UncheckedExecutionException(e.getInternalMessage(), e.getCause());
        }  catch (TokenExchangeException e) {
            logError(Errors.ERROR_EXCHANGING_TOKEN_ON_JPD.formatted(key, remoteUrl), e);
            // The exchange exception itself is passed on; it carries no cause of its own.
            throw new UncheckedExecutionException(e.getInternalMessage(), e);
        }
    }

    /***
     * @param remoteUrl - any URL from remote (e.g https://host.example or https://host.example/access/api/v1/federation/members)
     * @param key - repository name (e.g. my-repo1)
     * @return authentication token
     */
    @Override
    public String getAuthenticationToken(String remoteUrl, String key) throws TokenProviderException {
        try {
            Require.notBlank(remoteUrl, Errors.REMOTE_URL_NULL_OR_EMPTY);
            Require.notBlank(key, Errors.KEY_NULL_OR_EMPTY);

            // Extract base url (platform url)
            remoteUrl = HttpUtils.getPlatformUrl(remoteUrl);

            // A cache hit within the hour returns the stored token without contacting the remote;
            // a miss runs getRemoteScopedToken.
            return remoteTokenCache.get(key.concat("@").concat(remoteUrl));
        } catch (UncheckedExecutionException e) {
            // The cache wraps the loader's UncheckedExecutionException in another one, so two
            // getCause calls are needed. A missing master token yields the message 'Master token
            // missing in platform config store', and an exchange failure yields the
            // TokenExchangeException itself. The loader has already logged the error.
            throw new TokenProviderException(e.getCause().getCause().getMessage(), e.getCause().getCause());
        } catch (Exception e) {
            // Covers failures from the Require checks, from URL normalization and any other error
            // that is not an unchecked execution failure.
            logError(Errors.ERROR_GETTING_TOKEN_FOR_KEY.formatted(key, remoteUrl), e);
            throw new TokenProviderException(e.getMessage(), e);
        }
    }

    /**
     * Logs at error level in both cases; the stack trace is attached only when debug logging is
     * on.
     */
    void logError(String message, Exception exception) {
        if (log.isDebugEnabled()) {
            log.error(message, exception);
        } else {
            log.error(message);
        }
    }
}
