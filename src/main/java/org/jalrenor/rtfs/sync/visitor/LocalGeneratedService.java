/*
 * Takes a repository key and candidate paths and returns the paths that pass a local-generated
 * filter for that repository.
 */
package org.jalrenor.rtfs.sync.visitor;

import java.util.List;

import org.jalrenor.rtfs.common.exception.SyncNetworkException;

public interface LocalGeneratedService {

    List<String> filterLocalGenerated(String repoKey, List<String> paths) throws SyncNetworkException;

}
