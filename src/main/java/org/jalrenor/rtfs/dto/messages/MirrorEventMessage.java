/*
 * Mirror message whose payload is a single event string.
 */
package org.jalrenor.rtfs.dto.messages;

public class MirrorEventMessage extends MirrorMessage<String> {
}
