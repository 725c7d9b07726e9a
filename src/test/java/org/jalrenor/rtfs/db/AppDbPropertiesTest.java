/*
 * Builds real database properties from a system configuration rooted at an absolute "dir" path and
 * a mocked file system layout, then checks that the default idle connection limit comes out as 10.
 */
package org.jalrenor.rtfs.db;

import com.jalrenor.sysconf.SysConfig;

import java.io.File;

import org.jalrenor.rtfs.common.BaseLifecycleTestConfiguration;
import org.jalrenor.rtfs.environment.AppFileSystemLayout;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

@ExtendWith(BaseLifecycleTestConfiguration.class)
class AppDbPropertiesTest {
    @Test
    void getDefaultMaxIdleConnections() {
        // The database driver, user, URL and password go in as JVM-wide system properties before
        // SysConfig is built, so the properties object finds a database configured.
        System.setProperty("jf.rtfs.database.driver", "org.postgresql.Driver");
        System.setProperty("jf.rtfs.database.username", "rtfs");
        System.setProperty("jf.rtfs.database.url", "jdbc:postgresql://localhost:5432/rtfs");
        System.setProperty("jf.rtfs.database.password", "random");
        SysConfig config = new SysConfig.Builder()
                .withHome(new File("dir").getAbsolutePath())
                .build();
        // Only the data and log directories are stubbed; any other layout getter returns the
        // Mockito default.
        AppFileSystemLayout layout = mock(AppFileSystemLayout.class);
        when(layout.getDataDir()).thenReturn(new File("dir/data").toPath());
        when(layout.getLogDir()).thenReturn(new File("dir/log").toPath());
        AppDbProperties properties = new AppDbProperties(config, layout);
        assertEquals(10, properties.getDefaultMaxIdleConnections());
    }

}
