/*
 * Handles a URL-change request from another member. It rewrites the stored host config whose URL
 * equals the old base URL, then passes the same request to the Artifactory bridge and logs the
 * text it returns, tagged with the fixed tenant literal.
 */
package org.jalrenor.rtfs.logic.jpd;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.exception.ChangeFederatedUrlException;
import org.jalrenor.rtfs.common.jpd.RemoteJpdManagementService;
import org.jalrenor.rtfs.common.network.artifactory.ArtifactoryBridge;
import org.jalrenor.rtfs.common.network.rtfs.request.ChangeUrlRequest;
import org.jalrenor.rtfs.common.network.rtfs.responder.ChangeFederatedUrlResponderService;

@AllArgsConstructor
@Slf4j
public class ChangeFederatedUrlResponderServiceImpl implements ChangeFederatedUrlResponderService {
	private final RemoteJpdManagementService remoteJpdManagementService;
	private final ArtifactoryBridge artifactoryBridge;

	public void updateUrl(ChangeUrlRequest request) throws ChangeFederatedUrlException {
		// Does nothing when no stored config has the old URL.
		remoteJpdManagementService.setPlatformUrl(request.getOldBaseUrl(), request.getNewBaseUrl());
		log.info(artifactoryBridge.updateMemberUrl(request) + " Tenant {}", "rtfs_no_tenant");
	}
}
