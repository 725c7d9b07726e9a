package org.jalrenor.rtfs.dto.messages;

import lombok.Getter;
import lombok.Setter;

/**
 * The repository manager's answer to one event of a batch. Extends the raw type, as
 * MirrorUpdateResponseMessage does.
 */
@Getter
@Setter
public class MirrorEventResponseMessage extends MirrorMessage {
    private MirrorResponseStatus status;
}
