/*
 * Declares what the service needs from the access platform: verifying token values, getting tokens
 * for a scope, and reading, writing and deleting configuration entries by key or key pattern.
 * Because it is AutoCloseable, an implementation is released through close.
 */
package org.jalrenor.rtfs.authentication.access;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;

import org.jalrenor.access.client.platformconfig.ConfigurationModel;
import org.jalrenor.access.client.token.TokenResponse;
import org.jalrenor.access.client.token.TokenVerifyResult;

public interface AccessBridge extends AutoCloseable {

    TokenVerifyResult verifyToken(@NotBlank String tokenValue) throws AccessClientException;

    TokenResponse getAuthenticationToken(@NotBlank String scope) throws AccessClientException;

    <T extends ConfigurationModel> Optional<T> getConfig(String key, Class<T> configClazz);

    <T extends ConfigurationModel> List<T> getConfigByPattern(String pattern, Class<T> configClazz);

    void setConfig(String key, Object value, boolean isSecret);

    void deleteConfig(String key);
}
