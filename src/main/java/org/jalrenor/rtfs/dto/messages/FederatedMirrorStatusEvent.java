package org.jalrenor.rtfs.dto.messages;

import lombok.Data;

/**
 * A federated repo's configuration and layout, as its repository manager reads them.
 */
@Data
public class FederatedMirrorStatusEvent {
    private String config;
    private String layout;
}
