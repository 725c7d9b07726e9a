/*
 * Reads the platform URLs from the remote JPD management service and pings each one through the
 * HTTP bridge, so both collaborators must be supplied when the service is built.
 */
package org.jalrenor.rtfs.logic.service.heartbeat;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.jpd.RemoteJpdManagementService;
import org.jalrenor.rtfs.common.network.rtfs.RtfsHttpBridge;
import org.jalrenor.rtfs.common.rtfs.response.FederatedResponse;
import org.jalrenor.rtfs.common.schedule.jobs.service.HeartbeatService;

import static java.net.HttpURLConnection.HTTP_OK;

/**
 * Lombok generates a constructor that takes both final fields in declaration order.
 */
@Slf4j
@RequiredArgsConstructor
public class HeartbeatServiceImpl implements HeartbeatService {
    private final RemoteJpdManagementService remoteJpdManagementService;
    private final RtfsHttpBridge rtfsHttpBridge;

    /**
     * Pings the service of every member platform known here, one after the other; a ping that is
     * not answered 200 is logged.
     */
    @Override
    public void heartbeat() {
        for (String url : remoteJpdManagementService.getAllUrls()) {
            FederatedResponse response = rtfsHttpBridge.sendPingRequest(url);
            // A non-200 reply is only logged, and the loop goes on to the next URL, so one failing
            // platform does not stop the others from being pinged.
            if (response.statusCode() != HTTP_OK) {
                log.warn("Heartbeat to {} failed: {} {}", url, response.statusCode(), response.entity());
            }
        }
    }
}
