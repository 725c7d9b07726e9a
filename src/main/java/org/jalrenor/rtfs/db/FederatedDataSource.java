package org.jalrenor.rtfs.db;

import org.jalrenor.storage.JFrogDataSource;

/**
 * Data source of the service.
 *
 */
public interface FederatedDataSource extends JFrogDataSource {

    /**
     * Lets shutdown skip closing a pool that is already closed.
     */
    boolean isClosed();

    void close();

    AppDbProperties getProperties();
}
