package org.jalrenor.rtfs.common.rtfs.state;

import java.util.Map;

import org.jalrenor.rtfs.common.exception.MemberStateException;

/**
 * This platform's state in the repos it shares with the platform at sourceUrl, for that platform's
 * state list.
 */
public interface StateResponderService {
    Map<String, Map<String, MemberInfo>> getFederationsStatesFromSelfPerspective(String tenantId, String sourceUrl)
            throws MemberStateException;
}
