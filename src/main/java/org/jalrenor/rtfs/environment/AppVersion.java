/*
 * Holds the service version and revision read from the system-build.properties classpath resource.
 */
package org.jalrenor.rtfs.environment;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;

/**
 * Current version of the application.
 *
 */
record AppVersion(String version, String revision) {

    private static final String BUILD_PROPERTIES = "/system-build.properties";
    private static final String APP_VERSION_PROP = "rtfs.service.version";
    private static final String APP_REVISION_PROP = "rtfs.service.revision";

    public static AppVersion initVersion() throws ArtifactoryFederationException {
        Properties properties = new Properties();
        // try-with-resources closes the stream; an IOException from reading or closing is rethrown
        // as ArtifactoryFederationException with an internal and a user-facing message.
        try (InputStream inputStream = AppVersion.class.getResourceAsStream(BUILD_PROPERTIES)) {
            properties.load(inputStream);
        } catch (IOException e) {
            String internalMessage = MessageFormat.format("Error occurred wile reading {0} file.", BUILD_PROPERTIES);
            throw new ArtifactoryFederationException(internalMessage, "Error occurred while initializing service", e);
        }

        // A missing key leaves the matching field null rather than failing.
        String version = properties.getProperty(APP_VERSION_PROP);
        String revision = properties.getProperty(APP_REVISION_PROP);

        return new AppVersion(version, revision);
    }
}
