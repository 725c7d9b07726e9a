/*
 * Sends GET, PUT and POST requests through one pooled Apache client and returns the response body
 * as a string. Every public method builds a URI from a path and query parameters and funnels into
 * executeWithRetry. There, a Spring RetryTemplate repeats any attempt that ends in
 * HttpClientException, with exponential backoff, stamping each attempt with the current bearer
 * token, user agent and version header. Responses with 401, 403, 502, 503 or 504 first call
 * refreshAccessToken, where one thread fetches a new token from the supplier while others wait on
 * a condition; the next attempt reads the new token from the volatile field.
 */
package org.jalrenor.rtfs.logic.network;

import ch.qos.logback.classic.Level;

import com.fasterxml.jackson.core.type.TypeReference;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.util.EntityUtils;
import org.jalrenor.client.http.HttpBuilder;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.rtfs.exceptions.network.HttpClientException;
import org.jalrenor.rtfs.records.HttpClientConfiguration;
import org.jalrenor.rtfs.utils.VersionUtils;
import org.slf4j.LoggerFactory;
import org.springframework.retry.support.RetryTemplate;

/**
 * A utility class for executing HTTP requests with retry logic and checking response status codes.
 * <p>
 * The HttpClientImpl class provides a convenient way to send HTTP requests and perform retries on failed attempts.
 * It throws a exception if a request fails after multiple retry attempts or if the response has an unexpected status code.
 * </p>
 *
 */
@Slf4j
public class HttpClientImpl implements HttpClient {
    /**
     * tokenLock serialises token refreshes, and tokenRefreshCompleted lets threads that lost the
     * tryLock race wait until refreshInProgress drops.
     */
    private final ReentrantLock tokenLock = new ReentrantLock();
    private final Condition tokenRefreshCompleted = tokenLock.newCondition();
    private final RetryTemplate retryTemplate;
    /**
     * These statuses trigger a token refresh before the retry. Other unexpected statuses are
     * retried too, but with the same token.
     */
    private static final List<Integer> RETRY_STATUS_CODES = List.of(HttpStatus.SC_FORBIDDEN, HttpStatus.SC_UNAUTHORIZED, HttpStatus.SC_GATEWAY_TIMEOUT, HttpStatus.SC_BAD_GATEWAY, HttpStatus.SC_SERVICE_UNAVAILABLE);
    private final Supplier<String> accessTokenSupplier;
    /**
     * Volatile because one thread writes it during a refresh while request threads read it at the
     * start of each attempt.
     */
    private volatile String accessToken;
    /**
     * True while a thread holding tokenLock calls the token supplier. Guarded by tokenLock.
     */
    private boolean refreshInProgress;
    private final CloseableHttpClient client;

    /**
     * accessToken is used as given until the first retryable status; only then is
     * accessTokenSupplier called.
     */
    public HttpClientImpl(Supplier<String> accessTokenSupplier, String accessToken, HttpClientConfiguration httpClientConfiguration) {
        this.accessTokenSupplier = accessTokenSupplier;
        this.accessToken = accessToken;
        this.client = new HttpBuilder()
                .maxConnectionsPerRoute(httpClientConfiguration.maxConnectionsPerRoute())
                .maxTotalConnections(httpClientConfiguration.maxTotalConnections())
                .redirectStrategy(new LaxRedirectStrategy())
                .socketTimeout(httpClientConfiguration.socketTimeout())
                .connectionPoolTTL(httpClientConfiguration.connectionPoolTTL())
                .retry(httpClientConfiguration.retryCount())
                .build();
        // maxAttempts counts the first try, so a retryCount of 3 means three attempts with waits
        // of 1 s and then 2 s between them. The wait doubles each time and is capped at 10 s.
        // traversingCauses also retries when an HttpClientException is the cause of another
        // exception.
        this.retryTemplate = RetryTemplate.builder()
                .maxAttempts(httpClientConfiguration.retryCount())
                .exponentialBackoff(1000, 2, 10000)
                .retryOn(HttpClientException.class)
                .traversingCauses()
                .build();
        // Outside verbose mode the Apache client loggers are lowered to ERROR for the whole
        // process, not just for this instance.
        if (!httpClientConfiguration.verboseMode()) {
            removeUnusedLoggers();
        }
    }

    public static void setUserAgent(HttpRequestBase httpRequestBase) {
        httpRequestBase.setHeader("User-Agent", "rtfs_migration_tool");
    }

    public static void setVersionHeader(HttpRequestBase httpRequestBase) {
        httpRequestBase.setHeader("Version", VersionUtils.getVersion());
    }

    private static void setAuthHeader(HttpRequestBase httpRequest, String accessToken) {
        httpRequest.setHeader(HttpHeaders.AUTHORIZATION, getBearerAuthenticationHeader(accessToken));
    }

    /**
     * Executes an HTTP GET request.
     *
     * @param path               The URI to send the request to.
     * @param params             Additional URI parameters if not specified in the path
     * @param expectedStatusCode The expected response status code for a successful request.
     * @return The response body as a string.
     * @throws HttpClientException If the request fails after multiple retry attempts.
     */
    @Override
    public String executeGet(String path, List<NameValuePair> params, int expectedStatusCode) throws HttpClientException {
        var uri = getUri(path, params);
        HttpGet httpGet = new HttpGet(uri);
        return executeWithRetry(expectedStatusCode, httpGet);
    }

    @Override
    public <T> T executeGet(String path, List<NameValuePair> params, int expectedStatusCode, TypeReference<T> typeReference) throws HttpClientException {
        // Parsing happens after the retry loop, so a body that fails to parse is not requested
        // again and is reported as HttpClientException.
        var stringResponse = executeGet(path, params, expectedStatusCode);
        try {
            return JsonUtils.getInstance().readValue(stringResponse, typeReference);
        } catch (Exception e) {
            throw new HttpClientException("Failed to parse response to type reference", e);
        }
    }

    @Override
    public void executePut(String path, List<NameValuePair> params, int expectedStatusCode, @Nullable Object body) throws HttpClientException {
        var uri = getUri(path, params);
        HttpPut httpPut = new HttpPut(uri);
        // Without a body the PUT carries no entity, which is how the three-argument overload sends
        // parameter-only requests.
        if (body != null) {
            var stringEntity = createStringEntity(body);
            httpPut.setEntity(stringEntity);
        }
        executeWithRetry(expectedStatusCode, httpPut);
    }

    @Override
    public void executePut(String path, List<NameValuePair> params, int expectedStatusCode) throws HttpClientException {
        executePut(path, params, expectedStatusCode, null);
    }

    @Override
    public String executePost(String path, List<NameValuePair> params, int expectedStatusCode, @Nullable Object body) throws HttpClientException {
        var uri = getUri(path, params);
        HttpPost httpPost = new HttpPost(uri);
        if (body != null) {
            var stringEntity = createStringEntity(body);
            httpPost.setEntity(stringEntity);
        }
        return executeWithRetry(expectedStatusCode, httpPost);
    }

    /**
     * URIBuilder encodes the parameter values, so callers pass them unescaped. A malformed path
     * fails here, before any request is sent and outside the retry loop, so it is not retried.
     */
    private static URI getUri(String path, List<NameValuePair> params) throws HttpClientException {
        try {
            var uriBuilder = new URIBuilder(path);
            uriBuilder.setParameters(params);
            return uriBuilder.build();
        } catch (URISyntaxException e) {
            throw new HttpClientException("Failed to build URI: %s".formatted(e.getMessage()), e);
        }
    }

    private String executeWithRetry(int expectedStatusCode, HttpRequestBase httpRequest) throws HttpClientException {
        try {
            // The same request object is reused for every attempt. Headers are set again each
            // time, so a token refreshed by this or another thread replaces the old Authorization
            // value; the JSON StringEntity is repeatable and can be resent.
            return retryTemplate.execute(context -> {
                // getRetryCount is the number of failed attempts so far, so the first attempt is
                // logged as 1.
                int attempt = context.getRetryCount() + 1;
                setAuthHeader(httpRequest, this.accessToken);
                setUserAgent(httpRequest);
                setVersionHeader(httpRequest);

                log.debug("Executing {} request to URL: {} (attempt {}/3)", httpRequest.getMethod(), httpRequest.getURI(), attempt);

                var start = Instant.now();
                try (CloseableHttpResponse response = client.execute(httpRequest)) {
                    var executionTime = Duration.between(start, Instant.now()).toMillis();
                    log.trace("Execution of {} took: {} ms", httpRequest, executionTime);
                    var statusCode = response.getStatusLine().getStatusCode();

                    log.debug("Response status code: {}", statusCode);
                    // The body is read before the status check so it can be logged on failure and
                    // is fully consumed before the response is closed.
                    String responseEntity = EntityUtils.toString(response.getEntity());

                    // Both branches throw HttpClientException, which the template retries; they
                    // differ only in whether the token is refreshed first. For example, a 404 when
                    // 200 is expected is retried with the same token until attempts run out, while
                    // a 401 first refreshes the token.
                    if (statusCode != expectedStatusCode) {
                        // In case of "retry status codes" we need to refresh the token and retry the request
                        if (RETRY_STATUS_CODES.contains(statusCode)) {
                            log.debug("Failed with status code: {}, response: {}", statusCode, responseEntity);
                            refreshAccessToken();
                            throw new HttpClientException("Status code " + statusCode + " indicates retry needed with renewed token");
                        } else {
                            log.warn("Request failed with status {}, response: {}", statusCode, responseEntity);
                            throw new HttpClientException("Expected status %d however received status: %d".formatted(expectedStatusCode, statusCode));
                        }
                    } else {
                        log.debug("Successfully executed request to URL: {} with status code: {}", httpRequest.getURI(), statusCode);
                    }
                    return responseEntity;
                }
            }, context -> {
                log.error("Request failed after {} attempts. Last error: {}", context.getRetryCount(), Objects.requireNonNull(context.getLastThrowable()).getMessage());
                throw new HttpClientException("Request failed after multiple retry attempts", context.getLastThrowable());
            });
        } catch (Exception e) {
            throw new HttpClientException("Request failed after multiple retry attempts", e);
        }
    }

    /**
     * Only the thread that wins tryLock calls the supplier. A thread that finds the lock held
     * waits for that refresh and returns without fetching a token of its own. The lock is
     * reentrant, so the catch block can lock again to signal waiters while this thread already
     * holds it. A supplier failure is rethrown to the retry callback.
     */
    private void refreshAccessToken() {
        boolean lockSuccess = tokenLock.tryLock();
        try {
            if (!lockSuccess) {
                waitForRefreshToComplete();
                return;
            }

            // Set and cleared only while the lock is held; the finally block clears it before
            // unlocking.
            refreshInProgress = true;
            this.accessToken = accessTokenSupplier.get();
            log.debug("Access token refreshed");

            // Wakes waiters, which resume only after this thread releases the lock in the finally
            // block.
            tokenRefreshCompleted.signalAll();
        } catch (Exception e) {
            tokenLock.lock();
            try {
                tokenRefreshCompleted.signalAll();
                log.error("Failed to refresh token: {}", e.getMessage(), e);
            } finally {
                tokenLock.unlock();
            }
            throw e;
        } finally {
            // Release the lock only if this thread acquired it
            if (lockSuccess) {
                refreshInProgress = false;
                tokenLock.unlock();
            }
        }
    }


    /**
     * Blocks the caller for up to 5 s until no refresh is marked in progress. It never fetches a
     * token; on timeout or interrupt it simply returns, so the caller's retry proceeds with
     * whatever token is current.
     */
    private void waitForRefreshToComplete() {
        // Awaiting the condition requires holding its lock
        tokenLock.lock();
        try {
            log.debug("Thread {} waiting for token refresh to complete", Thread.currentThread().getName());

            // Waits at most 5 s of wall-clock time. A refresh that finished before this thread
            // took the lock ends the wait at once.
            long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(5);

            boolean signaled = !refreshInProgress;
            // The flag is rechecked after each await, which also covers spurious wakeups. A wakeup
            // with the flag still set waits again for only the remaining time; for example, woken
            // after 1.2 s, it waits at most 3.8 s more.
            while (!signaled && System.currentTimeMillis() < deadline) {
                long remainingTime = deadline - System.currentTimeMillis();
                if (remainingTime <= 0) {
                    break;
                }

                tokenRefreshCompleted.await(remainingTime, TimeUnit.MILLISECONDS);
                signaled = !refreshInProgress;
            }

            log.debug("token refresh completed successfully: {}", signaled);
        } catch (InterruptedException e) {
            // The interrupt status is restored rather than propagated, since refreshAccessToken
            // declares no checked exception.
            Thread.currentThread().interrupt();
            log.warn("Thread interrupted while waiting for token refresh", e);
        } finally {
            tokenLock.unlock();
        }
    }

    private static String getBearerAuthenticationHeader(String token) {
        return "Bearer %s".formatted(token);
    }

    /**
     * The cast works only when logback backs SLF4J. Levels are set on these parent logger names,
     * so their child loggers inherit ERROR unless configured otherwise.
     */
    private static void removeUnusedLoggers() {
        List<String> loggersToRemove = List.of(
                "org.apache.http.wire",
                "org.apache.http.impl",
                "org.apache.http.conn",
                "org.apache.http.client",
                "org.apache.http.headers"
        );

        loggersToRemove.forEach(loggerName -> {
            var logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(loggerName);
            logger.setLevel(Level.ERROR);
        });
    }

    /**
     * ContentType.APPLICATION_JSON marks the body as JSON and encodes the string as UTF-8.
     */
    private static StringEntity createStringEntity(Object body) {
        String entityBody = JsonUtils.getInstance().writeValueAsString(body);
        return new StringEntity(entityBody, ContentType.APPLICATION_JSON);
    }
}
