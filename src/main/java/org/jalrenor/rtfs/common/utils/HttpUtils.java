package org.jalrenor.rtfs.common.utils;

import java.net.URI;
import java.net.URISyntaxException;

import lombok.experimental.UtilityClass;

@UtilityClass
public class HttpUtils {

    /**
     * The platform URL of any URL on it: scheme, host and port, without path, e.g.
     * "https://h:8082/artifactory/rtfs" gives "https://h:8082".
     *
     * @throws URISyntaxException when the URL is malformed or has no scheme or host
     */
    public static String getPlatformUrl(String url) throws URISyntaxException {
        URI uri = new URI(url.trim());
        if (uri.getScheme() == null || uri.getHost() == null) {
            throw new URISyntaxException(url, "Not an absolute URL");
        }
        return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
    }
}
