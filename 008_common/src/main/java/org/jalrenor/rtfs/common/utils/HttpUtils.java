package org.jalrenor.rtfs.common.utils;

import java.net.URI;

import lombok.experimental.UtilityClass;

@UtilityClass
public class HttpUtils {

    /**
     * The platform URL of any URL on it: scheme, host and port, without path, e.g.
     * "https://h:8082/artifactory/rtfs" gives "https://h:8082".
     *
     * @throws IllegalArgumentException when the URL has no scheme or host
     */
    public static String getPlatformUrl(String url) {
        URI uri = URI.create(url.trim());
        if (uri.getScheme() == null || uri.getHost() == null) {
            throw new IllegalArgumentException("Not an absolute URL: " + url);
        }
        return uri.getScheme() + "://" + uri.getRawAuthority();
    }
}
