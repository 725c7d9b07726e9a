/*
 * Stand-in for the maker's support library: whether a bundle holds the logs, of which days (both
 * dates are the start of a day; the end day is included), and whether IP addresses and user names
 * are hidden in them.
 */
package org.jalrenor.support.common.config;

import java.util.Date;

public record SystemLogsConfiguration(boolean enabled, Date startDate, Date endDate, boolean scrubIps,
                                      boolean scrubUserNames) {
}
