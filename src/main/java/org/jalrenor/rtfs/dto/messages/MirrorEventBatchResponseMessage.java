/*
 * Reply to an event batch, carrying the per-event responses.
 */
package org.jalrenor.rtfs.dto.messages;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class MirrorEventBatchResponseMessage extends MirrorMessage<MirrorEventResponseMessage> {

    /**
     * Serialized under the JSON name responses. It is separate from the inherited single-valued
     * internal field.
     */
    @JsonProperty("responses")
    private Collection<MirrorEventResponseMessage> eventResponseMessages;

}
