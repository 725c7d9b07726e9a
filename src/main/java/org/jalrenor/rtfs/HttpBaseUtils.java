/*
 * Static helpers that stamp an HttpClient request with a fixed User-Agent and a Bearer
 * Authorization header built from the given token.
 */
package org.jalrenor.rtfs;

import org.apache.http.client.methods.HttpRequestBase;

public class HttpBaseUtils {
    private HttpBaseUtils() {
    }

    protected static void setUserAgent(HttpRequestBase httpRequestBase) {
        httpRequestBase.setHeader("User-Agent", "rtfs_migration_tool");
    }

    /**
     * setHeader overwrites an existing Authorization header, so a resent request carries the newer
     * token.
     */
    protected static void setAuthHeader(HttpRequestBase httpRequestBase, String accessToken) {
        httpRequestBase.setHeader("Authorization", getBearerAuthenticationHeader(accessToken));
    }

    private static String getBearerAuthenticationHeader(String accessToken) {
        return "Bearer %s".formatted(accessToken);
    }
}
