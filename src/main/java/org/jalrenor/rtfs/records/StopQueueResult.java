/*
 * Pairs a member with whether stopping its queue succeeded.
 */
package org.jalrenor.rtfs.records;

public record StopQueueResult (
        MirrorMemberInfoWithRepo mirrorMemberInfoWithRepo,
        boolean isSuccess
) {}
