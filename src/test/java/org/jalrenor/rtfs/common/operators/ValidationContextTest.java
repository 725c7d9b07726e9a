/*
 * Checks that metadata stored under a package name and URL pair is read back unchanged by
 * getPackageMetadata with the same pair.
 */
package org.jalrenor.rtfs.common.operators;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class ValidationContextTest {
    @Test
    void addMetadata() {
        ValidationContext validationContext = new ValidationContext();
        validationContext.addMetadata("package", "http://localhost:9090", "metadata");
        String packageMetadata = validationContext.getPackageMetadata("package", "http://localhost:9090");
        Assertions.assertEquals("metadata", packageMetadata);
    }
}
