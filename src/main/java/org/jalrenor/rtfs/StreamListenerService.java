package org.jalrenor.rtfs;

import java.sql.SQLException;
import java.util.Collection;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;

/**
 * Called when repos are activated.
 */
public interface StreamListenerService {

  /**
   * Called when repos are activated.
   * @param repoIds - collection of repo ids that were activated
   */
  void onReposActivated(Collection<RepoTenantId> repoIds) throws SQLException, ArtifactoryFederationException;
}
