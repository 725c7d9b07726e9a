package org.jalrenor.rtfs.common.jpd;

import java.util.Optional;
import java.util.Set;

import org.jalrenor.rtfs.common.exception.JpdManagementException;
import org.jalrenor.rtfs.common.rtfs.members.FullMember;
import org.jalrenor.rtfs.common.rtfs.members.Member;

/**
 * The remote platforms (JPDs) this service knows, by id.
 */
public interface RemoteJpdManagementService {

    /**
     * @return the id of the platform with the config's URL, added first when unknown
     */
    String addJpdConfig(JpdConfig jpdConfig);

    JpdConfig getJpdConfig(String jpdId) throws JpdManagementException;

    Optional<JpdConfig> getJpdConfigByURL(String platformUrl);

    Set<String> getAllUrls();

    /**
     * @return the members, each with the id of its platform, added first when unknown
     */
    Set<Member> addNewJpds(Set<FullMember> fullMembers);

    void setPlatformUrl(String platformUrl, String newPlatformUrl);
}
