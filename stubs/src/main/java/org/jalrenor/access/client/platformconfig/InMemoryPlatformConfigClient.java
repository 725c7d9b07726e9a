/*
 * Stand-in for the Access server's platform config: values kept in memory, as JSON written and
 * read with Jackson, and, when a store file is given, written to it on each change and read back
 * from it when the client is made, so that they outlive a restart as the Access server's do.
 * Nothing is encrypted, so secret values are kept like any other.
 */
package org.jalrenor.access.client.platformconfig;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import org.jalrenor.access.client.AccessAuth;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.security.crypto.EncryptionWrapper;

public class InMemoryPlatformConfigClient implements GrpcPlatformConfigClient {

    private final Map<String, String> values = new ConcurrentSkipListMap<>();
    private final Map<String, List<Runnable>> onUpdate = new ConcurrentHashMap<>();
    private final Path store;
    private volatile AccessAuth auth;

    /**
     * @param store the file the values are kept in, or null to keep them in memory only
     */
    public InMemoryPlatformConfigClient(Path store) {
        this.store = store;
        if (store != null && Files.isRegularFile(store)) {
            values.putAll(JsonUtils.getInstance().readValue(readStore(), new TypeReference<Map<String, String>>() {}));
        }
    }

    @Override
    public <T extends ConfigurationModel> Optional<T> getConfig(String key, Class<T> clazz) {
        return getConfig(key, json -> JsonUtils.getInstance().readValue(json, clazz));
    }

    @Override
    public <T extends ConfigurationModel> List<T> getConfig(String key, TypeReference<List<T>> type) {
        String json = values.get(key);
        return json == null ? List.of() : JsonUtils.getInstance().readValue(json, type);
    }

    @Override
    public <T extends ConfigurationModel> Optional<T> getConfig(String key, Function<String, T> converter) {
        return Optional.ofNullable(values.get(key)).map(converter);
    }

    @Override
    public <T extends ConfigurationModel> List<T> getConfigByPattern(String keyPattern, Class<T> clazz) {
        StringBuilder regex = new StringBuilder();
        for (String part : keyPattern.split("\\*", -1)) {
            regex.append(regex.isEmpty() ? "" : ".*").append(Pattern.quote(part));
        }
        Pattern pattern = Pattern.compile(regex.toString());
        return values.entrySet().stream()
                .filter(entry -> pattern.matcher(entry.getKey()).matches())
                .map(entry -> JsonUtils.getInstance().readValue(entry.getValue(), clazz))
                .toList();
    }

    @Override
    public void deleteConfig(String key) {
        values.remove(key);
        runUpdateTasks(key);
    }

    @Override
    public void setEncryptionWrapper(EncryptionWrapper encryptionWrapper) {
        // Values never leave memory, so there is nothing to encrypt.
    }

    @Override
    public <T> void updateConfig(String key, UnaryOperator<T> converter, Class<T> clazz, boolean isSecret) {
        values.compute(key, (k, json) -> {
            T updated = converter.apply(json == null ? null : JsonUtils.getInstance().readValue(json, clazz));
            return updated == null ? null : JsonUtils.getInstance().valueToString(updated);
        });
        runUpdateTasks(key);
    }

    @Override
    public void setConfig(String key, Object value, boolean isSecret) {
        values.put(key, JsonUtils.getInstance().valueToString(value));
        runUpdateTasks(key);
    }

    @Override
    public void setConfig(String key, Object value, boolean isSecret, boolean encrypt) {
        setConfig(key, value, isSecret);
    }

    @Override
    public void addOnUpdateTask(String key, Runnable task) {
        onUpdate.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(task);
    }

    @Override
    public GrpcPlatformConfigClient useAuth(AccessAuth accessAuth) {
        auth = accessAuth;
        return this;
    }

    @Override
    public GrpcPlatformConfigClient useAuth(AccessAuth accessAuth, Supplier<AccessAuth> onUnauthorized) {
        return useAuth(accessAuth);
    }

    @Override
    public boolean hasAuth() {
        return auth != null;
    }

    private String readStore() {
        try {
            return Files.readString(store);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private synchronized void writeStore() {
        try {
            Files.createDirectories(store.getParent());
            Files.writeString(store, JsonUtils.getInstance().valueToString(values));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void runUpdateTasks(String key) {
        if (store != null) {
            writeStore();
        }
        onUpdate.getOrDefault(key, List.of()).forEach(Runnable::run);
    }
}
