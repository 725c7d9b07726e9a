/*
 * Calls a remote service's HTTP API through the injected HttpClient. Each method joins the base
 * URL with an endpoint path, sends one request that must return a set status, and turns the text
 * reply into a value. Every HttpClientException is rethrown as ServiceBridgeException with the
 * original as its cause.
 */
package org.jalrenor.rtfs.logic.network;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jalrenor.rtfs.dto.queue.QueuePosition;
import org.jalrenor.rtfs.exceptions.network.HttpClientException;
import org.jalrenor.rtfs.exceptions.network.ServiceBridgeException;
import org.jalrenor.rtfs.records.ConciseMember;

@Slf4j
@AllArgsConstructor
public class ServiceBridgeImpl implements ServiceBridge {
    protected static final String PATH_PATTERN = "%s%s";

    protected final HttpClient httpClient;
    protected final String serviceApiUrl;

    /**
     * Sends a GET with no parameters and requires status 200. The body is read as a bare decimal
     * number; a non-numeric body makes Long.parseLong throw NumberFormatException, which this
     * catch does not cover.
     */
    @Override
    public Long getLastIdInSystem() throws ServiceBridgeException {
        try {
            String path = PATH_PATTERN.formatted(serviceApiUrl, "/lastIdInSystem");
            String response = httpClient.executeGet(path, List.of(), HttpStatus.SC_OK);
            log.info("Last id in system: {}", response);
            return Long.parseLong(response);
        } catch (HttpClientException e) {
            String errorMsg = "Failed to get last id in system";
            log.error(errorMsg, e);
            throw new ServiceBridgeException(errorMsg, e);
        }
    }

    /**
     * Sends a PUT built from the three member fields and requires status 202; the elapsed time is
     * logged at debug level. Failures are not logged here, only rethrown with the member's URL and
     * local key in the message.
     */
    @Override
    public void stopQueue(ConciseMember conciseMember) throws ServiceBridgeException {
        try {
            String path = PATH_PATTERN.formatted(serviceApiUrl, "/queue/stop");
            List<NameValuePair> params = List.of(
                    new BasicNameValuePair("source_key", conciseMember.localRepoKey()),
                    new BasicNameValuePair("remote_member", conciseMember.remoteUrl()),
                    new BasicNameValuePair("remote_member_key", conciseMember.remoteRepoKey())
            );
            var start = Instant.now();
            httpClient.executePut(path, params, HttpStatus.SC_ACCEPTED);
            log.debug("stop queue took: {} ms", Duration.between(start, Instant.now()).toMillis());
        } catch (HttpClientException e) {
            throw new ServiceBridgeException("Failed to stop queue for: %s - %s: %s".formatted(conciseMember.remoteUrl(), conciseMember.localRepoKey(), e.getMessage()), e);
        }
    }

    /**
     * Posts the queue position as the request body with no extra parameters, and parses the 200
     * reply as a decimal count.
     */
    @Override
    public Long queueRemaining(QueuePosition queuePosition) throws ServiceBridgeException {
        try {
            String path = PATH_PATTERN.formatted(serviceApiUrl, "/queue/remaining");
            String response = httpClient.executePost(path, List.of(), HttpStatus.SC_OK, queuePosition);
            return Long.parseLong(response);
        } catch (HttpClientException e) {
            String errorMsg = "Failed to get queue remaining";
            log.error(errorMsg, e);
            throw new ServiceBridgeException(errorMsg, e);
        }
    }

    @Override
    public String getServiceApiUrl() {
        return serviceApiUrl;
    }
}
