package org.jalrenor.rtfs.logic.service.heartbeat;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.schedule.jobs.service.HeartbeatService;

@Slf4j
@NoArgsConstructor
public class HeartbeatServiceImpl implements HeartbeatService {

    /**
     * Has no body, so every heartbeat call does nothing.
     */
    @Override
    public void heartbeat() {
    }
}
