package org.jalrenor.rtfs.common.jpd;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.concurrent.ExecutionException;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.network.artifactory.ArtifactoryBridge;
import org.jalrenor.rtfs.common.rtfs.members.FullMember;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;

/**
 * This platform's own URL (its JPD), as its repository manager gives it, kept per tenant until it
 * is evicted.
 */
@Slf4j
public class LocalJpdService {

    private final LoadingCache<String, String> jpdPerTenant;

    public LocalJpdService(ArtifactoryBridge artifactoryBridge) {
        jpdPerTenant = CacheBuilder.newBuilder().build(new CacheLoader<>() {
            @Override
            public String load(String tenant) throws JpdResolveException {
                return artifactoryBridge.getFederatedUrl().url();
            }
        });
    }

    public String getJpd(String tenant) {
        try {
            return jpdPerTenant.get(tenant);
        } catch (ExecutionException | UncheckedExecutionException e) {
            throw new JpdCacheException("Failed to get host for tenant: " + tenant, e.getCause());
        }
    }

    public void evictJpd(String tenant) {
        log.debug("Evicting the local jpd of tenant {}", tenant);
        jpdPerTenant.invalidate(tenant);
    }

    public boolean isLocalJpd(String url, String tenant) {
        return getJpd(tenant).equals(url);
    }

    /**
     * A member is remote unless it is the repo itself: the same repo key on this platform.
     */
    public boolean isRemoteMember(FullMember member, RepoTenantId repoTenantId) {
        return !(isLocalJpd(member.getPlatformUrl(), repoTenantId.tenantId())
                && member.getRepoKey().equals(repoTenantId.repoKey()));
    }
}
