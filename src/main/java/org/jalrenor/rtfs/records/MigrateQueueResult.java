/*
 * Pairs a member with whether its queue migration succeeded and a message.
 */
package org.jalrenor.rtfs.records;

public record MigrateQueueResult (
        MirrorMemberInfoWithRepo memberInfoWithRepo,
        boolean isSuccess,
        String resultMessage
) {}
