/*
 * Decides whether a source instance can be migrated by running ordered checks against it and its
 * federation peers. It pings RTFS, then reports timestamp inconsistencies as warnings only. It
 * then loads the source repository configuration once and reuses it for the self-member check and
 * the cross-member comparison. For each distinct SaaS peer URL it gets a token, builds a bridge,
 * fetches that peer's configuration and compares the two sides in both directions. Problems are
 * gathered into maps of messages, and one exception reports all of them together.
 */
package org.jalrenor.rtfs.logic.readiness;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.dto.member.ExtendedMirrorMemberInfo;
import org.jalrenor.rtfs.dto.member.FederatedConfigInfo;
import org.jalrenor.rtfs.dto.member.MirrorMemberInfo;
import org.jalrenor.rtfs.exceptions.migration.MigrationException;
import org.jalrenor.rtfs.exceptions.network.ArtifactoryBridgeException;
import org.jalrenor.rtfs.exceptions.network.RtfsBridgeException;
import org.jalrenor.rtfs.exceptions.readiness.InconsistentRepoConfigException;
import org.jalrenor.rtfs.exceptions.readiness.RtfsConnectionException;
import org.jalrenor.rtfs.exceptions.readiness.RtfsReadyException;
import org.jalrenor.rtfs.exceptions.readiness.SelfMemberException;
import org.jalrenor.rtfs.logic.network.ArtifactoryBridge;
import org.jalrenor.rtfs.logic.network.ArtifactoryBridgeImpl;
import org.jalrenor.rtfs.logic.network.HttpClient;
import org.jalrenor.rtfs.logic.network.HttpClientImpl;
import org.jalrenor.rtfs.logic.network.RtfsBridge;
import org.jalrenor.rtfs.logic.network.TokenProvider;
import org.jalrenor.rtfs.records.HttpClientConfiguration;
import org.jalrenor.rtfs.records.validation.MemberValidationContext;
import org.jalrenor.rtfs.records.validation.RemoteRepoValidationContext;
import org.jalrenor.rtfs.records.validation.RepoComparisonContext;
import org.jalrenor.rtfs.records.validation.ValidationContext;

@Slf4j
@RequiredArgsConstructor
@SuppressWarnings("java:S3740")
public class MigrationReadinessServiceImpl implements MigrationReadinessService {

    private final ArtifactoryBridge sourceArtifactoryBridge;
    private final RtfsBridge sourceRtfsBridge;
    /**
     * Used only for peers: domain and password feed each token request, and domain also forms the
     * host name of each peer bridge.
     */
    private final String domain;
    private final String password;

    /**
     * A failed ping stops the run before any configuration is read. The catch here covers the
     * source configuration read; exceptions from the verify steps pass through unchanged.
     */
    @Override
    public void isReadyForMigration() throws RtfsReadyException {
        try {
            log.info("Starting validation for migration readiness...");
            verifyConnectionToRTFS();
            verifyConsistentRepoConfigurationModificationTime();
            List<FederatedConfigInfo> sourceRepoConfigurations = sourceArtifactoryBridge.getReposConfiguration();
            verifyNoSelfMembers(sourceRepoConfigurations);
            verifyConsistentRepoConfigurationFull(sourceRepoConfigurations);
            log.info("Customer is ready for migration.");
        } catch (ArtifactoryBridgeException e) {
            log.error("Failed to retrieve repositories configuration from source Artifactory: {}", e.getMessage(), e);
            throw new RtfsReadyException("Failed to retrieve repositories configuration from source Artifactory: " + e.getMessage(), e);
        }
    }

    /**
     * Any RtfsBridgeException from the ping becomes RtfsConnectionException, with a message naming
     * the RTFS URL; the ping is not retried.
     */
    private void verifyConnectionToRTFS() throws RtfsConnectionException {
        try {
            log.info("Verifying connection to RTFS at {}", sourceRtfsBridge.getServiceApiUrl());
            sourceRtfsBridge.pingRTFS();
            log.info("Successfully verified connection to RTFS.");
        } catch (RtfsBridgeException e) {
            String errorMsg = "Connection to RTFS at " + sourceRtfsBridge.getServiceApiUrl() +
                    " could not be established. This may be due to RTFS not being enabled or a failure in the network pre-configuration. " +
                    "Please check your settings to ensure RTFS is properly configured and enabled.";
            log.error(errorMsg, e);
            throw new RtfsConnectionException(errorMsg, e);
        }
    }

    /**
     * A non-empty set of inconsistent repositories and an ArtifactoryBridgeException while reading
     * it both produce only warnings, so neither stops the readiness check.
     */
    private void verifyConsistentRepoConfigurationModificationTime() {
        try {
            log.info("Verifying repository configuration at {}", sourceArtifactoryBridge.getServiceApiUrl());
            Set<String> inconsistentRepos = sourceArtifactoryBridge.getInconsistentRepos();
            if (inconsistentRepos.isEmpty()) {
                log.info("Repository configuration is valid.");
            } else {
                log.warn("Repository configuration have inconsistent modification timestamps for repos: {}.", inconsistentRepos);
                log.warn("This is not a blocker for migration, but it's recommended to resolve these inconsistencies.");
            }
        } catch (ArtifactoryBridgeException e) {
            String errorMsg = "Failed to verify repository configuration at " + sourceArtifactoryBridge.getServiceApiUrl();
            log.warn(errorMsg, e);
            log.warn("This is not a blocker for migration, It just mean that it is possible that some repositories have inconsistent modification timestamps. It is recommended to resolve these inconsistencies.");
        }
    }

    /**
     * A self member is one whose remote URL exactly equals the source bridge's service URL. A
     * single such member in any repository aborts the check.
     */
    private void verifyNoSelfMembers(Collection<FederatedConfigInfo> reposConfiguration) throws SelfMemberException {
        Set<ExtendedMirrorMemberInfo> selfMembers = reposConfiguration.stream()
                .flatMap(repoConfig -> repoConfig.getMembers().stream())
                .filter(member -> member.getRemoteUrl().equals(sourceArtifactoryBridge.getServiceApiUrl()))
                .collect(Collectors.toSet());

        if (selfMembers.isEmpty()) {
            log.info("No self members found in the repositories configuration. This is the valid state.");
        } else {
            log.error("Illegal state: repositories with 2 or more local members configuration found: {}.", selfMembers);
            throw new SelfMemberException("Repositories configuration contains self members. Please remove self members from the configuration before proceeding with migration.");
        }
    }

    /**
     * For each SaaS remote member of the federated repositories:
     * - Retrieve the repositories configuration of the remote member
     * - For each repository pointing to the other side, check that exactly one member points to it,
     *   that the target repository exists, and that the enabled flag and member count match
     */
    private void verifyConsistentRepoConfigurationFull(Collection<FederatedConfigInfo> sourceRepoConfigurations) throws InconsistentRepoConfigException {
        log.info("Verifying federated repository configuration consistency across all members...");

        // Step 1: Connect once to each remote member and store their configurations
        Map<String, List<FederatedConfigInfo>> remoteConfigurationsByUrl = getRemoteConfigurations(sourceRepoConfigurations);

        // Step 2: For each remote configuration, verify consistency with source
        Map<String, List<String>> inconsistencyMessages = verifyAllRemoteConfigurations(sourceRepoConfigurations, remoteConfigurationsByUrl);

        // Step 3: Handle any inconsistencies
        logAndThrowInconsistenciesIfPresent(inconsistencyMessages);
    }

    /**
     * Every SaaS URL is tried before anything is thrown, so the message lists all unreachable
     * peers rather than just the first. All such failures share the key "connection_error".
     * Non-SaaS URLs are skipped with a warning and are never compared afterwards.
     */
    private Map<String, List<FederatedConfigInfo>> getRemoteConfigurations(Collection<FederatedConfigInfo> sourceRepoConfigurations) throws InconsistentRepoConfigException {
        Set<String> remoteUrls = extractRemoteUrls(sourceRepoConfigurations);
        Map<String, List<FederatedConfigInfo>> remoteConfigurationsByUrl = new HashMap<>();
        Map<String, List<String>> connectionErrors = new HashMap<>();

        for (String remoteUrl : remoteUrls) {
            if (!isSaasUrl(remoteUrl)) {
                log.warn("Skipping verification for self-hosted member: {}", remoteUrl);
                continue;
            }
            try {
                List<FederatedConfigInfo> remoteConfigs = fetchRemoteConfiguration(remoteUrl);
                remoteConfigurationsByUrl.put(remoteUrl, remoteConfigs);
            } catch (Exception e) {
                log.error("Failed to retrieve configuration from remote member {}: {}", remoteUrl, e.getMessage());
                addInconsistency(connectionErrors, "connection_error",
                        "Failed to verify configuration with remote member " + remoteUrl + ": " + e.getMessage());
            }
        }

        // Handle connection errors as inconsistencies
        if (!connectionErrors.isEmpty()) {
            handleConnectionErrors(connectionErrors);
        }
        return remoteConfigurationsByUrl;
    }

    /**
     * Collecting into a set means a peer used by many repositories is contacted only once. URLs
     * containing the placeholder text are left out and never contacted.
     */
    private Set<String> extractRemoteUrls(Collection<FederatedConfigInfo> sourceRepoConfigurations) {
        return sourceRepoConfigurations.stream()
                .flatMap(repo -> repo.getMembers().stream())
                .map(MirrorMemberInfo::getRemoteUrl)
                .filter(url -> !url.contains("<base-url-placeholder>"))
                .collect(Collectors.toSet());
    }

    /**
     * A substring test on the whole URL that matches either of two host fragments. It is
     * protected, so a subclass can change which peers are contacted.
     */
    protected boolean isSaasUrl(String url) {
        return url.contains("jfrog.io") || url.contains(".jfrogdev.org");
    }

    protected List<FederatedConfigInfo> fetchRemoteConfiguration(String remoteUrl) throws MigrationException {
        // Get a token for the remote member
        String customerTechName = TokenProvider.extractCustomerTechName(remoteUrl);
        log.info("Retrieving repository configuration from remote member: {}", remoteUrl);
        String remoteToken = TokenProvider.getAccessToken(domain, customerTechName, password, 60000);

        // Create bridge and fetch configuration
        ArtifactoryBridge remoteBridge = createRemoteBridge(remoteToken, customerTechName, domain);
        return remoteBridge.getReposConfiguration();
    }

    /**
     * Every peer gets the same fixed client settings. The token is given to the client both
     * through a supplier and as a plain value.
     */
    private ArtifactoryBridge createRemoteBridge(String remoteToken, String customerName, String domain) {
        HttpClientConfiguration httpConfig = new HttpClientConfiguration(50, 50, 60000, 30, 3, false);
        HttpClient remoteHttpClient = new HttpClientImpl(() -> remoteToken, remoteToken, httpConfig);
        return new ArtifactoryBridgeImpl(remoteHttpClient, "https://" + customerName + "." + domain + "/artifactory/api/federation");
    }

    /**
     * Always throws. Each recorded error becomes one "- " line under a shared heading, in the
     * map's iteration order.
     */
    private void handleConnectionErrors(Map<String, List<String>> connectionErrors) throws InconsistentRepoConfigException {
        StringBuilder errorMsg = new StringBuilder("Failed to connect to the following remote members:\n");
        connectionErrors.values().stream()
                .flatMap(Collection::stream)
                .forEach(error -> errorMsg.append("- ").append(error).append("\n"));
        throw new InconsistentRepoConfigException(errorMsg.toString());
    }

    /**
     * Merges the results for every peer into one map, so a repository key that fails against two
     * peers holds the messages from both in one list.
     */
    private Map<String, List<String>> verifyAllRemoteConfigurations(
            Collection<FederatedConfigInfo> sourceConfigs,
            Map<String, List<FederatedConfigInfo>> remoteConfigurationsByUrl) {

        Map<String, List<String>> allInconsistencyMessages = new HashMap<>();

        remoteConfigurationsByUrl.forEach((remoteUrl, remoteConfigs) -> {
            Map<String, List<String>> specificRemoteInconsistencies = verifyBidirectionalConsistency(
                    sourceConfigs,
                    remoteConfigs,
                    remoteUrl);
            // Merge inconsistencies
            addInconsistenciesMessages(allInconsistencyMessages, specificRemoteInconsistencies);
        });
        return allInconsistencyMessages;
    }

    /**
     * Appends rather than replaces, so lists under the same key build up; the per-peer map itself
     * is left unchanged.
     */
    private void addInconsistenciesMessages(Map<String, List<String>> allInconsistencyMessages, Map<String, List<String>> specificRemoteInconsistencies) {
        specificRemoteInconsistencies.forEach((key, messages) ->
                allInconsistencyMessages.computeIfAbsent(key, k -> new ArrayList<>()).addAll(messages));
    }

    /**
     * Returns quietly only when no key was recorded. Otherwise each issue is logged on its own and
     * added to one summary grouped by key, in HashMap order, which is then thrown.
     */
    private void logAndThrowInconsistenciesIfPresent(Map<String, List<String>> inconsistencyMessages) throws InconsistentRepoConfigException {
        if (inconsistencyMessages.isEmpty()) {
            log.info("Federated repository configurations are consistent across all members.");
            return;
        }

        StringBuilder errorSummary = new StringBuilder("Inconsistencies found in federated repository configurations:\n");
        inconsistencyMessages.forEach((repoKey, issues) -> {
            errorSummary.append("Repository '").append(repoKey).append("':\n");
            issues.forEach(issue -> {
                log.error("Repository '{}': {}", repoKey, issue);
                errorSummary.append("  - ").append(issue).append("\n");
            });
        });

        throw new InconsistentRepoConfigException(errorSummary.toString());
    }

    /**
     * Both lists are indexed by repository key; Collectors.toMap throws IllegalStateException if
     * one list holds the same key twice. Direction one checks source repositories that have a
     * member pointing at the peer URL. Direction two checks peer repositories that have a member
     * pointing at the source service URL. Both write into the same map.
     */
    private Map<String, List<String>> verifyBidirectionalConsistency(
            Collection<FederatedConfigInfo> sourceConfigs,
            Collection<FederatedConfigInfo> remoteConfigs,
            String remoteUrl) {

        Map<String, List<String>> inconsistencyMessages = new HashMap<>();

        Map<String, FederatedConfigInfo> sourceConfigMap = sourceConfigs.stream()
                .collect(Collectors.toMap(FederatedConfigInfo::getRepoKey, Function.identity()));

        Map<String, FederatedConfigInfo> remoteConfigMap = remoteConfigs.stream()
                .collect(Collectors.toMap(FederatedConfigInfo::getRepoKey, Function.identity()));

        // Check direction 1: Source -> Remote
        checkSourceToRemoteConsistency(sourceConfigs, remoteConfigMap, remoteUrl, inconsistencyMessages);

        // Check direction 2: Remote -> Source
        checkRemoteToSourceConsistency(remoteConfigs, sourceConfigMap, sourceArtifactoryBridge.getServiceApiUrl(), inconsistencyMessages);

        return inconsistencyMessages;
    }

    /**
     * This method and the next only name the two directions; each passes its arguments unchanged
     * to the shared check.
     */
    private void checkSourceToRemoteConsistency(
            Collection<FederatedConfigInfo> sourceConfigs,
            Map<String, FederatedConfigInfo> remoteConfigMap,
            String remoteUrl,
            Map<String, List<String>> inconsistencyMessages) {
        checkBidirectionalConsistency(sourceConfigs,
                remoteConfigMap,
                remoteUrl,
                inconsistencyMessages);
    }

    private void checkRemoteToSourceConsistency(
            Collection<FederatedConfigInfo> remoteConfigs,
            Map<String, FederatedConfigInfo> sourceConfigMap,
            String sourceUrl,
            Map<String, List<String>> inconsistencyMessages) {
        checkBidirectionalConsistency(remoteConfigs,
                sourceConfigMap,
                sourceUrl,
                inconsistencyMessages);
    }

    /**
     * Only repositories with a member whose URL contains the target URL are checked, so a
     * repository with no link to this peer produces no message. A structural problem, meaning no
     * single matching member or a missing target repository, stops that repository's checks before
     * the enabled-flag and member-count comparisons.
     */
    private void checkBidirectionalConsistency(
            Collection<FederatedConfigInfo> sourceRepoConfigs,
            Map<String, FederatedConfigInfo> remoteRepoConfigMap,
            String remoteUrl,
            Map<String, List<String>> inconsistencyMessages) {

        sourceRepoConfigs.stream()
                .filter(repo -> hasMemberPointingTo(repo, remoteUrl))
                .forEach(sourceRepo -> {
                    String sourceRepoKey = sourceRepo.getRepoKey();
                    // All three derived contexts wrap this one, which carries the shared map, so
                    // every message they add lands in the same map.
                    ValidationContext validationContext = new ValidationContext(
                            sourceRepoKey,
                            remoteUrl,
                            inconsistencyMessages);

                    MemberValidationContext memberValidationContext = new MemberValidationContext(validationContext, sourceRepo);
                    ExtendedMirrorMemberInfo memberInfo = validateSingleMember(memberValidationContext);
                    if (memberInfo == null) return;

                    RemoteRepoValidationContext remoteRepoValidationContext = new RemoteRepoValidationContext(validationContext, memberInfo, remoteRepoConfigMap);
                    FederatedConfigInfo remoteRepo = validateRemoteRepoExists(remoteRepoValidationContext);
                    if (remoteRepo == null) return;

                    RepoComparisonContext repoComparisonContext = new RepoComparisonContext(validationContext, memberInfo, sourceRepo, remoteRepo);
                    validateEnabledFlagConsistency(repoComparisonContext);
                    validateMemberCountConsistency(repoComparisonContext);
                });
    }

    /**
     * Matching uses contains, not equals, so a member URL that merely includes the target string
     * also counts. With two matches it records "has multiple members (2)" and returns null. The
     * empty branch cannot be reached from checkBidirectionalConsistency, because its filter
     * already requires at least one match.
     */
    private ExtendedMirrorMemberInfo validateSingleMember(MemberValidationContext context) {
        List<ExtendedMirrorMemberInfo> membersPointingToRemote = findAllMembersPointingTo(context.sourceRepo(), context.remoteUrl());

        if (membersPointingToRemote.isEmpty()) {
            context.addInconsistency("Repository " + context.sourceRepoKey() +
                    " doesn't have a member pointing to " + context.remoteUrl());
            return null;
        }

        if (membersPointingToRemote.size() > 1) {
            context.addInconsistency("Repository " + context.sourceRepoKey() +
                    " has multiple members (" + membersPointingToRemote.size() +
                    ") pointing to " + context.remoteUrl());
            return null;
        }
        return membersPointingToRemote.getFirst();
    }

    /**
     * Looks up the member's remote key in the other side's map. A missing key records a message
     * and returns null, so the caller skips the remaining comparisons.
     */
    private FederatedConfigInfo validateRemoteRepoExists(RemoteRepoValidationContext context) {
        String remoteRepoKey = context.memberInfo().getRemoteKey();
        if (!context.remoteRepoConfigMap().containsKey(remoteRepoKey)) {
            context.addInconsistency("Repository at " + context.remoteUrl() +
                    " is missing repository: " + remoteRepoKey);
            return null;
        }
        return context.remoteRepoConfigMap().get(remoteRepoKey);
    }

    /**
     * Compares the member's enabled flag on this side with the target repository's own flag. For
     * example, a member with enabled=true against a repository with enabled=false records one
     * mismatch.
     */
    private void validateEnabledFlagConsistency(RepoComparisonContext context) {
        boolean sourceMemberEnabled = context.memberInfo().isEnabled();
        boolean remoteRepoEnabled = context.remoteRepo().isEnabled();

        if (sourceMemberEnabled != remoteRepoEnabled) {
            context.addInconsistency("Enabled flag mismatch: member pointing to " +
                    context.remoteUrl() + " has enabled=" + sourceMemberEnabled +
                    ", but remote repo has enabled=" + remoteRepoEnabled);
        }
    }

    /**
     * Compares only total member counts, not which URLs the members hold. A source repository with
     * 3 members against a peer repository with 2 records "Member count mismatch: source has 3
     * members, remote has 2 members".
     */
    private void validateMemberCountConsistency(RepoComparisonContext context) {
        if (context.sourceRepo().getMembers().size() != context.remoteRepo().getMembers().size()) {
            context.addInconsistency("Member count mismatch: source has " +
                    context.sourceRepo().getMembers().size() +
                    " members, remote has " +
                    context.remoteRepo().getMembers().size() +
                    " members");
        }
    }

    private List<ExtendedMirrorMemberInfo> findAllMembersPointingTo(FederatedConfigInfo repo, String remoteUrl) {
        return repo.getMembers().stream()
                .filter(m -> m.getRemoteUrl().contains(remoteUrl))
                .toList();
    }

    private boolean hasMemberPointingTo(FederatedConfigInfo repo, String remoteUrl) {
        return repo.getMembers().stream()
                .anyMatch(member -> member.getRemoteUrl().contains(remoteUrl));
    }

    /**
     * Groups messages under the given key and creates the list on first use. It is called only for
     * connection errors, under "connection_error".
     */
    private void addInconsistency(Map<String, List<String>> inconsistencyMessages, String repoKey, String message) {
        inconsistencyMessages.computeIfAbsent(repoKey, k -> new ArrayList<>()).add(message);
    }
}
