/*
 * Keeps the access client's configuration state in memory only, so nothing survives a restart:
 * service id, node id, root certificate, admin token and access version. The admin token is read
 * and changed only under one lock. Storing a root certificate first drops any admin token that
 * does not verify against it, which keeps the two consistent.
 */
package org.jalrenor.rtfs.authentication.access;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.security.cert.Certificate;
import java.util.NoSuchElementException;

import org.jalrenor.access.client.AccessClientBuilder;
import org.jalrenor.access.client.confstore.AccessClientConfigStore;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.JwtAccessTokenImpl;
import org.jalrenor.access.version.AccessVersion;

public class InMemoryAccessConfigStore implements AccessClientConfigStore {

    private final ServiceId serviceId;
    private final String nodeId;
    /**
     * Guards only adminToken; rootCertificate and accessVersion are read and written without it.
     */
    private final Object adminTokenLock = new Object();
    private String adminToken;
    private Certificate rootCertificate;
    private AccessVersion accessVersion;

    public InMemoryAccessConfigStore(@Nonnull ServiceId serviceId, @Nonnull String nodeId) {
        this.serviceId = serviceId;
        this.nodeId = nodeId;
    }

    @Nonnull
    public AccessClientBuilder newClientBuilder() {
        return AccessClientBuilder.newBuilder();
    }

    @Nonnull
    @Override
    public ServiceId getServiceId() {
        return serviceId;
    }

    @Nonnull
    @Override
    public String getServiceNodeId() {
        return nodeId;
    }

    public void storeRootCertificate(@Nonnull Certificate certificate) {
        // Runs before the new certificate is stored, so the token is checked against the incoming
        // certificate, not the old one.
        revokeAdminTokenIfNonMatch(certificate);
        rootCertificate = certificate;
    }

    @Nonnull
    public Certificate getRootCertificate() {
        // Callers that may run before a certificate is stored should check isRootCertificateExists
        // first to avoid NoSuchElementException.
        if (rootCertificate == null) {
            throw new NoSuchElementException("root certificate does not exist in the config store");
        }
        return rootCertificate;
    }

    public boolean isRootCertificateExists() {
        return rootCertificate != null;
    }

    public void storeAdminToken(@Nonnull String tokenValue) {
        synchronized (adminTokenLock) {
            adminToken = tokenValue;
        }
    }

    @Nonnull
    public String getAdminToken() {
        synchronized (adminTokenLock) {
            // The token is null both before the first store and after revokeAdminToken.
            if (adminToken == null) {
                throw new NoSuchElementException("admin token does not exist in the config store");
            }
            return adminToken;
        }
    }

    public boolean isAdminTokenExists() {
        synchronized (adminTokenLock) {
            return adminToken != null;
        }
    }

    public void revokeAdminToken() {
        synchronized (adminTokenLock) {
            adminToken = null;
        }
    }

    public void discardBootstrapAdminCredentials() {
        // No bootstrap credentials are held by this store.
    }

    @Nullable
    public AccessVersion getAccessClientVersion() {
        return accessVersion;
    }

    public void storeAccessClientVersion(@Nonnull AccessVersion accessVersion) {
        this.accessVersion = accessVersion;
    }

    private void revokeAdminTokenIfNonMatch(Certificate rootCertificate) {
        synchronized (adminTokenLock) {
            // With no token stored there is nothing to check. A null certificate drops the token
            // outright; otherwise the token is parsed and kept only if verify against the
            // certificate succeeds.
            if (adminToken != null) {
                if (rootCertificate != null) {
                    JwtAccessToken accessToken = JwtAccessTokenImpl.parseTokenValue(adminToken);
                    if (!accessToken.verify(rootCertificate)) {
                        adminToken = null;
                    }
                } else {
                    adminToken = null;
                }
            }
        }
    }
}
