/*
 * Holds one federation download record and renders it in toString as a pipe-delimited line. Lombok
 * supplies the builder and both constructors. The timestamp is not stored but taken from the clock
 * each time toString runs.
 */
package org.jalrenor.rtfs.dto.traffic;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FederationTrafficEntry {
    /**
     * Pattern gives a four-digit year then two-digit month, day, 24-hour hour, minute and second,
     * with no separators.
     */
    private static final DateTimeFormatter ENTRY_DATE_FORMATTER = DateTimeFormat.forPattern("yyyyMMddHHmmss");
    private static final String ACTION = "DOWNLOAD";
    private static final String ACTOR = "FEDERATION";
    private static final String REDIRECT_TARGET = "DIRECT";

    private String traceId;
    private String userAddress;
    private String repoPath;
    private String projectKey;
    private String repoKey;
    private String username;
    private String repoType;
    private String packageType;
    private long size;
    private long requestedSize;
    private long transferredSize;

    @Override
    public String toString() {
        // Field order is fixed and readers depend on it. Null fields appear as the text "null".
        return String.join("|", getFormattedDate(), traceId, ACTION, ACTOR, REDIRECT_TARGET, userAddress, repoPath,
                String.valueOf(size), String.valueOf(requestedSize), String.valueOf(transferredSize), repoKey, projectKey,
                username, repoType, packageType);
    }

    private String getFormattedDate(){
        // Printing epoch millis uses the JVM default time zone.
        return ENTRY_DATE_FORMATTER.print(System.currentTimeMillis());
    }
}
