/*
 * Immutable result for one event of a batch, pairing its routing fields and event string with a
 * status. It can be created with the generated Lombok builder.
 */
package org.jalrenor.rtfs.dto.messages;

import lombok.Builder;

import org.jalrenor.rtfs.dto.member.MirrorMode;

@Builder
public record ProcessedBatchEvent(String localUrl, String remoteUrl, String localKey, String remoteKey, MirrorMode mode, String event, String artifactoryVersion, Long eventId, MirrorResponseStatus status) {
}
