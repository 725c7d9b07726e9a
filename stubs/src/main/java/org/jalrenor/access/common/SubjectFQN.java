/*
 * Stand-in for the maker's Access client library: reads a token subject of the form
 * "<serviceId>/users/<username>".
 */
package org.jalrenor.access.common;

import java.util.Optional;

public class SubjectFQN {

    private static final String USERS = "/users/";

    private SubjectFQN() {
    }

    /** The username of a user subject; empty for any other subject. */
    public static Optional<String> tryExtractUsername(String subject) {
        int at = subject == null ? -1 : subject.indexOf(USERS);
        if (at < 0 || at + USERS.length() == subject.length()) {
            return Optional.empty();
        }
        return Optional.of(subject.substring(at + USERS.length()));
    }
}
