/*
 * Holds one string constant; Lombok makes the only constructor private, so no instance can be
 * made.
 */
package org.jalrenor.rtfs.common.hqc.enums;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class HeavyQueryCacheType {

    public static final String FULL_SYNC_FILE_LIST = "full_sync_file_list";
}
