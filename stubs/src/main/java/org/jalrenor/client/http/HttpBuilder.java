/*
 * Stand-in for the maker's HTTP client library: a fluent builder that hands on to Apache
 * HttpClient 4.
 */
package org.jalrenor.client.http;

import java.util.concurrent.TimeUnit;

import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

public class HttpBuilder {

    private final HttpClientBuilder builder = HttpClients.custom().useSystemProperties();
    private int socketTimeoutMs = -1;

    public HttpBuilder maxConnectionsPerRoute(int max) {
        builder.setMaxConnPerRoute(max);
        return this;
    }

    public HttpBuilder maxTotalConnections(int max) {
        builder.setMaxConnTotal(max);
        return this;
    }

    public HttpBuilder redirectStrategy(RedirectStrategy redirectStrategy) {
        builder.setRedirectStrategy(redirectStrategy);
        return this;
    }

    public HttpBuilder socketTimeout(int millis) {
        socketTimeoutMs = millis;
        return this;
    }

    public HttpBuilder connectionPoolTTL(int seconds) {
        builder.setConnectionTimeToLive(seconds, TimeUnit.SECONDS);
        return this;
    }

    public HttpBuilder retry(int count) {
        builder.setRetryHandler(new DefaultHttpRequestRetryHandler(count, false));
        return this;
    }

    public CloseableHttpClient build() {
        return builder.setDefaultRequestConfig(RequestConfig.custom().setSocketTimeout(socketTimeoutMs).build()).build();
    }
}
