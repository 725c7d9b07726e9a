/*
 * Tests the database initializer's two entry points with Mockito: schema setup, with DbUtils and
 * DbStatementUtils replaced by static mocks over a mocked connection, and data source creation
 * from mocked properties. The schema script runs only when the "configs" table is missing, and its
 * text is captured from the stream the initializer passes on. A data source built from stubbed
 * properties reports the configured driver, while a bare properties mock makes the initializer
 * refuse with an ArtifactoryFederationException carrying three messages.
 */
package org.jalrenor.rtfs.environment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.BaseLifecycleTestConfiguration;
import org.jalrenor.rtfs.db.AppDataSource;
import org.jalrenor.rtfs.db.AppDbProperties;
import org.jalrenor.rtfs.db.FederatedDataSource;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.util.DbStatementUtils;
import org.jalrenor.storage.util.DbUtils;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.MockedStatic;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@ExtendWith(BaseLifecycleTestConfiguration.class)
class DBConfigurationInitializerTest {
    @Test
    void testInitSchemaWithExistingSchema() throws SQLException, ArtifactoryFederationException {
        FederatedDataSource federatedDataSource = mock(FederatedDataSource.class);
        Connection connection = mock(Connection.class);
        DatabaseMetaData meta = mock(DatabaseMetaData.class);
        when(connection.getMetaData()).thenReturn(meta);
        when(federatedDataSource.getConnection()).thenReturn(connection);
        // The static mocks live only inside this try block; unstubbed static methods return
        // defaults.
        try (
                MockedStatic<DbUtils> dbUtils = mockStatic(DbUtils.class);
                MockedStatic<DbStatementUtils> dbStatementUtils = mockStatic(DbStatementUtils.class);
        ) {
            // A present "configs" table means the schema already exists, so neither the SQL script
            // nor any statement should run.
            dbUtils.when(() -> DbUtils.tableExists(meta, DbType.POSTGRESQL, "configs")).thenReturn(true);
            DBConfigurationInitializer.initSchemasIfNeeded(federatedDataSource, DbType.POSTGRESQL);
            dbStatementUtils.verify(() -> DbStatementUtils.executeSqlStream(eq(connection), any(InputStream.class)), times(0));
            verify(connection, times(0)).createStatement();
        }
    }

    @Test
    void testInitSchemaWithMissingSchema() throws SQLException, ArtifactoryFederationException {
        FederatedDataSource federatedDataSource = mock(FederatedDataSource.class);
        Connection connection = mock(Connection.class);
        DatabaseMetaData meta = mock(DatabaseMetaData.class);
        // Any statement prepared on the connection is a mock, so the initializer's work on it gets
        // no nulls.
        when(connection.prepareStatement(any())).thenReturn(mock(PreparedStatement.class));
        when(connection.getMetaData()).thenReturn(meta);
        when(federatedDataSource.getConnection()).thenReturn(connection);
        String sqlScript = "CREATE SEQUENCE IF NOT EXISTS next_id;\n";
        // The lambda below can't assign a local, so the captured script text goes through this
        // holder.
        AtomicReference<String> result = new AtomicReference<>();
        try (
                MockedStatic<DbUtils> dbUtils = mockStatic(DbUtils.class);
                MockedStatic<DbStatementUtils> dbStatementUtils = mockStatic(DbStatementUtils.class);
        ) {
            dbUtils.when(() -> DbUtils.tableExists(meta, DbType.POSTGRESQL, "configs")).thenReturn(false);
            // The answer checks the connection and reads the script stream as UTF-8 into result
            // instead of executing it.
            dbStatementUtils.when(() -> DbStatementUtils.executeSqlStream(eq(connection), any(InputStream.class))).thenAnswer(invocationOnMock -> {
                Assertions.assertEquals(connection, invocationOnMock.getArgument(0, Connection.class));
                InputStream argument = invocationOnMock.getArgument(1, InputStream.class);
                result.set(IOUtils.toString(argument, StandardCharsets.UTF_8));
                return null;
            });
            DBConfigurationInitializer.initSchemasIfNeeded(federatedDataSource, DbType.POSTGRESQL);
            // Only the start of the script is compared, so the check holds as long as the script
            // begins by creating the next_id sequence.
            Assertions.assertTrue(result.get().startsWith(sqlScript));
        }
    }

    @Test
    void initDataSource() throws ArtifactoryFederationException {
        AppDbProperties dbProperties = mock(AppDbProperties.class);
        String driverName = "org.postgresql.Driver";
        when(dbProperties.getDriverClass()).thenReturn(driverName);
        when(dbProperties.getMaxActiveConnections()).thenReturn(2);
        // 4 * 1000 gives 4000 for validationQueryTimeout, matching the connectivity check timeout
        // string.
        when(dbProperties.getIntProperty(eq("validationQueryTimeout"), anyInt())).thenReturn(4 * 1000);
        when(dbProperties.getProperty(eq("connectivityCheckTimeoutMs"), anyString())).thenReturn("4000");
        AppDataSource federatedDataSource = DBConfigurationInitializer.initDataSource(dbProperties);
        Assertions.assertEquals(driverName, federatedDataSource.getDriverClassName());
    }

    @Test
    void initDataSourceThrowsFederationException() {
        AppDbProperties dbProperties = mock(AppDbProperties.class);
        // An unstubbed mock reports null for string settings and zero for numbers, and with that
        // the initializer throws instead of building a data source.
        ArtifactoryFederationException artifactoryFederationException = Assertions.assertThrows(ArtifactoryFederationException.class, () -> DBConfigurationInitializer.initDataSource(dbProperties));
        // The message and the public message are identical; the internal message carries the
        // longer explanation.
        Assertions.assertEquals("No database configured in system yaml", artifactoryFederationException.getMessage());
        Assertions.assertEquals("No database configured in system yaml", artifactoryFederationException.getPublicMessage());
        Assertions.assertEquals("For RTFS to start you must configure a database other than derby in the system.yaml", artifactoryFederationException.getInternalMessage());
    }
}
