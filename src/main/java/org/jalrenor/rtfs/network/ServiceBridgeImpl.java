package org.jalrenor.rtfs.network;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jalrenor.rtfs.dto.queue.QueuePosition;
import org.jalrenor.rtfs.exceptions.HttpClientException;
import org.jalrenor.rtfs.exceptions.ServiceBridgeException;
import org.jalrenor.rtfs.records.ConciseMember;

/**
 * ServiceBridgeImpl is an implementation of the ServiceBridge interface.
 * This class provides functionality to interact with a service through HTTP requests.
 * This implementation includes methods to get the last known ID in the system, stop a queue, and get the size of the remaining items in a queue.
 * All operations are designed to throw a ServiceBridgeException upon failure, providing detailed information about the error.
 * 
 * @see ServiceBridge
 */
@Slf4j
@AllArgsConstructor
public class ServiceBridgeImpl implements ServiceBridge {
    /**
     * The base URL and suffix are joined as is, e.g. "base" + "/queue/stop" gives
     * "base/queue/stop".
     */
    protected static final String PATH_PATTERN = "%s%s";
    protected final HttpClient httpClient;
    protected final String serviceApiUrl;

    @Override
    public Long getLastIdInSystem() throws ServiceBridgeException {
        try {
            String path = ServiceBridgeImpl.PATH_PATTERN.formatted(serviceApiUrl, "/lastIdInSystem");
            String response = httpClient.executeGet(path, List.of(), 200);
            log.info("Last id in system: {}", response);
            // A non-numeric or padded body throws NumberFormatException. It is not caught here, so
            // it escapes as an unchecked exception rather than ServiceBridgeException.
            return Long.parseLong(response);
        } catch (HttpClientException e) {
            String errorMsg = "Failed to get last id in system";
            log.error(errorMsg, e);
            throw new ServiceBridgeException(errorMsg, e);
        }
    }

    @Override
    public void stopQueue(ConciseMember conciseMember) throws ServiceBridgeException {
        try {
            String path = ServiceBridgeImpl.PATH_PATTERN.formatted(serviceApiUrl, "/queue/stop");
            // These snake_case names differ from the ones setQueueStatus sends for the same member
            // fields.
            List<NameValuePair> params = List.of(
                    new BasicNameValuePair("source_key", conciseMember.localRepoKey()),
                    new BasicNameValuePair("remote_member", conciseMember.remoteUrl()),
                    new BasicNameValuePair("remote_member_key", conciseMember.remoteRepoKey()));
            Instant start = Instant.now();
            // Expects 202, so a 200 counts as failure and is retried.
            httpClient.executePut(path, params, 202);
            log.debug("stop queue took: {} ms", Duration.between(start, Instant.now()).toMillis());
        } catch (HttpClientException e) {
            throw new ServiceBridgeException(
                    "Failed to stop queue for: %s - %s: %s".formatted(conciseMember.remoteUrl(), conciseMember.localRepoKey(), e.getMessage()), e);
        }
    }

    @Override
    public Long queueRemaining(QueuePosition queuePosition) throws ServiceBridgeException {
        try {
            String path = ServiceBridgeImpl.PATH_PATTERN.formatted(serviceApiUrl, "/queue/remaining");
            // The position is sent as a JSON body, and the reply must be a bare number, as in
            // getLastIdInSystem.
            String response = httpClient.executePost(path, List.of(), 200, queuePosition);
            return Long.parseLong(response);
        } catch (HttpClientException e) {
            String errorMsg = "Failed to get queue remaining";
            log.error(errorMsg, e);
            throw new ServiceBridgeException(errorMsg, e);
        }
    }
}
