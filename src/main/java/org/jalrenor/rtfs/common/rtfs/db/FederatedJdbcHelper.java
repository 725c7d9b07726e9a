/*
 * Subclasses JdbcHelper, passing the data source straight to the parent and adding no behaviour.
 */
package org.jalrenor.rtfs.common.rtfs.db;

import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.JdbcHelper;

public class FederatedJdbcHelper extends JdbcHelper {
    public FederatedJdbcHelper(JFrogDataSource jFrogDataSource) {
        super(jFrogDataSource);
    }
}
