/*
 * Checks that the DaoConfigBeans factory methods pass their inputs through, calling each method
 * directly on a new instance with Mockito mocks rather than through a Spring context. The helper
 * test reads the data source back through a getter. The two DAO tests read the private jdbcHelper
 * field by reflection, so they depend on that field name.
 */
package org.jalrenor.rtfs;

import java.lang.reflect.Field;

import org.jalrenor.rtfs.common.BaseLifecycleTestConfiguration;
import org.jalrenor.rtfs.common.rtfs.db.FederatedJdbcHelper;
import org.jalrenor.rtfs.common.rtfs.db.dao.EventsTmpDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.MessageBlobsDao;
import org.jalrenor.rtfs.db.FederatedDataSource;
import org.jalrenor.rtfs.environment.AppConfigurationProvider;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

@ExtendWith(BaseLifecycleTestConfiguration.class)
class DaoConfigBeansTest {

    @Test
    void jdbcHelper() {
        AppConfigurationProvider appConfigurationProvider = mock(AppConfigurationProvider.class);
        FederatedDataSource federatedDataSource = mock(FederatedDataSource.class);
        // Stubbed before the factory call; without it the provider mock would return null and the
        // equality check below would fail.
        when(appConfigurationProvider.getDataSource()).thenReturn(federatedDataSource);
        DaoConfigBeans daoConfigBeans = new DaoConfigBeans();
        FederatedJdbcHelper federatedJdbcHelper = daoConfigBeans.jdbcHelper(appConfigurationProvider);
        Assertions.assertEquals(federatedDataSource, federatedJdbcHelper.getDataSource());
    }

    @Test
    void messageBlobsDao() throws NoSuchFieldException, IllegalAccessException {
        DaoConfigBeans daoConfigBeans = new DaoConfigBeans();
        FederatedJdbcHelper jdbcHelper = mock(FederatedJdbcHelper.class);
        MessageBlobsDao messageBlobsDao = daoConfigBeans.messageBlobsDao(jdbcHelper);
        // getDeclaredField looks only at the runtime class itself, so renaming the field or moving
        // it to a superclass makes this throw NoSuchFieldException.
        Field field = messageBlobsDao.getClass().getDeclaredField("jdbcHelper");
        field.setAccessible(true);
        Object jdbcHelperObject = field.get(messageBlobsDao);
        Assertions.assertTrue(jdbcHelperObject instanceof FederatedJdbcHelper);
        // A Mockito mock compares by identity, so this passes only if the DAO holds the very
        // instance passed in.
        Assertions.assertEquals(jdbcHelperObject, jdbcHelper);
    }


    @Test
    void eventsTmpDao() throws NoSuchFieldException, IllegalAccessException {
        DaoConfigBeans daoConfigBeans = new DaoConfigBeans();
        FederatedJdbcHelper jdbcHelper = mock(FederatedJdbcHelper.class);
        EventsTmpDao eventsTmpDao = daoConfigBeans.eventsTmpDao(jdbcHelper);
        Field field = eventsTmpDao.getClass().getDeclaredField("jdbcHelper");
        field.setAccessible(true);
        Object jdbcHelperObject = field.get(eventsTmpDao);
        Assertions.assertTrue(jdbcHelperObject instanceof FederatedJdbcHelper);
        Assertions.assertEquals(jdbcHelperObject, jdbcHelper);
    }
}
