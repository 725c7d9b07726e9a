/*
 * Fetches remote package metadata for the platforms that requests refer to and stores it in the
 * shared ValidationContext. operate gathers every member's platform URL from the qualifying
 * requests into one TypesAndKeys entry per URL. populateMetadata then makes a single remote call
 * per URL for all repo types gathered there. On success, each returned type's metadata is saved
 * under that type and URL. On failure, an error is recorded for every source repo key that
 * contributed to the URL.
 */
package org.jalrenor.rtfs.logic.operators;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.JsonUtils;
import org.jalrenor.rtfs.common.data.FullValidationInfoRequest;
import org.jalrenor.rtfs.common.exception.MetadataRetrievalException;
import org.jalrenor.rtfs.common.network.rtfs.RtfsHttpBridge;
import org.jalrenor.rtfs.common.network.rtfs.request.MetadataRequest;
import org.jalrenor.rtfs.common.operators.FederatedConfigChangeOperator;
import org.jalrenor.rtfs.common.operators.ResponseHolder;
import org.jalrenor.rtfs.common.operators.ValidationContext;
import org.jalrenor.rtfs.common.rtfs.members.FullMember;
import org.jalrenor.rtfs.common.rtfs.response.FederatedResponse;
import org.jalrenor.rtfs.common.rtfs.streams.events.RepoOperation;

@Slf4j
@AllArgsConstructor
public class MetadataFetcherOperator implements FederatedConfigChangeOperator {

  private final RtfsHttpBridge rtfsHttpBridge;

  @Override
  public void operate(
      List<FullValidationInfoRequest> interceptorInfos,
      ResponseHolder responseHolder,
      ValidationContext context) {
    // We will collapse all the repo types that are referred to each member and send only one http
    // call for the information, instead of the non-collapsed infoRequest approach, for which
    // every request would have to ask for the information separately
    Map<String, TypesAndKeys> typesPerUrl = new HashMap<>();
    // Delete requests, and requests that already have errors in the response holder, are left out,
    // so they neither add types to a call nor receive errors from one.
    interceptorInfos.stream()
        .filter(
            fullValidationInfoRequest ->
                !RepoOperation.delete.equals(fullValidationInfoRequest.getRepoOperation()))
        .filter(
            fullValidationInfoRequest ->
                !responseHolder.hasErrors(fullValidationInfoRequest.getSourceRepoKey()))
        .forEach(
            fullValidationInfoRequest -> {
              Set<FullMember> members = fullValidationInfoRequest.getMembers();
              String repoType = fullValidationInfoRequest.getRepoType();
              members.stream()
                  .map(FullMember::getPlatformUrl)
                  .forEach(
                      url -> {
                        // Example: request A of type maven has members on u1 and u2, and request B
                        // of type npm has a member on u1. This gives u1 types {maven, npm} with
                        // keys {A, B}, and u2 {maven} with {A}, so two calls are made instead of
                        // three.
                        TypesAndKeys types =
                            typesPerUrl.computeIfAbsent(
                                url, platformUrl -> new TypesAndKeys(new HashSet<>(), new HashSet<>()));
                        types.addTypeAndRepoKey(repoType, fullValidationInfoRequest.getSourceRepoKey());
                      });
            });
    populateMetadata(typesPerUrl, responseHolder, context);
  }

  private void populateMetadata(
      Map<String, TypesAndKeys> typesPerUrl,
      ResponseHolder responseHolder,
      ValidationContext context) {
    typesPerUrl.forEach(
        (url, types) -> {
          try {
            Map<String, String> metadataPerType = getFromRemote(url, types.types());
            metadataPerType.forEach(
                (packageType, metadata) -> {
                  log.debug("Saving metadata for url: {} of package type {}", url, packageType);
                  context.addMetadata(packageType, url, metadata);
                });
          } catch (MetadataRetrievalException e) {
            Set<String> keys = types.keys();
            keys.forEach(repoKey -> responseHolder.addError(repoKey, e.getMessage(), e.getStatus()));
          }
        });
  }

  Map<String, String> getFromRemote(String url, Collection<String> types)
      throws MetadataRetrievalException {
    FederatedResponse metadataFromRemote =
        rtfsHttpBridge.getMetadataFromRemote(
            MetadataRequest.builder().types(types).remoteUrl(url).build());
    // The response body is read as a map from package type to that type's metadata string.
    return JsonUtils.getInstance().readValue(metadataFromRemote.entity(), Map.class);
  }

  /**
   * Sets keep types and keys unique per URL, so a type shared by several requests is asked for
   * only once.
   */
  record TypesAndKeys(Set<String> types, Set<String> keys) {
    void addTypeAndRepoKey(String type, String key) {
      types.add(type);
      keys.add(key);
    }
  }
}
