/*
 * Contract for objects that check their own state through validate.
 */
package org.jalrenor.common.mapper;

public interface Validatable {

    void validate();
}
