/*
 * In-memory GrpcPlatformConfigClient for tests, backed by a HashMap keyed by config key. Only the
 * class-based getConfig, getConfigByPattern, the three-argument setConfig and deleteConfig use the
 * map. Every other member is a no-op or returns an empty Optional, an empty list, null or false.
 * Tests can seed or inspect entries through the generated getter.
 */
package org.jalrenor.rtfs.authentication.access;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import lombok.Getter;

import org.jalrenor.access.client.AccessAuth;
import org.jalrenor.access.client.platformconfig.ConfigurationModel;
import org.jalrenor.access.client.platformconfig.GrpcPlatformConfigClient;
import org.jalrenor.security.crypto.EncryptionWrapper;

public class TestGrpcPlatformConfigClient implements GrpcPlatformConfigClient {
    /**
     * The Lombok getter returns this live map, so changes a test makes to it show up in later
     * lookups.
     */
    @Getter
    private final Map<String, ConfigurationModel> memoryStore = new HashMap<>();

    @Override
    public <T extends ConfigurationModel> Optional<T> getConfig(String key, Class<T> clazz) {
        // Covers both a missing key and a key stored with a null value; either one gives an empty
        // Optional.
        if (memoryStore.get(key) == null) {
            return Optional.empty();
        }
        // clazz is not consulted. The cast is unchecked, so a stored model of another type is only
        // type-checked where the caller uses it.
        return Optional.of((T) memoryStore.get(key));
    }

    @Override
    public <T extends ConfigurationModel> List<T> getConfig(String key, TypeReference<List<T>> clazz) {
        return List.of();
    }

    @Override
    public <T extends ConfigurationModel> Optional<T> getConfig(String key, Function<String, T> converter) {
        return Optional.empty();
    }

    @Override
    public <T extends ConfigurationModel> List<T> getConfigByPattern(String keyPattern, Class<T> clazz) {
        // Every '*' is removed and the rest is matched as a prefix: "feature.*" becomes "feature."
        // and matches "feature.a" and "feature.b". Result order follows HashMap iteration, and
        // toList yields an unmodifiable list.
        return memoryStore.keySet().stream()
                .filter(key -> key.startsWith(keyPattern.replace("*", "")))
                .map(key -> (T) memoryStore.get(key)).toList();
    }

    @Override
    public void deleteConfig(String key) {
        memoryStore.remove(key);
    }

    @Override
    public void setEncryptionWrapper(EncryptionWrapper encryptionWrapper) {

    }

    @Override
    public <T> void updateConfig(String key, UnaryOperator<T> converter, Class<T> clazz, boolean isSecret) {
    }

    @Override
    public void setConfig(String key, Object value, boolean isSecret) {
        // The old entry is removed before the cast, so a value that isn't a ConfigurationModel
        // throws ClassCastException after the key has already been cleared; isSecret is ignored.
        memoryStore.remove(key);
        memoryStore.put(key, (ConfigurationModel) value);
    }

    @Override
    public void setConfig(String key, Object value, boolean isSecret, boolean encrypt) {

    }

    @Override
    public void addOnUpdateTask(String key, Runnable task) {

    }


    @Override
    public GrpcPlatformConfigClient useAuth(AccessAuth accessAuth) {
        // Both useAuth overloads return null rather than a client, and hasAuth reports false.
        return null;
    }

    @Override
    public GrpcPlatformConfigClient useAuth(AccessAuth accessAuth, @Nullable Supplier<AccessAuth> onUnauthorized) {
        return null;
    }

    @Override
    public boolean hasAuth() {
        return false;
    }
}
