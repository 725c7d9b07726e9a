package org.jalrenor.rtfs.logic.network;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Base64;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jalrenor.client.http.HttpBuilder;
import org.jalrenor.common.JsonSensitiveDataException;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.rtfs.exceptions.migration.MigrationException;

/**
 * Handles the retrieval of access tokens from the SaaS token service.
 */
@Slf4j
public class TokenProvider {

    /**
     * Static helper that cannot be instantiated.
     */
    private TokenProvider() {}

    /**
     * Retrieves an access token by making an authenticated HTTP request.
     *
     * @param domain the domain to retrieve the token from
     * @param customerTechName the technical name of the customer
     * @param saasPassword the password used for authentication with SaaS
     * @param socketTimeout the socket timeout of the http client
     * @return the access token
     * @throws MigrationException if there is a network, HTTP or parsing error
     */
    public static String getAccessToken(String domain, String customerTechName, String saasPassword, int socketTimeout) throws MigrationException {
        String url = "https://saastoken.%s/api/v1/token/%s/artifactory".formatted(domain, customerTechName);
        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeader("Authorization", getBasicAuthenticationHeader(saasPassword));

        HttpClientImpl.setUserAgent(httpGet);

        HttpBuilder httpBuilder = new HttpBuilder();
        // A fresh client is built on every call and closed in the finally block, so no connection
        // is reused between calls. The total cap of 1 allows a single connection.
        CloseableHttpClient client = httpBuilder.maxConnectionsPerRoute(50)
                .maxTotalConnections(1)
                .socketTimeout(socketTimeout)
                .connectionPoolTTL(30)
                .retry(5)
                .build();

        log.debug("Getting access token from: {}", url);
        try (CloseableHttpResponse response = client.execute(httpGet)) {
            HttpEntity entity = response.getEntity();
            log.debug("Got access token entity: {}", entity);
            // The body is parsed first; the HTTP status is reported if it holds no token.
            JsonNode jsonNode = JsonUtils.getInstance().readTree(entity.getContent().readAllBytes());
            log.debug("Parsed access token json from: {}", url);
            JsonNode tokenNode = jsonNode.get("token");
            if (tokenNode == null) {
                throw new IOException("No token in response, HTTP status: " + response.getStatusLine().getStatusCode());
            }
            String token = tokenNode.textValue();
            log.debug("Got access token from: {}", url);
            return token;
        } catch (IOException | JsonSensitiveDataException e) {
            log.error("Failed to get access token from: {} due to: {}", url, e.getMessage());
            // IO and JSON failures both become MigrationException, carrying the cause's message.
            throw new MigrationException(e.getMessage(), e);
        } finally {
            try {
                // This runs after the response is closed, on both success and failure. A close
                // error is only logged, so it never replaces the returned token or the thrown
                // exception.
                client.close();
            } catch (IOException e) {
                log.error("Failed to close http client: {}", e.getMessage());
            }
        }
    }

    private static String getBasicAuthenticationHeader(String saasPassword) {
        // The password goes into the Basic credentials as "federation_migrator:<password>",
        // encoded with the platform default charset.
        String valueToEncode = "federation_migrator:%s".formatted(saasPassword);
        return "Basic " + Base64.getEncoder().encodeToString(valueToEncode.getBytes());
    }

    /**
     * Extracts customer technical name from a remote URL.
     * This is used to fetch the access token for the remote member.
     * The expected format is something like "https://customer.jfrog.io/artifactory/api/federation".
     * @param url the remote URL from which to extract the customer name
     * @return the extracted technical name of the customer
     * @throws IllegalArgumentException if the URL format is invalid or cannot be processed
     */
    public static String extractCustomerTechName(String url) {
        try {
            // Remove protocol (http:// or https://)
            String hostname = url.replaceFirst("^https?://", "");

            // Get everything before the first slash, assume it's the hostname
            hostname = hostname.split("/")[0];

            // Find the first dot and get everything before it
            int firstDotIndex = hostname.indexOf('.');
            // Requiring more than zero rejects a host that starts with a dot, which would
            // otherwise yield an empty name. A host with no dot also fails.
            if (firstDotIndex > 0) {
                return hostname.substring(0, firstDotIndex);
            }

            // If no valid format is found
            throw new IllegalArgumentException("Invalid URL format");

        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to extract customer name from URL: " + url, e);
        }
    }
}
