package org.jalrenor.rtfs.common;

import org.jalrenor.rtfs.common.utils.JVMUniqueHomeDir;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Configures system properties specific to lifecycle tests.
 */
public class BaseLifecycleTestConfiguration implements BeforeAllCallback, AfterAllCallback, BeforeEachCallback, AfterEachCallback {

    /**
     * Runs once per test class before any test, so both properties are in place before
     * MockitoExtension builds the spy in its per-test setup.
     */
    @Override
    public void beforeAll(ExtensionContext context) {
        // Use PostgreSQL as the database type
        System.setProperty("jf.rtfs.database.type", "postgresql");
        // Use a product home directory that is unique to this JVM
        System.setProperty("jf.product.home", JVMUniqueHomeDir.getHomeDir());
    }

    /**
     * Clears both properties so later test classes in the same JVM do not inherit the PostgreSQL
     * type or this home directory.
     */
    @Override
    public void afterAll(ExtensionContext context) {
        System.clearProperty("jf.product.home");
        System.clearProperty("jf.rtfs.database.type");
    }

    @Override
    public void beforeEach(ExtensionContext extensionContext) {
    }

    @Override
    public void afterEach(ExtensionContext extensionContext) {
    }
}
