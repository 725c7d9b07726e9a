/*
 * Checks that the data source getter hands back the object held in its "properties" field, using a
 * Mockito mock so no real data source is built.
 */
package org.jalrenor.rtfs.db;

import org.jalrenor.rtfs.common.BaseLifecycleTestConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

@ExtendWith(BaseLifecycleTestConfiguration.class)
class AppDataSourceTest {
    @Test
    void getProperties() {
        AppDataSource appDataSource = mock(AppDataSource.class);
        AppDbProperties properties = mock(AppDbProperties.class);
        // The mock skips the constructor, so the field is filled by reflection; only the getter
        // stubbed below runs real code.
        ReflectionTestUtils.setField(appDataSource, "properties", properties);
        when(appDataSource.getProperties()).thenCallRealMethod();
        assertEquals(appDataSource.getProperties(), properties);
    }
}
