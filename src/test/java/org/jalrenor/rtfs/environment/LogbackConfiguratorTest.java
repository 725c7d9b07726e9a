/*
 * Tests how LogbackConfigurator sets up logging. A successful call is expected to write a
 * logback.xml under the product home, which the reload test edits and then waits for Logback to
 * pick up. The two failure tests expect IllegalStateException, once for a bad resource path and
 * once for a read error forced through a static mock of IOUtils. Each test ends by deleting that
 * file, so no test sees a config left behind by another.
 */
package org.jalrenor.rtfs.environment;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jalrenor.rtfs.common.BaseLifecycleTestConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.slf4j.LoggerFactory;
import org.testcontainers.shaded.org.awaitility.Awaitility;

import static org.apache.commons.io.FileUtils.readFileToString;
import static org.apache.commons.io.FileUtils.writeStringToFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;

@ExtendWith(BaseLifecycleTestConfiguration.class)
class LogbackConfiguratorTest {

    /**
     * If the jf.product.home property is unset, string concatenation yields a path starting with
     * "null", and the tests write there.
     */
    private final String logbackConfigPath = System.getProperty("jf.product.home") + "/var/etc/rtfs/logback.xml";

    @AfterEach
    void tearDown() {
        FileUtils.deleteQuietly(new File(logbackConfigPath));
    }

    @Test
    void testConfigReload() throws IOException {
        // Must run first, because appendLoggerToLogbackConfig reads the file this call is expected
        // to have written at logbackConfigPath.
        LogbackConfigurator.configureLogback("application", "/logback.xml");
        // Update the existing logback config
        appendLoggerToLogbackConfig();
        // Check that the config is reloaded: the watchdog looks every 10 s, and the reload
        // defines the added logger.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // untilAsserted reruns the block until both assertions pass and fails after 30 s; exists
        // returns null until the reloaded config defines the logger.
        Awaitility.await().atMost(Duration.ofSeconds(30)).untilAsserted(() -> {
            Logger logger = context.exists("org.example.TestLogger");
            assertNotNull(logger);
            assertEquals(Level.INFO, logger.getLevel());
        });
    }

    @Test
    void testFailOnInvalidPath() {
        assertThrows(
                IllegalStateException.class,
                () -> LogbackConfigurator.configureLogback("", "invalidPath")
        );
    }

    @Test
    void testFailWriteToFile() {
        try (MockedStatic<IOUtils> ioUtils = Mockito.mockStatic(IOUtils.class)) {
            // Every toByteArray call on an InputStream now throws, and the test expects
            // configureLogback to surface that as IllegalStateException; the static mock is active
            // only inside this try block.
            ioUtils.when(() -> IOUtils.toByteArray(any(InputStream.class))).thenThrow(IOException.class);
            assertThrows(
                    IllegalStateException.class,
                    () -> LogbackConfigurator.configureLogback("application", "/logback.xml")
            );
        }
    }

    private void appendLoggerToLogbackConfig() throws IOException {
        File file = new File(logbackConfigPath);
        String contents = readFileToString(file, StandardCharsets.UTF_8.name());

        // Define the logger block to add
        String newLogger = "<logger name=\"org.example.TestLogger\" level=\"INFO\"/>";

        // Insert the new logger before the end of the configuration tag
        Pattern configEndPattern = Pattern.compile("</configuration>");
        Matcher matcher = configEndPattern.matcher(contents);
        // replaceAll puts the logger before every closing tag; if the file has none, nothing
        // changes and the reload test times out.
        contents = matcher.replaceAll(String.format("%s\n</configuration>", newLogger));

        writeStringToFile(file, contents, StandardCharsets.UTF_8);
    }
}
