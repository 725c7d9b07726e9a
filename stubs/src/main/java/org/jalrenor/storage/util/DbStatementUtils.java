/*
 * Stand-in for the maker's storage library: runs an SQL script. The PostgreSQL driver splits the
 * script into its statements (minding quotes and comments) and sends them in one round trip.
 */
package org.jalrenor.storage.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class DbStatementUtils {

    private DbStatementUtils() {
    }

    public static void executeSqlStream(Connection connection, InputStream sqlStream) throws SQLException, IOException {
        String script = new String(sqlStream.readAllBytes(), StandardCharsets.UTF_8);
        try (Statement statement = connection.createStatement()) {
            statement.execute(script);
        }
    }
}
