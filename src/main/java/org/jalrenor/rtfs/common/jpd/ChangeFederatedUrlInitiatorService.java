package org.jalrenor.rtfs.common.jpd;

/**
 * Tells every known platform that this platform's base URL changed.
 */
public interface ChangeFederatedUrlInitiatorService {
    void changeFederatedUrl(String oldUrl, String newUrl);
}
