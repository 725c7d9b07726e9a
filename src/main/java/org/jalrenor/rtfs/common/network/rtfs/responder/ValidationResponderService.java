/*
 * Declares validation of a ValidationRequest, which returns nothing and signals failure by
 * throwing ValidationException.
 */
package org.jalrenor.rtfs.common.network.rtfs.responder;

import org.jalrenor.rtfs.common.exception.ValidationException;
import org.jalrenor.rtfs.common.network.rtfs.request.ValidationRequest;

public interface ValidationResponderService {

    void validate(ValidationRequest request) throws ValidationException;
}
