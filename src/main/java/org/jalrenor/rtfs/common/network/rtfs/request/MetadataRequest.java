package org.jalrenor.rtfs.common.network.rtfs.request;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Asks the platform at remoteUrl for the metadata of the given package types.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class MetadataRequest {
    private Collection<String> types;
    private String remoteUrl;
}
