/*
 * Replaces the workers' collaborators with Mockito mocks in the Spring test context. Worker beans
 * can then be built, and tests can autowire these mocks to stub or verify them.
 */
package org.jalrenor.rtfs.workers;

import org.jalrenor.rtfs.StreamService;
import org.jalrenor.rtfs.common.rtfs.db.dao.StreamProcessingStateDao;
import org.jalrenor.rtfs.common.rtfs.state.StateInitiatorService;
import org.jalrenor.rtfs.logic.members.MemberManagementService;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.mock.mockito.MockBean;

@TestConfiguration
public class MockDependencyBeanConfig {
    @MockBean
    StreamProcessingStateDao streamProcessingStateDao;

    @MockBean
    StateInitiatorService stateInitiatorService;

    @MockBean
    StreamService streamService;

    @MockBean
    MemberManagementService memberManagementService;

    @MockBean
    EventProcessor eventProcessor;
}
