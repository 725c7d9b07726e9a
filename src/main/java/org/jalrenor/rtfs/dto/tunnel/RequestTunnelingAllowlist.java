/*
 * Holds path prefixes allowed for request tunneling; the private constructor blocks instantiation.
 */
package org.jalrenor.rtfs.dto.tunnel;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class RequestTunnelingAllowlist {
    /**
     * List.of gives an unmodifiable list, so entries change only here.
     */
    public static final List<String> refPathAllowlist = List.of("cleanup/repos/");
}
