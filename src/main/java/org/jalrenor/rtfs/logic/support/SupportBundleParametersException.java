/*
 * Signals a rejected bundle parameter. Both messages use the same formatted text, so "nodeId" with
 * "../x" gives "Invalid parameter nodeId: ../x".
 */
package org.jalrenor.rtfs.logic.support;

public class SupportBundleParametersException extends SupportBundleException {

    private static final String ILLEGAL_PARAMETERS_MESSAGE_FORMAT = "Invalid parameter %s: %s";

    public SupportBundleParametersException(String parameterName, String parameterValue) {
        this(String.format(ILLEGAL_PARAMETERS_MESSAGE_FORMAT, parameterName, parameterValue));
    }

    private SupportBundleParametersException(String message) {
        super(message, message);
    }
}
