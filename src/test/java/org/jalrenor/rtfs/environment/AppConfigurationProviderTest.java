/*
 * Tests the configuration provider's reads of a mocked SysConfig, its data source setup and close,
 * and its process id and URL fallbacks. Most tests stub one key on the mock and check what the
 * matching getter returns; the data source test instead sets JVM system properties, builds a
 * provider with the no-argument constructor and swaps the static initializer for a spy around a
 * real AppDataSource. Mocks are opened before and released after each test, and the database
 * system properties are cleared afterwards so they don't leak into later tests.
 */
package org.jalrenor.rtfs.environment;

import com.jalrenor.sysconf.MissingKeyException;
import com.jalrenor.sysconf.SysConfig;

import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.apache.logging.log4j.util.Strings;
import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.BaseLifecycleTestConfiguration;
import org.jalrenor.rtfs.db.AppDataSource;
import org.jalrenor.rtfs.db.AppDbProperties;
import org.jalrenor.rtfs.db.FederatedDataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@ExtendWith(BaseLifecycleTestConfiguration.class)
class AppConfigurationProviderTest {
    @Mock
    SysConfig sysConfig;
    AutoCloseable mocks;

    @BeforeEach
    void initialize() {
        mocks = MockitoAnnotations.openMocks(this);
    }

    @AfterEach
    void cleanup() {
        try {
            mocks.close();
        } catch (Exception e) {
            // A failure to close is only printed, so it cannot fail the test.
            System.out.println(e.getMessage());
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void getIntOrDefault(boolean number) throws ArtifactoryFederationException {
        AppConfigurationProvider appConfigurationProvider = new AppConfigurationProvider(sysConfig);
        // "700" parses to 700; "value" is not a number, so the provider falls back to the default
        // 900.
        when(sysConfig.getOrFail("key")).thenReturn(number ? "700" : "value");
        int value = appConfigurationProvider.getIntOrDefault("key", 900);
        assertEquals(number ? 700 : 900, value);
    }

    @Test
    @SneakyThrows
    void getIntOrDefault_returnsDefaultValue_whenKeyIsMissing() {
        // The key lookup throws, and getIntOrDefault must turn that exception into the default
        // rather than pass it on.
        when(sysConfig.getOrFail("missing_key")).thenThrow(MissingKeyException.class);
        AppConfigurationProvider config = new AppConfigurationProvider(sysConfig);
        int actual = config.getIntOrDefault("missing_key", 1000);
        assertEquals(1000, actual);
    }

    @Test
    void testInitDataSource() throws ArtifactoryFederationException {
        // The system properties are set before the provider is built so it can read them.
        DbParams dbParams = generateDbParams();
        try {
            AppConfigurationProvider appConfigurationProvider = new AppConfigurationProvider();
            // Before initDataSource runs, no data source is held.
            assertNull(appConfigurationProvider.getDataSource());
            try (MockedStatic<DBConfigurationInitializer> dbInit = mockStatic(DBConfigurationInitializer.class)) {
                // The static initializer is replaced so it builds no connection pool; the answer
                // wraps a real AppDataSource around the properties the provider hands in, which
                // lets the assertions below see exactly which URL, user, password and driver were
                // passed through.
                dbInit.when(() -> DBConfigurationInitializer.initDataSource(any(AppDbProperties.class))).thenAnswer(invocationOnMock -> spy(new AppDataSource(invocationOnMock.getArgument(0, AppDbProperties.class))));
                appConfigurationProvider.initDataSource();
                AppDataSource dataSource = (AppDataSource) appConfigurationProvider.getDataSource();
                assertNotNull(dataSource);
                assertEquals(dbParams.jdbcUrl(), dataSource.getJdbcUrl());
                assertEquals(dbParams.userName(), dataSource.getUsername());
                assertEquals(dbParams.password(), dataSource.getPassword());
                assertEquals(dbParams.driver(), dataSource.getDriverClassName());
            }
        } finally {
            // Cleared in finally so a failed assertion still removes the JVM-wide properties.
            clear();
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void testDestroy(boolean isClosed) throws ArtifactoryFederationException {
        AppConfigurationProvider appConfigurationProvider = new AppConfigurationProvider();
        FederatedDataSource dataSource = mock(FederatedDataSource.class);
        when(dataSource.isClosed()).thenReturn(isClosed);
        appConfigurationProvider.setDataSource(dataSource);
        appConfigurationProvider.close();
        // close closes the data source only when it reports itself open: closed gives 0 calls,
        // open gives 1.
        verify(dataSource, times(isClosed ? 0 : 1)).close();
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void getDbType(boolean isNull) throws ArtifactoryFederationException {
        AppConfigurationProvider appConfigurationProvider = new AppConfigurationProvider(sysConfig);
        // The value from getOrFail is returned unchanged, null included.
        when(sysConfig.getOrFail("rtfs.database.type")).thenReturn(isNull ? null : "type");
        assertEquals(isNull ? null : "type", appConfigurationProvider.getDbType());
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void getDbDriver(boolean isNull) throws ArtifactoryFederationException {
        AppConfigurationProvider appConfigurationProvider = new AppConfigurationProvider(sysConfig);
        when(sysConfig.getOrFail("rtfs.database.driver")).thenReturn(isNull ? null : "driver");
        assertEquals(isNull ? null : "driver", appConfigurationProvider.getDbDriver());
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void getDbUrl(boolean isNull) throws ArtifactoryFederationException {
        AppConfigurationProvider appConfigurationProvider = new AppConfigurationProvider(sysConfig);
        when(sysConfig.getOrFail("rtfs.database.url")).thenReturn(isNull ? null : "url");
        assertEquals(isNull ? null : "url", appConfigurationProvider.getDbUrl());
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void getDbUser(boolean isNull) throws ArtifactoryFederationException {
        AppConfigurationProvider appConfigurationProvider = new AppConfigurationProvider(sysConfig);
        when(sysConfig.getOrFail("rtfs.database.username")).thenReturn(isNull ? null : "user");
        assertEquals(isNull ? null : "user", appConfigurationProvider.getDbUser());
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void getDbPass(boolean isNull) throws ArtifactoryFederationException {
        AppConfigurationProvider appConfigurationProvider = new AppConfigurationProvider(sysConfig);
        when(sysConfig.getOrFail("rtfs.database.password")).thenReturn(isNull ? null : "pass");
        assertEquals(isNull ? null : "pass", appConfigurationProvider.getDbPass());
    }

    @Test
    void testGetUnsupportedPid() throws ArtifactoryFederationException {
        AppConfigurationProvider appConfigurationProvider = new AppConfigurationProvider();
        try (MockedStatic<ProcessHandle> processHandle = Mockito.mockStatic(ProcessHandle.class)) {
            // When the current process handle is not available, getPid returns the text "Unknown
            // PID" instead of throwing.
            processHandle.when(ProcessHandle::current).thenThrow(new UnsupportedOperationException());
            assertEquals("Unknown PID", appConfigurationProvider.getPid());
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void testIsRegisterToRouter(boolean isNull) throws ArtifactoryFederationException {
        AppConfigurationProvider appConfigurationProvider = new AppConfigurationProvider(sysConfig);
        // The key is read with a default of true, and the flag from the configuration is passed on
        // unchanged.
        when(sysConfig.getBoolean("rtfs.register.to.router", true)).thenReturn(!isNull);
        assertEquals(!isNull, appConfigurationProvider.isRegisterToRouter());
    }

    @ParameterizedTest
    @MethodSource("artifactoryUrls")
    void testGetArtifactoryUrl(String sharedUrl, String artifactoryUrl) throws ArtifactoryFederationException {
        AppConfigurationProvider appConfigurationProvider = new AppConfigurationProvider(sysConfig);
        // The answer returns sharedUrl when it is not blank, otherwise the default the provider
        // passes as the second argument, so the null case exercises the provider's own fallback.
        when(sysConfig.get(eq("shared.jfrogUrl"), anyString())).thenAnswer(invocationOnMock -> Strings.isNotBlank(sharedUrl) ? sharedUrl : invocationOnMock.getArgument(1));
        assertEquals(artifactoryUrl, appConfigurationProvider.getArtifactoryUrl());
    }

    @Test
    void testDestroy() throws ArtifactoryFederationException {
        // Closing before any data source is set must not fail.
        AppConfigurationProvider appConfigurationProvider = new AppConfigurationProvider();
        appConfigurationProvider.close();
        FederatedDataSource federatedDataSource = mock(FederatedDataSource.class);
        when(federatedDataSource.isClosed()).thenReturn(true);
        appConfigurationProvider.setDataSource(federatedDataSource);
        appConfigurationProvider.close();
        verify(federatedDataSource, times(0)).close();
        // Restubbing to open makes the next close call close exactly once, the total the final
        // verify checks.
        when(federatedDataSource.isClosed()).thenReturn(false);
        appConfigurationProvider.close();
        verify(federatedDataSource).close();
    }

    /**
     * Each case pairs a configured shared URL with the expected result: a trailing slash is
     * dropped before "/artifactory" is appended, and null gives the local default on port 8082.
     */
    public static Stream<Arguments> artifactoryUrls() {
        return Stream.of(
                Arguments.of("http://rt-host", "http://rt-host/artifactory"),
                Arguments.of("http://rt-host/", "http://rt-host/artifactory"),
                Arguments.of(null, "http://localhost:8082/artifactory")
        );
    }

    private static void clear() {
        System.clearProperty("jf.rtfs.database.driver");
        System.clearProperty("jf.rtfs.database.username");
        System.clearProperty("jf.rtfs.database.url");
        System.clearProperty("jf.rtfs.database.password");
    }

    /**
     * Writes the four database settings as system properties and returns the same values to
     * compare with what the data source reports.
     */
    private DbParams generateDbParams() {
        String driver = "org.postgresql.Driver";
        System.setProperty("jf.rtfs.database.driver", driver);
        String userName = "rtfs";
        System.setProperty("jf.rtfs.database.username", userName);
        String jdbcUrl = "jdbc:postgresql://localhost:5432/rtfs";
        System.setProperty("jf.rtfs.database.url", jdbcUrl);
        String password = "random";
        System.setProperty("jf.rtfs.database.password", password);
        return new DbParams(driver, userName, jdbcUrl, password);
    }

    /**
     * Holds the expected driver, user, URL and password of one run.
     */
    private record DbParams(String driver, String userName, String jdbcUrl, String password) {
    }

}
