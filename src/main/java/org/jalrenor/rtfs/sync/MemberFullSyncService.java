/*
 * Contract for per-member full sync. A visitor is registered per member. A sync run, marked @Async
 * for the fullSyncThreadPoolExecutor bean, compares the local file list with that member's list
 * and then runs a callback.
 */
package org.jalrenor.rtfs.sync;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.jalrenor.rtfs.common.rtfs.members.Member;
import org.jalrenor.rtfs.common.sync.FullSyncInfo;
import org.jalrenor.rtfs.sync.visitor.DoubleStreamVisitor;
import org.springframework.scheduling.annotation.Async;

public interface MemberFullSyncService {

    @Async("fullSyncThreadPoolExecutor")
    void runAsyncFullSyncOnSingleMember(
            Path fullSyncDir, FullSyncInfo fullSyncInfo, CompletableFuture<FullSyncLocalResult<FullSyncFileRecord>> localFuture,
            File localSource, DoubleStreamVisitor doubleStreamVisitor, Runnable callback);

    void addBidirectionalStreamVisitor(Member member, DoubleStreamVisitor biDirectionalStreamVisitor);
}
