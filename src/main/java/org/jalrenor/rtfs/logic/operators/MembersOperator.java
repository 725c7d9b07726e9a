/*
 * Removes the local platform's own entry from each request's member set. The local base URL is
 * looked up once through LocalJpdService. A member counts as local when its platform URL starts
 * with that value and its repo key equals the request's source repo key.
 */
package org.jalrenor.rtfs.logic.operators;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.data.FullValidationInfoRequest;
import org.jalrenor.rtfs.common.jpd.JpdCacheException;
import org.jalrenor.rtfs.common.jpd.LocalJpdService;
import org.jalrenor.rtfs.common.operators.FederatedConfigChangeOperator;
import org.jalrenor.rtfs.common.operators.ResponseHolder;
import org.jalrenor.rtfs.common.operators.ValidationContext;
import org.jalrenor.rtfs.common.rtfs.members.FullMember;

@Slf4j
@AllArgsConstructor
public class MembersOperator implements FederatedConfigChangeOperator {

  private final LocalJpdService localJpdService;

  @Override
  public void operate(
      List<FullValidationInfoRequest> interceptorInfos,
      ResponseHolder responseHolder,
      ValidationContext context) {
    try {
      // The lookup runs once, before the loop. If it fails, no request's members are changed.
      String host = localJpdService.getJpd("rtfs_no_tenant");
      interceptorInfos.forEach(
          infoRequest -> {
            // Even in case of delete operation, the members can still be defined so they can be
            // filtered here:
            Optional<FullMember> localMember =
                infoRequest.getMembers().stream()
                    .filter(
                        member ->
                            member.getPlatformUrl().startsWith(host)
                                && member.getRepoKey().equals(infoRequest.getSourceRepoKey()))
                    .findFirst();
            // Only the first match is removed. The removal changes the request's own member
            // collection in place, so anything that reads getMembers afterwards no longer sees it.
            localMember.ifPresent(member -> infoRequest.getMembers().remove(member));
          });
    } catch (JpdCacheException e) {
      String publicMessage = "Error getting url for local jpd from artifactory";
      String errorMessage = String.format("%s due to: %s", publicMessage, e.getMessage());
      log.error(errorMessage);
      // Every request in the batch gets the same generic message with status 500. The detailed
      // cause goes only to the log.
      interceptorInfos.forEach(
          infoRequest ->
              responseHolder.addError(infoRequest.getSourceRepoKey(), publicMessage, 500));
    }
  }
}
