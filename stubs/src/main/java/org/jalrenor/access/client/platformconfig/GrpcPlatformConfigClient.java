/*
 * Stand-in for the maker's Access client library: platform config, values kept under string keys.
 * InMemoryPlatformConfigClient is the stand-in's implementation.
 */
package org.jalrenor.access.client.platformconfig;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.jalrenor.access.client.AccessAuth;
import org.jalrenor.security.crypto.EncryptionWrapper;

public interface GrpcPlatformConfigClient {

    <T extends ConfigurationModel> Optional<T> getConfig(String key, Class<T> clazz);

    <T extends ConfigurationModel> List<T> getConfig(String key, TypeReference<List<T>> type);

    /** The converter reads the stored JSON text. */
    <T extends ConfigurationModel> Optional<T> getConfig(String key, Function<String, T> converter);

    /** A "*" in the pattern matches any run of characters. */
    <T extends ConfigurationModel> List<T> getConfigByPattern(String keyPattern, Class<T> clazz);

    void deleteConfig(String key);

    void setEncryptionWrapper(EncryptionWrapper encryptionWrapper);

    <T> void updateConfig(String key, UnaryOperator<T> converter, Class<T> clazz, boolean isSecret);

    void setConfig(String key, Object value, boolean isSecret);

    void setConfig(String key, Object value, boolean isSecret, boolean encrypt);

    /** Runs the task each time the key is set or deleted. */
    void addOnUpdateTask(String key, Runnable task);

    GrpcPlatformConfigClient useAuth(AccessAuth accessAuth);

    GrpcPlatformConfigClient useAuth(AccessAuth accessAuth, Supplier<AccessAuth> onUnauthorized);

    boolean hasAuth();
}
