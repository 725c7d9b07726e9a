/*
 * Holds a shared service path and header name; the private constructor prevents instantiation.
 */
package org.jalrenor.rtfs.dto;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class NetworkConstant {

    public static final String ENDPOINT = "/service/rtfs";
    public static final String LOCAL_HEADER_NAME = "RTFS-LOCAL";
}
