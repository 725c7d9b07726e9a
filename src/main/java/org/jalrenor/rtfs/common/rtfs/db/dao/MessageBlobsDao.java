/*
 * Declares storage of event byte blobs in partitions chosen by suffix, with insert returning Long
 * values, plus partition setup and listing.
 */
package org.jalrenor.rtfs.common.rtfs.db.dao;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public interface MessageBlobsDao {

    void createPartitionPreRequirements(String partitionSuffix) throws SQLException;

    List<Long> insert(String partitionSuffix, Collection<byte[]> eventBlobs) throws SQLException, InvalidJdbcResponseException;

    List<String> getPartitions() throws SQLException;
}
