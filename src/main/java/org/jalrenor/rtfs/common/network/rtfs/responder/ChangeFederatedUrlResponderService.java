/*
 * Declares the single call that applies another platform's ChangeUrlRequest, which fails with
 * ChangeFederatedUrlException.
 */
package org.jalrenor.rtfs.common.network.rtfs.responder;

import org.jalrenor.rtfs.common.exception.ChangeFederatedUrlException;
import org.jalrenor.rtfs.common.network.rtfs.request.ChangeUrlRequest;

/**
 * Takes another platform's new base URL.
 */
public interface ChangeFederatedUrlResponderService {
    void updateUrl(ChangeUrlRequest request) throws ChangeFederatedUrlException;
}
