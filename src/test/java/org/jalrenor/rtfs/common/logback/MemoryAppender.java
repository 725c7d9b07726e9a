package org.jalrenor.rtfs.common.logback;

import org.jalrenor.rtfs.common.TestLoggerAppender;

/**
 * The name some tests know TestLoggerAppender by.
 */
public class MemoryAppender extends TestLoggerAppender {
}
