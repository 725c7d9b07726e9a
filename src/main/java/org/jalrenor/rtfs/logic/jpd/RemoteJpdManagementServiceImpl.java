/*
 * Stores and looks up remote host configs in the platform config store reached through the access
 * bridge, with one entry per host under a key built from its id. Lookups by URL list every entry
 * matching the pattern and compare URLs. Adding a host by URL therefore reuses an existing id
 * instead of writing a duplicate entry. Member sets are converted by registering each member's URL
 * this way and replacing it with the resulting host id.
 */
package org.jalrenor.rtfs.logic.jpd;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.authentication.access.AccessBridge;
import org.jalrenor.rtfs.common.exception.JpdManagementException;
import org.jalrenor.rtfs.common.jpd.JpdConfig;
import org.jalrenor.rtfs.common.jpd.RemoteJpdManagementService;
import org.jalrenor.rtfs.common.rtfs.members.FullMember;
import org.jalrenor.rtfs.common.rtfs.members.Member;

@AllArgsConstructor
@Slf4j
public class RemoteJpdManagementServiceImpl implements RemoteJpdManagementService {
	/**
	 * Called on each operation, so every operation uses whatever bridge the supplier currently
	 * yields.
	 */
	private final Supplier<AccessBridge> accessBridgeSupplier;
	private final static String CONFIG_KEY_PATTERN = "federation.rtfs.jpds.*";

	public void deleteJpd(String hostId) {
		accessBridgeSupplier.get().deleteConfig(getConfigKey(hostId));
		log.info("Successfully deleted host with id: {}", hostId);
	}

	@Override
	public void setPlatformUrl(String platformUrl, String newPlatformUrl) {
		log.debug("Setting the platform url from: {} to: {}", platformUrl, newPlatformUrl);
		// Rewrites the matched entry under the same id and key, changing only platformUrl; if
		// nothing matches, nothing is written.
		getJpdConfigByURL(platformUrl).ifPresent(host -> accessBridgeSupplier.get().setConfig(getConfigKey(host.id()), host.toBuilder().platformUrl(newPlatformUrl).build(), false));
	}

	@Override
	public JpdConfig getJpdConfig(String hostId) throws JpdManagementException {
		log.debug("Fetching hostConfig for jpdId: {}", hostId);
		return accessBridgeSupplier.get()
				.getConfig(getConfigKey(hostId), JpdConfig.class)
				.orElseThrow(
						() -> new JpdManagementException("Could not find host in platform config for jpdId: " + hostId, "Error in getting host from platform config"));
	}

	public String addJpdConfig(JpdConfig jpdConfig) {
		log.debug("Adding or fetching jpdId for: {}", jpdConfig.platformUrl());
		// Example: a URL already stored under id abc returns abc with no write; an unseen URL goes
		// to createNewHost and returns a fresh id.
		return getJpdConfigByURL(jpdConfig.platformUrl()).map(JpdConfig::id).orElseGet(() -> createNewHost(jpdConfig));
	}

	@Override
	public Set<Member> addNewJpds(Set<FullMember> fullMembers) {
		log.debug("Adding {} new hosts", fullMembers.size());
		return fullMembers.stream().map(this::toMember).collect(Collectors.toSet());
	}

	private Member toMember(FullMember member) {
		String hostId = addJpdConfig(JpdConfig.builder().platformUrl(member.getPlatformUrl()).build());
		return Member.builder().jpdId(hostId).enabled(member.isEnabled()).repoKey(member.getRepoKey()).mirrorMode(member.getMirrorMode()).build();
	}

	@Override
	public Optional<JpdConfig> getJpdConfigByURL(String platformUrl) {
		log.debug("Getting hostConfig for url: {}", platformUrl);
		// Matching is exact string equality, so a trailing slash makes two URLs count as different
		// hosts; when several entries match, the first in the returned collection wins.
		return accessBridgeSupplier.get().getConfigByPattern(CONFIG_KEY_PATTERN, JpdConfig.class).stream().filter(conf -> isHost(conf, platformUrl)).findFirst();
	}

	@Override
	public Set<String> getAllUrls() {
		// Collecting into a set drops duplicate URLs.
		return accessBridgeSupplier.get().getConfigByPattern(CONFIG_KEY_PATTERN, JpdConfig.class).stream().map(JpdConfig::platformUrl).collect(Collectors.toSet());
	}

	private String createNewHost(JpdConfig jpdConfig) {
		// A random UUID with its dashes removed, giving 32 hex characters.
		String hostId = UUID.randomUUID().toString().replace("-", "");
		log.info("Creating a new host with id: {}, url: {}", hostId, jpdConfig.platformUrl());
		accessBridgeSupplier.get().setConfig(getConfigKey(hostId), jpdConfig.toBuilder().id(hostId).build(), false);
		log.info("Host successfully created with id: {}, url: {}", hostId, jpdConfig.platformUrl());
		return hostId;
	}

	private boolean isHost(JpdConfig config, String platformUrl) {
		return config.platformUrl().equals(platformUrl);
	}

	private String getConfigKey(String hostId) {
		return String.format("federation.rtfs.jpds.%s.configuration", hostId);
	}
}
