/*
 * Swaps the federated JDBC helper for an in-memory store in tests: only queries registered
 * beforehand are acted on, writes through them append parameter arrays as rows, and selects
 * through them return a FakeResultSet over every stored row. Columns are resolved through the
 * registered column order, so tests register queries and column order before running the code
 * under test.
 */
package org.jalrenor.rtfs.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.NonNull;

import org.jetbrains.annotations.NotNull;
import org.jalrenor.rtfs.common.rtfs.db.FederatedJdbcHelper;
import org.jalrenor.storage.JFrogDataSource;

public class TestFederatedFakeJdbcHelper extends FederatedJdbcHelper {

    private final List<Object[]> objects = new ArrayList<>();
    private final Map<String, Integer> columnOrder = new HashMap<>();
    private final Map<String, Function<Integer, Object>> specialBehaviorOperator = new HashMap<>();

    private final List<String> queries = new ArrayList<>();

    public TestFederatedFakeJdbcHelper(JFrogDataSource dataSource) {
        super(dataSource);
    }

    @Override
    public void executeBulkUpdate(@NonNull String query, @NonNull List<Object[]> listOfParams) throws SQLException {
        // Unregistered queries are ignored without error.
        if (queries.contains(query)) {
            objects.addAll(listOfParams);
        }
    }

    @Override
    public int executeUpdate(String query, Object... params) {
        if (queries.contains(query)) {
            // The params array itself becomes one row, so its positions must match the registered
            // column order.
            objects.add(params);
            return 0;
        }
        return -1;
    }

    @Override
    @NotNull
    public ResultSet executeSelect(String query, Object... params) {
        if (queries.contains(query)) {
            // Select parameters are ignored: every stored row comes back, not a filtered set.
            return FakeResultSet.newInstance(objects, columnOrder, specialBehaviorOperator);
        }
        return FakeResultSet.newInstance(List.of(), columnOrder, specialBehaviorOperator);
    }

    public void registerColumnOrder(Map<String, Integer> columnOrder) {
        // Replaces the previous mapping, while the other two register methods add to what is
        // already there.
        this.columnOrder.clear();
        this.columnOrder.putAll(columnOrder);
    }

    public void registerSpecialBehaviourResolution(Map<String, Function<Integer, Object>> specialBehaviourOperator) {
        specialBehaviorOperator.putAll(specialBehaviourOperator);
    }

    public void registerQueries(List<String> queries) {
        this.queries.addAll(queries);
    }
}
