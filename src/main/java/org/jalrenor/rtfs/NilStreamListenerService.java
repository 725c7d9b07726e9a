/*
 * Listener that ignores every repo activation; StreamConfigBeans installs it when no other
 * listener bean is defined.
 */
package org.jalrenor.rtfs;

import java.util.Collection;

import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;

public class NilStreamListenerService implements StreamListenerService {
  @Override
  public void onReposActivated(Collection<RepoTenantId> repoIds) {
    // do nothing
  }
}
