/*
 * Declares shifting and deleting of temporary events, returning a set of repo-tenant ids and
 * reporting new events to a listener.
 */
package org.jalrenor.rtfs.common.rtfs.db.dao;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Set;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;

public interface ShiftEventsDao {
    Set<RepoTenantId> shiftAndDeleteTmpEvents(NewEventListener newEventListener) throws SQLException, ArtifactoryFederationException;

    /**
     * Has a single method, so a lambda can serve as the listener.
     */
    @FunctionalInterface
    interface NewEventListener {
        void onNewEvents(Collection<RepoTenantId> repoTenantIds) throws SQLException, ArtifactoryFederationException;
    }
}
