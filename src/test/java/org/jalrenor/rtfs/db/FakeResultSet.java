/*
 * Fakes a JDBC ResultSet through a dynamic proxy: the handler walks a fixed list of rows, each an
 * Object[] whose columns are found by name through a column-to-index map. next advances a row
 * counter, the typed getters read the current row, close does nothing, and other methods taking
 * one argument fail with UnsupportedOperationException.
 */
package org.jalrenor.rtfs.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

final class FakeResultSet implements InvocationHandler {

    private final List<Object[]> result;
    private final Map<String, Integer> order;
    private final Map<String, Function<Integer, Object>> specialBehaviourOperator;
    /**
     * One-based cursor: 0 before the first next, and row counter-1 is the current one.
     */
    private final AtomicInteger counter = new AtomicInteger();

    private FakeResultSet(
            List<Object[]> result,
            Map<String, Integer> order,
            Map<String, Function<Integer, Object>> specialBehaviourOperator
    ) {
        // The list and maps are copied here, so later changes to the caller's collections don't
        // reach this result set; the row arrays themselves are shared.
        this.result = List.copyOf(result);
        this.order = Map.copyOf(order);
        this.specialBehaviourOperator = Map.copyOf(specialBehaviourOperator);
    }

    public static ResultSet newInstance(
            List<Object[]> result,
            Map<String, Integer> order,
            Map<String, Function<Integer, Object>> specialBehaviourOperator
    ) {
        FakeResultSet fakeResultSet = new FakeResultSet(result, order, specialBehaviourOperator);
        return (ResultSet) Proxy.newProxyInstance(
                ResultSet.class.getClassLoader(),
                new Class[]{ResultSet.class},
                fakeResultSet);
    }


    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if ("next".equals(method.getName())) {
            // With two rows, next returns true, true, then false, and keeps returning false as the
            // counter keeps rising.
            return counter.incrementAndGet() <= result.size();
        }
        if ("close".equals(method.getName())) {
            return null;
        }
        if (args.length != 1) {
            throw new UnsupportedOperationException("Requested field must be one only, method not implemented");
        }
        String arg = (String) args[0];
        // All four typed getters return the stored object as is, with no conversion; next must
        // have been called first so counter-1 points at a row.
        if ("getString".equals(method.getName()) || "getInt".equals(method.getName()) || "getBytes".equals(method.getName()) || "getLong".equals(method.getName())) {
            return getObject(arg, result.get(counter.get() - 1));
        }
        throw new UnsupportedOperationException();
    }

    private Object getObject(String column, Object[] row) {
        // The column must be a key in the order map.
        return row[order.get(column)];
    }
}
