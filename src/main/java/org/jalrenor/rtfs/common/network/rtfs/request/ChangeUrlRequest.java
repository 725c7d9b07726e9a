package org.jalrenor.rtfs.common.network.rtfs.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A platform's base URL changed from oldBaseUrl to newBaseUrl.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ChangeUrlRequest {
    private String oldBaseUrl;
    private String newBaseUrl;
}
