/*
 * Contract for getting an authentication token for a key on a remote host URL.
 */
package org.jalrenor.rtfs.authentication;

import jakarta.validation.constraints.NotBlank;

import org.jalrenor.rtfs.authentication.error.TokenProviderException;

@FunctionalInterface
public interface RemoteTokenProvider {
    String getAuthenticationToken(@NotBlank String remoteUrl, @NotBlank String key) throws TokenProviderException;
}
