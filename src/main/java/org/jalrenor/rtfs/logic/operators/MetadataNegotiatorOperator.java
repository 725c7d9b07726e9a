/*
 * Negotiates a repository's configuration with the other federation members. Each qualifying
 * request is negotiated on its own. For an existing repo, negotiation first checks that the repo
 * is enabled, then collects each member's basic and package-type metadata from the
 * ValidationContext, keyed by platform URL. The basic part is negotiated first, then the package
 * part. Each part rejects version conflicts and, when asked, any configuration conflicts, and then
 * lets ConfigMismatchResolver merge the request's config with the members' metadata. The merged
 * JSON is written into the repo's ResponseInfo. Failures are recorded per repo key in the
 * ResponseHolder instead of being thrown out of operate.
 */
package org.jalrenor.rtfs.logic.operators;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.rtfs.common.data.ConfigModel;
import org.jalrenor.rtfs.common.data.FullValidationInfoRequest;
import org.jalrenor.rtfs.common.data.FullValidationInfoRequest.MetadataNegotiationInfo;
import org.jalrenor.rtfs.common.exception.MembersManagementException;
import org.jalrenor.rtfs.common.exception.NegotiationException;
import org.jalrenor.rtfs.common.operators.FederatedConfigChangeOperator;
import org.jalrenor.rtfs.common.operators.ResponseHolder;
import org.jalrenor.rtfs.common.operators.ResponseInfo;
import org.jalrenor.rtfs.common.operators.ValidationContext;
import org.jalrenor.rtfs.common.rtfs.members.FullMember;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.rtfs.common.rtfs.streams.events.RepoOperation;
import org.jalrenor.rtfs.dto.metadata.config.ConfigMismatchException;
import org.jalrenor.rtfs.dto.metadata.config.ConfigMismatchFinder;
import org.jalrenor.rtfs.dto.metadata.config.ConfigMismatchResolver;
import org.jalrenor.rtfs.dto.metadata.config.Conflict;
import org.jalrenor.rtfs.logic.members.MemberManagementService;

@Slf4j
public class MetadataNegotiatorOperator implements FederatedConfigChangeOperator {
  /**
   * This public message is shared by every NegotiationException thrown here, with the repo key
   * filled in. Detailed text goes to the log and the exception's internal message.
   */
  private static final String PUBLIC_MESSAGE_FORMAT = "Failed to negotiate for repo %s";
  private final MemberManagementService memberManagementService;

  public MetadataNegotiatorOperator(MemberManagementService memberManagementService) {
    this.memberManagementService = memberManagementService;
  }

  @Override
  public void operate(
      List<FullValidationInfoRequest> interceptorInfos,
      ResponseHolder responseHolder,
      ValidationContext context) {
    // Only non-delete requests that have no recorded errors and at least one member are
    // negotiated. A failure in one request does not stop the others.
    interceptorInfos.stream()
        .filter(
            fullValidationInfoRequest ->
                !RepoOperation.delete.equals(fullValidationInfoRequest.getRepoOperation()))
        .filter(
            fullValidationInfoRequest ->
                !responseHolder.hasErrors(fullValidationInfoRequest.getSourceRepoKey()))
        .filter(fullValidationInfoRequest -> !fullValidationInfoRequest.getMembers().isEmpty())
        .forEach(
            fullValidationInfoRequest ->
                negotiate(fullValidationInfoRequest, responseHolder, context));
  }

  private void negotiate(
      FullValidationInfoRequest infoRequest,
      ResponseHolder responseHolder,
      ValidationContext validationContext) {
    if (RepoOperation.delete.equals(infoRequest.getRepoOperation())) {
      log.debug("Found delete operation. No need to perform negotiation");
      return;
    }
    MetadataNegotiationInfo negotiationInfo = infoRequest.getNegotiationInfo();
    Set<FullMember> members = infoRequest.getMembers();
    String sourceRepoKey = infoRequest.getSourceRepoKey();
    try {
      // For any operation other than create, the stored config for the source repo key is loaded,
      // and a disabled repo fails before any metadata is read.
      if (!RepoOperation.create.equals(infoRequest.getRepoOperation())) {
        RepoTenantId repoTenantId = new RepoTenantId("rtfs_no_tenant", sourceRepoKey);
        if (!memberManagementService.getRepoConfig(repoTenantId).isEnabled()) {
          String errMsg =
              String.format("No negotiation can occur since the repo %s is disabled", sourceRepoKey);
          log.error(errMsg);
          throw new NegotiationException(errMsg, String.format(PUBLIC_MESSAGE_FORMAT, sourceRepoKey));
        }
      }
      Map<String, ConfigModel> metadataConfigPerMember =
          getMetadataInfoPerUrl(infoRequest.getRepoType(), members, validationContext);
      // If basic negotiation throws, package negotiation is skipped for this repo and only that
      // error is recorded.
      negotiateBasicMetadata(
          negotiationInfo, sourceRepoKey, metadataConfigPerMember, responseHolder);
      negotiatePackageMetadata(
          negotiationInfo, sourceRepoKey, metadataConfigPerMember, responseHolder);

    } catch (MembersManagementException membersManagementException) {
      // A member-management failure is recorded as a plain error with the exception's own status.
      // A negotiation failure is handed over whole through addNegotiationError.
      responseHolder.addError(
          sourceRepoKey,
          membersManagementException.getMessage(),
          membersManagementException.getStatus());
    } catch (NegotiationException negotiationException) {
      responseHolder.addNegotiationError(sourceRepoKey, negotiationException);
    }
  }

  /**
   * For each member URL, reads from the context the metadata stored under the repo type and under
   * the type name basic. Members that share a URL map to one ConfigModel, which simply receives
   * the same values again.
   */
  private Map<String, ConfigModel> getMetadataInfoPerUrl(
      String repoType, Set<FullMember> members, ValidationContext validationContext) {
    Map<String, ConfigModel> metadataConfigPerMember = new HashMap<>();
    members.forEach(
        member -> {
          String platformUrl = member.getPlatformUrl();
          String packageMetadata = validationContext.getPackageMetadata(repoType, platformUrl);
          ConfigModel config =
              metadataConfigPerMember.computeIfAbsent(platformUrl, url -> ConfigModel.builder().build());
          config.setPackageConfig(packageMetadata);
          String basicMetadata = validationContext.getPackageMetadata("basic", platformUrl);
          config.setBaseConfig(basicMetadata);
          if (log.isTraceEnabled()) {
            log.trace(
                "Retrieved package metadata for remote package type {} for member {} : {}",
                repoType,
                platformUrl,
                packageMetadata);
            log.trace("Retrieved basic metadata for member {} : {}", platformUrl, basicMetadata);
          }
        });
    return metadataConfigPerMember;
  }

  private void negotiateBasicMetadata(
      MetadataNegotiationInfo negotiationInfo,
      String repoKey,
      Map<String, ConfigModel> metadataConfigPerMember,
      ResponseHolder context)
      throws NegotiationException {
    log.trace("Starting basic metadata negotiation for repo {}", repoKey);
    // Each member's base config string is parsed into a JsonNode under its URL. The keys are
    // already unique because they come from a map.
    Map<String, JsonNode> basicMetadataPerUrl =
        metadataConfigPerMember.entrySet().stream()
            .collect(
                Collectors.toMap(
                    Map.Entry::getKey,
                    configs -> JsonUtils.getInstance().readTree(configs.getValue().getBaseConfig())));
    // Empty basic metadata from any member fails the repo before conflicts are checked or
    // resolved.
    validateNoEmptyMetadata(repoKey, basicMetadataPerUrl);
    String baseConfig = negotiationInfo.getConfig().getBaseConfig();
    String baseMetadata = negotiationInfo.getMetadataConfig().getBaseConfig();
    assertNoConflict(
        repoKey,
        baseConfig,
        baseMetadata,
        negotiationInfo.isFailUponConflicts(),
        basicMetadataPerUrl);
    ConfigMismatchResolver resolver = new ConfigMismatchResolver();
    log.trace("Starting conflict resolution for repo: {}", repoKey);
    try {
      ConfigModel oldConfig = negotiationInfo.getOldConfig();
      // The previous base config is passed to the resolver only when it exists and is not blank;
      // otherwise the resolver gets null.
      String oldBaseConfig = null;
      if (oldConfig != null && StringUtils.isNotBlank(oldConfig.getBaseConfig())) {
        oldBaseConfig = oldConfig.getBaseConfig();
      }
      JsonNode repoConfigModified =
          resolver.resolveConflicts(
              baseConfig,
              oldBaseConfig,
              baseMetadata,
              basicMetadataPerUrl
          );
      JsonNode repoConfig = JsonUtils.getInstance().readTree(baseConfig);
      // This comparison only drives the log line; the resolved config is stored either way.
      if (!repoConfig.equals(repoConfigModified)) {
        log.info(
            "Repo {} was modified during the conflict resolution for basic negotiation. Replacing the old configuration with the new one.",
            repoKey);
      }
      // The entry is created on first use, so the basic and package results for one repo land in
      // the same ResponseInfo.
      ResponseInfo responseInfo =
          context.getResponseInfoPerRepo().computeIfAbsent(repoKey, key -> new ResponseInfo());
      responseInfo.getConfig().setBaseConfig(repoConfigModified.toString());
    } catch (ConfigMismatchException e) {
      String errMsg = String.format("Error occurred during base conflict resolution due to: %s", e.getMessage());
      log.error(errMsg);
      log.debug(errMsg, e);
      // Resolver failures become a NegotiationException, which negotiate records against this
      // repo.
      throw new NegotiationException(errMsg, String.format(PUBLIC_MESSAGE_FORMAT, repoKey));
    }
  }

  private void negotiatePackageMetadata(
      MetadataNegotiationInfo negotiationInfo,
      String repoKey,
      Map<String, ConfigModel> metadataConfigPerMember,
      ResponseHolder context)
      throws NegotiationException {
    log.trace("Starting package metadata negotiation for repo {}", repoKey);
    Map<String, JsonNode> packageMetadataPerUrl =
        metadataConfigPerMember.entrySet().stream()
            .collect(
                Collectors.toMap(
                    Map.Entry::getKey,
                    configs -> JsonUtils.getInstance().readTree(configs.getValue().getPackageConfig())));
    String packageConfig = negotiationInfo.getConfig().getPackageConfig();
    String metadataPackageConfig = negotiationInfo.getMetadataConfig().getPackageConfig();
    // Conflicts are checked before deciding whether package negotiation is needed, so a version
    // conflict fails the repo even when the package config would otherwise be passed through.
    assertNoConflict(
        repoKey,
        packageConfig,
        metadataPackageConfig,
        negotiationInfo.isFailUponConflicts(),
        packageMetadataPerUrl);
    // When negotiation is skipped, the request's package config is stored unchanged, and the
    // empty-metadata check below is not applied.
    if (!shouldNegotiateOverPackageTypeConfig(
        packageConfig, repoKey, negotiationInfo.isPackageNegotiationRequired())) {
      ResponseInfo responseInfo =
          context.getResponseInfoPerRepo().computeIfAbsent(repoKey, key -> new ResponseInfo());
      responseInfo.getConfig().setPackageConfig(packageConfig);
      return;
    }
    validateNoEmptyMetadata(repoKey, packageMetadataPerUrl);
    log.trace("Starting conflict resolution for repo: {}", repoKey);
    ConfigMismatchResolver resolver = new ConfigMismatchResolver();
    try {
      ConfigModel oldConfig = negotiationInfo.getOldConfig();
      String oldPackageConfig = null;
      // As with the base config, a missing or blank old package config is passed to the resolver
      // as null.
      if (oldConfig != null && StringUtils.isNotBlank(oldConfig.getPackageConfig())) {
        oldPackageConfig = oldConfig.getPackageConfig();
      }
      JsonNode packageConfigModified =
          resolver.resolveConflicts(
              packageConfig,
              oldPackageConfig,
              metadataPackageConfig,
              packageMetadataPerUrl
          );
      JsonNode repoConfig = JsonUtils.getInstance().readTree(packageConfig);
      if (!repoConfig.equals(packageConfigModified)) {
        log.info(
            "Repo {} was modified during the conflict resolution for package negotiation. Replacing the old configuration with the new one.",
            repoKey);
      }
      ResponseInfo responseInfo =
          context.getResponseInfoPerRepo().computeIfAbsent(repoKey, key -> new ResponseInfo());
      responseInfo.getConfig().setPackageConfig(packageConfigModified.toString());
    } catch (ConfigMismatchException e) {
      String errMsg = String.format("Error occurred during package conflict resolution due to: %s", e.getMessage());
      log.error(errMsg);
      log.debug(errMsg, e);
      throw new NegotiationException(errMsg, String.format(PUBLIC_MESSAGE_FORMAT, repoKey));
    }
  }

  /**
   * Returns false only when the package config is null or parses to an empty JSON node and
   * negotiation was not required. For example, null with the flag false gives false, {} with the
   * flag true gives true, and any non-empty config gives true.
   */
  private boolean shouldNegotiateOverPackageTypeConfig(
      String packageConfig, String repoKey, boolean shouldNegotiateOverPackageTypeConfig) {
    if (packageConfig == null || JsonUtils.getInstance().readTree(packageConfig).isEmpty()) {
      if (!shouldNegotiateOverPackageTypeConfig) {
        log.debug("Not checking for package type for repo {} since there is no special config", repoKey);
        return false;
      }
    }
    return true;
  }

  /**
   * Stops at the first member whose metadata node has no entries, such as {}, and names that URL
   * in the message. An empty map passes.
   */
  void validateNoEmptyMetadata(String repoKey, Map<String, JsonNode> metadataPerUrl)
      throws NegotiationException {
    for (Map.Entry<String, JsonNode> entry : metadataPerUrl.entrySet()) {
      JsonNode metadata = entry.getValue();
      if (metadata.isEmpty()) {
        String message = String.format("Found empty metadata for url: %s", entry.getKey());
        log.error(message);
        throw new NegotiationException(message, String.format(PUBLIC_MESSAGE_FORMAT, repoKey));
      }
    }
  }

  /**
   * Version conflicts between the source metadata and the members' metadata always fail.
   * Field-level conflicts are searched for only when failUponConflicts is set.
   */
  void assertNoConflict(
      String repoKey,
      String sourceConfig,
      String sourceMetadata,
      boolean failUponConflicts,
      Map<String, JsonNode> membersMetadata)
      throws NegotiationException {
    ConfigMismatchFinder configMismatchFinder = new ConfigMismatchFinder();
    try {
      if (configMismatchFinder.isVersionConflictsExist(
          sourceMetadata, ImmutableList.copyOf(membersMetadata.values()))) {
        String message = String.format("Found version conflict for repo %s", repoKey);
        log.error(message);
        throw new NegotiationException(message, String.format(PUBLIC_MESSAGE_FORMAT, repoKey));
      }
      if (failUponConflicts) {
        Map<String, Collection<Conflict>> conflicts =
            configMismatchFinder.findConflicts(sourceConfig, sourceMetadata, ImmutableMap.copyOf(membersMetadata));
        if (!conflicts.isEmpty()) {
          String message = "Configuration conflicts with other federation members detected";
          // Found conflicts are serialized to JSON, logged with the repo key, and attached to the
          // exception as its third argument next to the generic message.
          String conflictsJson = JsonUtils.getInstance().valueToString(conflicts, true);
          String detailedMessage =
              String.format("%s for repository '%s':%n%s", message, repoKey, conflictsJson);
          log.error(detailedMessage);
          throw new NegotiationException(
              message, String.format(PUBLIC_MESSAGE_FORMAT, repoKey), conflictsJson);
        }
      }
    } catch (ConfigMismatchException e) {
      // Errors raised by the finder itself are turned into a NegotiationException with the same
      // public message.
      String errFormat = "Received error message during configuration finder: %s";
      String errMsg = String.format(errFormat, e.getMessage());
      log.error(errMsg);
      throw new NegotiationException(
          errMsg, String.format(PUBLIC_MESSAGE_FORMAT, repoKey));
    }
  }
}
