/*
 * Stand-in for the maker's storage library: runs SQL with positional parameters on a data source.
 * Connections come from Spring's DataSourceUtils, so a statement joins the transaction that Spring
 * has bound to the data source, if any. A returned ResultSet holds its statement and connection
 * until it is closed. Driver errors pass through unchanged.
 */
package org.jalrenor.storage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.datasource.DataSourceUtils;

public class JdbcHelper {

    private final JFrogDataSource dataSource;

    public JdbcHelper(JFrogDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public JFrogDataSource getDataSource() {
        return dataSource;
    }

    /**
     * Also runs statements that return rows, such as INSERT ... RETURNING.
     */
    public ResultSet executeSelect(String sql, Object... params) throws SQLException {
        Connection connection = DataSourceUtils.getConnection(dataSource);
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(sql);
            setParams(statement, params);
            return closingWithStatement(statement.executeQuery(), statement, connection);
        } catch (SQLException | RuntimeException e) {
            close(statement, connection);
            throw e;
        }
    }

    public int executeUpdate(String sql, Object... params) throws SQLException {
        Connection connection = DataSourceUtils.getConnection(dataSource);
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            setParams(statement, params);
            return statement.executeUpdate();
        } finally {
            DataSourceUtils.releaseConnection(connection, dataSource);
        }
    }

    /**
     * Runs the statement once per parameter array, as one batch.
     */
    public void executeBulkUpdate(String sql, List<Object[]> listOfParams) throws SQLException {
        Connection connection = DataSourceUtils.getConnection(dataSource);
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            addBatch(statement, listOfParams);
            statement.executeBatch();
        } finally {
            DataSourceUtils.releaseConnection(connection, dataSource);
        }
    }

    /**
     * Runs the statement once per parameter array, as one batch, and returns the given key columns
     * of every written row (a RETURNING clause already in the SQL is used as it is).
     */
    public ResultSet executeBulkUpdate(String sql, String[] keyColumns, List<Object[]> listOfParams) throws SQLException {
        Connection connection = DataSourceUtils.getConnection(dataSource);
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(sql, keyColumns);
            addBatch(statement, listOfParams);
            statement.executeBatch();
            return closingWithStatement(statement.getGeneratedKeys(), statement, connection);
        } catch (SQLException | RuntimeException e) {
            close(statement, connection);
            throw e;
        }
    }

    private static void addBatch(PreparedStatement statement, List<Object[]> listOfParams) throws SQLException {
        for (Object[] params : listOfParams) {
            setParams(statement, params);
            statement.addBatch();
        }
    }

    private static void setParams(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
    }

    private void close(PreparedStatement statement, Connection connection) throws SQLException {
        try {
            if (statement != null) {
                statement.close();
            }
        } finally {
            DataSourceUtils.releaseConnection(connection, dataSource);
        }
    }

    /**
     * Wraps the result set so that closing it also closes its statement and releases the
     * connection.
     */
    private ResultSet closingWithStatement(ResultSet resultSet, PreparedStatement statement, Connection connection) {
        return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[]{ResultSet.class},
                (proxy, method, args) -> {
                    try {
                        if (method.getName().equals("close") && method.getParameterCount() == 0 && !resultSet.isClosed()) {
                            try {
                                resultSet.close();
                            } finally {
                                close(statement, connection);
                            }
                            return null;
                        }
                        return method.invoke(resultSet, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
