/*
 * Carries a repo key and a remote URL; Lombok generates accessors, equals, hashCode, both
 * constructors and a builder.
 */
package org.jalrenor.rtfs.common.network.rtfs.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class FileListRequest {
    String repoKey;
    String remoteUrl;
}
