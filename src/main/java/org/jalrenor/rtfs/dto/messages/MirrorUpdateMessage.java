package org.jalrenor.rtfs.dto.messages;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A federated repo's configuration for a member, sent to the member's repository manager.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@ToString(callSuper = true)
public class MirrorUpdateMessage extends MirrorMessage<String> {
    private String config;
    private Long version;
    private boolean enabled;
}
