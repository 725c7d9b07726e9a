/*
 * Propagates a change of the platform's base URL across the federation. It first evicts the local
 * host-cache entry, then submits one task per known remote URL to the injected executor. Each task
 * sends the old and new base URL to one member and only logs the outcome, so a failure on one
 * member does not stop the others and the caller gets no result.
 */
package org.jalrenor.rtfs.logic.jpd;

import java.util.concurrent.Executor;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.exception.ChangeFederatedUrlException;
import org.jalrenor.rtfs.common.jpd.ChangeFederatedUrlInitiatorService;
import org.jalrenor.rtfs.common.jpd.LocalJpdService;
import org.jalrenor.rtfs.common.jpd.RemoteJpdManagementService;
import org.jalrenor.rtfs.common.network.rtfs.RtfsHttpBridge;
import org.jalrenor.rtfs.common.network.rtfs.request.ChangeUrlRequest;

@AllArgsConstructor
@Slf4j
public class ChangeFederatedUrlInitiatorServiceImpl implements ChangeFederatedUrlInitiatorService {
	private final RemoteJpdManagementService remoteJpdManagementService;
	private final RtfsHttpBridge rtfsHttpBridge;
	private final LocalJpdService localHostCache;
	private final Executor changeUrlThreadPoolExecutor;

	public void changeFederatedUrl(String oldUrl, String newUrl) {
		// Invalidate the local host cache.
		localHostCache.evictJpd("rtfs_no_tenant");

		log.info("Changing url: {}", oldUrl);
		// Returns once the tasks are submitted, not once they finish.
		remoteJpdManagementService.getAllUrls().forEach(remoteJpd -> changeUrlThreadPoolExecutor.execute(() -> updateUrlAsync(oldUrl, newUrl, remoteJpd)));
	}

	private void updateUrlAsync(String oldUrl, String newUrl, String remoteJpd) {
		try {
			String response = rtfsHttpBridge.sendChangeUrlRequest(remoteJpd, ChangeUrlRequest.builder()
					.oldBaseUrl(oldUrl)
					.newBaseUrl(newUrl)
					.build());
			log.info("Successfully changed local jpd url on member: {}, {}", remoteJpd, response);
		} catch (ChangeFederatedUrlException e) {
			// The stack trace is logged only at debug level; the error level gets just the public
			// message.
			log.debug("Failed to change local jpd url on member: {}", remoteJpd, e);
			log.error("Failed to change local jpd url on member: {}, {}", remoteJpd, e.getPublicMessage());
		}
	}
}
