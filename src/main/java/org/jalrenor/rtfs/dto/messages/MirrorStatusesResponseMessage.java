/*
 * Reply counterpart to MirrorStatusesMessage, carrying a list of per-status responses.
 */
package org.jalrenor.rtfs.dto.messages;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@ToString
public class MirrorStatusesResponseMessage extends AbstractMirrorStatusesMessage {
    /**
     * Starts as an empty list rather than null. Equality covers this list plus the inherited
     * fields.
     */
    private List<MirrorStatusResponseMessage> statuses = new ArrayList<>();
}
