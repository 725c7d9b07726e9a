package org.jalrenor.rtfs.network;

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
import org.jalrenor.rtfs.exceptions.HttpClientException;
import org.jalrenor.rtfs.records.HttpClientConfiguration;
import org.slf4j.LoggerFactory;
import org.springframework.retry.support.RetryTemplate;

/**
 * HttpClientImpl is a concrete implementation of the HttpClient interface. This class handles authentication
 * by adding necessary headers to executed HTTP requests. In situations where the authentication token has expired
 * (indicated by certain HTTP status codes), the class is responsible for refreshing the token. In this scenario,
 * the request that initially triggered the need for a new token is then retried.
 * The class also uses Apache HttpClient for executing HTTP requests and Spring's RetryTemplate to support
 * automatic retrying of requests in the event of specific failures.
 * This client is configured with a socket timeout, a connection pool TTL, and limits on the number of
 * simultaneous connections.
 */
@Slf4j
public class HttpClientImpl implements HttpClient {
    /**
     * Only one thread runs the token supplier at a time; this lock also backs
     * tokenRefreshCompleted.
     */
    private final ReentrantLock tokenLock = new ReentrantLock();
    private final Condition tokenRefreshCompleted = tokenLock.newCondition();
    private final RetryTemplate retryTemplate;
    /**
     * Statuses that trigger a token refresh before the retry: 401 and 403, and also 502, 503 and
     * 504. They are checked only when the status differs from the expected one, so a call that
     * expects one of them returns normally on it.
     */
    private static final List<Integer> RETRY_STATUS_CODES = List.of(403, 401, 504, 502, 503);
    private final Supplier<String> accessTokenSupplier;
    /**
     * Replaced by refreshAccessToken. Each attempt reads it again, so a retry picks up a token
     * refreshed by any thread.
     */
    private volatile String accessToken;
    /**
     * True while a thread holding tokenLock runs the token supplier. Guarded by tokenLock.
     */
    private boolean refreshInProgress;
    private final CloseableHttpClient client;

    /**
     * Constructor for the HttpClientImpl class. This constructor accepts a supplier function, an initial access token,
     * and a HttpClientConfiguration object. This function is used to obtain a new token when the
     * current one expires. Sets up the Apache HttpClient with the provided HttpClientConfiguration, and creates a
     * RetryTemplate for handling request retries with exponential backoff.
     *
     * @param accessTokenSupplier A supplier function that provides a new token when needed.
     * @param token               The initial access token.
     * @param configuration       The HttpClientConfiguration for this client.
     */
    public HttpClientImpl(Supplier<String> accessTokenSupplier, String token, HttpClientConfiguration configuration) {
        this.accessTokenSupplier = accessTokenSupplier;
        this.accessToken = token;
        // The Apache client gets its own retry count from the same configuration value as the
        // RetryTemplate below. maxAttempts includes the first try. Waits start at 1 s and double
        // up to a 10 s cap, e.g. retryCount 4 gives 4 attempts with 1 s, 2 s and 4 s between them.
        // traversingCauses also retries when an HttpClientException is only a cause.
        // LaxRedirectStrategy follows redirects for POST as well.
        this.client = new HttpBuilder()
                .maxConnectionsPerRoute(configuration.maxConnectionsPerRoute())
                .maxTotalConnections(configuration.maxTotalConnections())
                .redirectStrategy(new LaxRedirectStrategy())
                .socketTimeout(configuration.socketTimeout())
                .connectionPoolTTL(configuration.connectionPoolTTL())
                .retry(configuration.retryCount()).build();
        // Set up the retry template with exponential backoff.
        this.retryTemplate = RetryTemplate.builder()
                .maxAttempts(configuration.retryCount())
                .exponentialBackoff(1000, 2, 10000)
                .retryOn(HttpClientException.class)
                .traversingCauses()
                .build();
        // Without verbose mode, Apache HttpClient's wire and header loggers are kept at ERROR, so
        // request headers, including the Authorization value, stay out of debug output.
        if (!configuration.verboseMode()) {
            removeUnusedLoggers();
        }
    }

    /**
     * Sets the User-Agent header on the given HTTP request
     * This header is used to identify the client making the request.
     * In this case, the User-Agent is set to "rtfs_migration_tool".
     *
     * @param httpRequestBase The HTTP request to which the User-Agent header will be added.
     */
    public static void setUserAgent(HttpRequestBase httpRequestBase) {
        httpRequestBase.setHeader(HttpHeaders.USER_AGENT, "rtfs_migration_tool");
    }

    /**
     * Sets the Authorization header on the given HTTP request with the provided token.
     * This header is used to authenticate the client making the request to the server.
     * A Bearer token is used.
     *
     * @param httpRequestBase The HTTP request to which the Authorization header will be added.
     * @param accessToken     The access token to be used for authentication.
     */
    private static void setAuthHeader(HttpRequestBase httpRequestBase, String accessToken) {
        // setHeader replaces any earlier Authorization header, so reruns on the same request leave
        // exactly one, carrying the current token.
        httpRequestBase.setHeader(HttpHeaders.AUTHORIZATION, getBearerAuthenticationHeader(accessToken));
    }

    /**
     * Executes a GET request.
     *
     * @param path           The URL to send the request to.
     * @param params         Any query parameters to include in the request.
     * @param expectedStatus The HTTP status code that is expected in the response.
     * @return A string containing the response content.
     * @throws HttpClientException If there is an error forming the request or if the response has an unexpected status code.
     */
    @Override
    public String executeGet(String path, List<NameValuePair> params, int expectedStatus) throws HttpClientException {
        // path must be an absolute URL, and params become its query string.
        URI uri = getUri(path, params);
        HttpGet httpGet = new HttpGet(uri);
        return executeWithRetry(expectedStatus, httpGet);
    }

    /**
     * Executes a GET request and returns the response content mapped to the provided type.
     *
     * @param path       The URL to send the request to.
     * @param params     Any query parameters to include in the request.
     * @param statusCode The HTTP status code that is expected in the response.
     * @return The response content mapped to the provided type.
     * @throws HttpClientException If there is an error forming the request or if the response is invalid.
     */
    @Override
    public <T> T executeGet(String path, List<NameValuePair> params, int statusCode, TypeReference<T> typeReference) throws HttpClientException {
        String response = executeGet(path, params, statusCode);
        try {
            return JsonUtils.getInstance().readValue(response, typeReference);
        } catch (Exception e) {
            throw new HttpClientException("Failed to parse response to type reference", e);
        }
    }

    /**
     * Executes a PUT request.
     *
     * @param path           The URL to send the request to.
     * @param params         Any query parameters to include in the request.
     * @param expectedStatus The HTTP status code that is expected in the response.
     * @param object         The object to be serialized into JSON and included in the request body, if not null.
     * @throws HttpClientException If there is an error forming the request or if the response has an unexpected status code.
     */
    @Override
    public void executePut(String path, List<NameValuePair> params, int expectedStatus, @Nullable Object object) throws HttpClientException {
        URI uri = getUri(path, params);
        HttpPut httpPut = new HttpPut(uri);
        // A null object sends no body and no Content-Type header.
        if (Objects.nonNull(object)) {
            StringEntity stringEntity = createStringEntity(object);
            httpPut.setEntity(stringEntity);
        }
        executeWithRetry(expectedStatus, httpPut);
    }

    /**
     * Executes a PUT request without a body.
     *
     * @param path           The URL to send the request to.
     * @param params         Any query parameters to include in the request.
     * @param expectedStatus The HTTP status code that is expected in the response.
     * @throws HttpClientException If there is an error forming the request or if the response has an unexpected status code.
     */
    @Override
    public void executePut(String path, List<NameValuePair> params, int expectedStatus) throws HttpClientException {
        executePut(path, params, expectedStatus, null);
    }

    /**
     * Executes a POST request.
     *
     * @param path           The URL to send the request to.
     * @param params         Any query parameters to include in the request.
     * @param expectedStatus The HTTP status code that is expected in the response.
     * @param object         The object to be serialized into JSON and included in the request body, if not null.
     * @return A string containing the response content.
     * @throws HttpClientException If there is an error forming the request or if the response has an unexpected status code.
     */
    @Override
    public String executePost(String path, List<NameValuePair> params, int expectedStatus, @Nullable Object object) throws HttpClientException {
        URI uri = getUri(path, params);
        HttpPost httpPost = new HttpPost(uri);
        if (Objects.nonNull(object)) {
            StringEntity stringEntity = createStringEntity(object);
            httpPost.setEntity(stringEntity);
        }
        return executeWithRetry(expectedStatus, httpPost);
    }

    /**
     * Constructs a URI from the provided path and query parameters.
     *
     * @param path   The base URI.
     * @param params The query parameters to include in the URI.
     * @return The constructed URI.
     * @throws HttpClientException If the URI cannot be built with the provided path and parameters.
     */
    private static URI getUri(String path, List<NameValuePair> params) throws HttpClientException {
        try {
            // setParameters replaces any query string already in path, even when params is empty,
            // so query values must come only through params.
            URIBuilder builder = new URIBuilder(path);
            builder.setParameters(params);
            return builder.build();
        } catch (URISyntaxException e) {
            throw new HttpClientException("Failed to build URI: %s".formatted(e.getMessage()), e);
        }
    }

    /**
     * Executes a HTTP request and retries if the request fails.
     *
     * @param expectedStatusCode The HTTP status code that is expected in the response.
     * @param httpRequestBase    The HTTP request to be executed.
     * @return A string containing the response content if the request was successful.
     * @throws HttpClientException If the request fails after the specified number of retries, or if the response has an unexpected status code.
     */
    private String executeWithRetry(int expectedStatusCode, HttpRequestBase httpRequestBase) throws HttpClientException {
        try {
            // The same request object is reused on every attempt, so per-attempt headers are set
            // again each time.
            return retryTemplate.execute(context -> {
                // getRetryCount is 0 on the first attempt.
                int attempt = context.getRetryCount() + 1;

                // Always set the latest token before executing the request
                setAuthHeader(httpRequestBase, accessToken);
                setUserAgent(httpRequestBase);

                log.debug("Executing {} request to URL: {} (attempt {}/3)",
                        httpRequestBase.getMethod(),
                        httpRequestBase.getURI(),
                        attempt);

                Instant start = Instant.now();
                // try-with-resources closes the response even when the block throws, which
                // releases the connection back to the pool.
                try (CloseableHttpResponse response = client.execute(httpRequestBase)) {
                    log.trace("Execution of {} took: {} ms", httpRequestBase, Duration.between(start, Instant.now()).toMillis());
                    int returnedStatusCode = response.getStatusLine().getStatusCode();
                    log.debug("Response status code: {}", returnedStatusCode);
                    // The body is read before the status check so failures can log it.
                    String entity = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity());

                    // Any status but the expected one fails the attempt, including other 2xx
                    // codes.
                    if (returnedStatusCode != expectedStatusCode) {
                        if (RETRY_STATUS_CODES.contains(returnedStatusCode)) {
                            log.debug("Failed with status code: {}, response: {}", returnedStatusCode, entity);
                            // Refresh before throwing, so the next attempt's header carries the
                            // new token. An exception from the supplier leaves this attempt in its
                            // place. It is retried only if it is or wraps an HttpClientException.
                            refreshAccessToken();
                            throw new HttpClientException("Status code " + returnedStatusCode + " indicates retry needed with renewed token");
                        }
                        log.warn("Request failed with status {}, response: {}", returnedStatusCode, entity);
                        // This is also an HttpClientException, so other unexpected statuses are
                        // retried with backoff too, just without a token refresh.
                        throw new HttpClientException("Expected status %d however received status: %d".formatted(expectedStatusCode, returnedStatusCode));
                    }

                    log.debug("Successfully executed request to URL: {} with status code: {}",
                            httpRequestBase.getURI(),
                            returnedStatusCode);
                    return entity;
                }
            }, context -> {
                // Throw once all retry attempts are exhausted
                throw new HttpClientException("Request failed after multiple retry attempts");
            });
        } catch (Exception e) {
            // Every failure ends here with the same message: retries exhausted, the recovery
            // callback's throw, and exceptions that are not retried alike.
            throw new HttpClientException("Request failed after multiple retry attempts", e);
        }
    }


    /**
     * Refreshes the access token by obtaining a new token from the token supplier function.
     * If another thread is already refreshing the token, this method will wait for that operation
     * to complete before proceeding.
     */
    private void refreshAccessToken() {
        // Tracks whether this thread took the lock, so finally releases only a hold it owns.
        boolean lockSuccess = false;
        try {
            // tryLock rather than lock: the first thread to see an auth failure refreshes, and
            // threads failing at the same time wait instead of each calling the supplier.
            lockSuccess = tokenLock.tryLock();
            if (!lockSuccess) {
                // Another thread is refreshing the token, wait for it to complete
                waitForRefreshToComplete();
                // Returns without refreshing. The caller's next attempt reads whatever token is
                // stored by then, possibly the old one if the wait timed out.
                return;
            }
            refreshInProgress = true;
            String newToken = accessTokenSupplier.get();
            // Stored under the lock before signalAll. Waiters must reacquire the lock to wake, so
            // they see the new value.
            accessToken = newToken;

            // Signal all waiting threads that the refresh is complete
            tokenRefreshCompleted.signalAll();

            log.debug("Access token refreshed");
        } catch (Exception e) {
            // The lock is reentrant. If this thread already holds it from tryLock, the hold count
            // goes to two, and the inner unlock plus the finally unlock release both.
            tokenLock.lock();
            try {
                // Always signal on failure to prevent deadlock
                tokenRefreshCompleted.signalAll();
                log.error("Failed to refresh token: {}", e.getMessage(), e);
            } finally {
                tokenLock.unlock();
            }
            // Rethrown unchanged after waiters are woken and the failure logged.
            throw e;
        } finally {
            if (lockSuccess) {
                refreshInProgress = false;
                tokenLock.unlock();
            }
        }
    }

    /**
     * Waits for a token refresh operation to complete. If the refresh operation does not complete within a predetermined
     * timeout period, the method will return, allowing the calling code to proceed with the (possibly outdated) token.
     * <p>
     * If this method encounters an InterruptedException while waiting, it logs a warning message and interrupts the
     * current thread. The interrupted status can be cleared by the caller if necessary.
     */
    private void waitForRefreshToComplete() {
        // The condition can only be awaited while holding its lock
        tokenLock.lock();
        try {
            log.debug("Thread {} waiting for token refresh to complete", Thread.currentThread().getName());
            final long REFRESH_TIMEOUT_SECONDS = 5;
            long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(REFRESH_TIMEOUT_SECONDS);

            boolean signaled = false;
            while (refreshInProgress && !signaled && System.currentTimeMillis() < deadline) {
                long remainingTime = deadline - System.currentTimeMillis();
                if (remainingTime <= 0) {
                    break;
                }

                // Each await gets only the time left, so the total wait never exceeds the 5 s
                // deadline.
                signaled = tokenRefreshCompleted.await(remainingTime, TimeUnit.MILLISECONDS);
            }

            // false means the deadline passed, and the caller continues with the current token.
            log.debug("token refresh completed successfully: {}", !refreshInProgress);

        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared.
            Thread.currentThread().interrupt();
            log.warn("Thread interrupted while waiting for token refresh", e);
        } finally {
            tokenLock.unlock();
        }
    }

    /**
     * Creates a Bearer authentication header from the provided access token.
     *
     * @param accessToken The access token to be included in the header.
     * @return The Bearer authentication header.
     */
    private static String getBearerAuthenticationHeader(String accessToken) {
        return "Bearer %s".formatted(accessToken);
    }

    /**
     * This method sets the log level for each logger to ERROR.
     */
    private static void removeUnusedLoggers() {
        List<String> loggersToRemove = List.of(
                "org.apache.http.wire", "org.apache.http.impl",
                "org.apache.http.conn", "org.apache.http.client",
                "org.apache.http.headers");

        loggersToRemove.forEach(loggerName -> {
            // The cast requires Logback to be the SLF4J binding. Any other binding throws
            // ClassCastException here.
            ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(loggerName);
            logger.setLevel(Level.ERROR);
        });
    }

    /**
     * This method serializes the provided object into a JSON string and wraps it in a StringEntity.
     * The entity is then ready to be used as the body of an HTTP request.
     *
     * @param object the object to be serialized into JSON and included in the request body
     * @return the StringEntity containing the serialized JSON of the object
     */
    private static StringEntity createStringEntity(Object object) {
        String entityBody = JsonUtils.getInstance().writeValueAsString(object);
        return new StringEntity(entityBody, ContentType.APPLICATION_JSON);
    }
}
