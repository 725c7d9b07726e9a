/*
 * Callbacks for comparing a local and a remote file list: onBoth, onLocal and onRemote each handle
 * one match state and return a count the caller collects, and visitLast flushes pending work.
 */
package org.jalrenor.rtfs.sync.visitor;

import org.jalrenor.rtfs.common.exception.SyncNetworkException;
import org.jalrenor.rtfs.common.sync.StatusCollectorImpl;
import org.jalrenor.rtfs.dto.member.MemberConnectionInfo;
import org.jalrenor.rtfs.sync.streamer.StreamElement;

/**
 * A double stream visitor to handle correctly between remote and local visitor events
 */
public interface DoubleStreamVisitor {

    int onBoth(StreamElement local, StreamElement remote) throws SyncNetworkException;

    int onLocal(StreamElement local) throws SyncNetworkException;

    int onRemote(StreamElement remoteStreamElement);

    void visitLast(StatusCollectorImpl statusCollector) throws SyncNetworkException;

    /**
     * Implementations that send or filter events need this set before the callbacks run.
     */
    void setMemberConnectionInfo(MemberConnectionInfo memberConnectionInfo);
}
