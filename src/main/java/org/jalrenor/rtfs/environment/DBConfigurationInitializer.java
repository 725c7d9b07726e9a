/*
 * Creates the pooled data source from DB properties and, on first start, the schema. Schema setup
 * opens one connection, logs database and driver details, and stops if a "configs" table exists.
 * Otherwise it runs the per-database SQL script from the classpath and inserts a generated service
 * id into configs. SQL and IO failures become ArtifactoryFederationException; the data source must
 * be built before the schema step.
 */
package org.jalrenor.rtfs.environment;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.common.ResourceUtils;
import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.db.AppDataSource;
import org.jalrenor.rtfs.db.AppDbProperties;
import org.jalrenor.rtfs.db.FederatedDataSource;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.util.DbStatementUtils;
import org.jalrenor.storage.util.DbUtils;

/**
 * Initial setup of the DB. Create schema, if needed.
 *
 */
@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class DBConfigurationInitializer {

    /**
     * Initialize schema.
     *
     * @throws ArtifactoryFederationException in case of error
     */
    static void initSchemasIfNeeded(FederatedDataSource federatedDataSource, DbType dbType) throws ArtifactoryFederationException {
        try (Connection con = federatedDataSource.getConnection()) {
            printConnectionInfo(con, dbType.name());
            // The configs table is the only marker checked; when it exists, both the script and
            // the bootstrap insert are skipped.
            if (DbUtils.tableExists(con.getMetaData(), dbType, "configs")) {
                log.debug("Schema already exists.");
                return;
            }
            log.info("***Creating database schema***");

            InputStream sqlResource = getSQLScript(dbType.name().toLowerCase());
            DbStatementUtils.executeSqlStream(con, sqlResource);

            //Bootstrap all config table content
            bootstrapConfigs(con);
            log.info("***Database schema created***");
        } catch (SQLException | IOException e) {
            var errorMessage = "Init of the database schema failed";
            // errMsg carries the underlying exception text for the logs, while the second message
            // only points the user to the logs.
            var errMsg = String.format("%s due to: %s", errorMessage, e.getMessage());
            throw new ArtifactoryFederationException(errMsg, String.format("%s please check the logs", errorMessage), e);
        }
    }

    private static void bootstrapConfigs(Connection con) throws SQLException {
        try (PreparedStatement preparedStatement = con.prepareStatement("INSERT INTO configs (key, value) VALUES (?, ?)")) {
            preparedStatement.setString(1, "service.id");
            // The id, prefixed "jfrtfs", is generated only at schema creation; later starts find
            // the table and keep the stored id.
            preparedStatement.setString(2, ServiceId.generateUniqueId("jfrtfs").getFormattedName());
            preparedStatement.executeUpdate();
        }
    }

    private static InputStream getSQLScript(String dbType) {
        // The lowercased type name fills both slots, so a type named ABC gives
        // "/schema/abc/abc.sql".
        String resourcePath = String.format("/schema/%s/%s.sql", dbType, dbType);
        return ResourceUtils.getResource(resourcePath);
    }

    private static void printConnectionInfo(Connection con, String dbType) {
        try {
            DatabaseMetaData meta = con.getMetaData();
            // The DbType name is logged in the Pool slot.
            log.info("Database: {} {}. Driver: {} {} Pool: {}", meta.getDatabaseProductName(), meta.getDatabaseProductVersion(),
                meta.getDriverName(), meta.getDriverVersion(), dbType);
        } catch (SQLException e) {
            // A metadata failure only logs a warning, so schema setup continues.
            log.warn("Can not retrieve database and driver name / version", e);
        }
    }

    /**
     * Initialize DataSource.
     *
     * @throws ArtifactoryFederationException in case of error
     */
    static AppDataSource initDataSource(AppDbProperties dbProperties) throws ArtifactoryFederationException {
        // Any runtime failure while building the pool is reported as a missing database
        // configuration, with the failure as its cause.
        try {
            return new AppDataSource(dbProperties);
        } catch (RuntimeException e) {
            throw new ArtifactoryFederationException("For RTFS to start you must configure a database other than derby in the system.yaml",
                "No database configured in system yaml", e);
        }
    }
}
