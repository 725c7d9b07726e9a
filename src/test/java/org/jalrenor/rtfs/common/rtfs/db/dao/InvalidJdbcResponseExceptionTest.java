/*
 * Checks that the exception keeps its first constructor argument as the internal message and its
 * second as the public one, which getMessage also returns.
 */
package org.jalrenor.rtfs.common.rtfs.db.dao;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class InvalidJdbcResponseExceptionTest {
    @Test
    void testConstructor() {
        InvalidJdbcResponseException invalidJdbcResponseException = new InvalidJdbcResponseException("internal", "public");

        Assertions.assertEquals("internal", invalidJdbcResponseException.getInternalMessage());
        Assertions.assertEquals("public", invalidJdbcResponseException.getMessage());
        Assertions.assertEquals("public", invalidJdbcResponseException.getPublicMessage());
    }
}
