package org.jalrenor.rtfs.common.validators;

import lombok.experimental.UtilityClass;

@UtilityClass
public class Require {

    /**
     * @throws IllegalArgumentException with the message when the value is null, empty or whitespace
     */
    public static void notBlank(String value, String message) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(message);
        }
    }
}
