package org.jalrenor.rtfs.common.jpd;

/**
 * The remote platforms (JPDs) this service knows, by id.
 */
public interface RemoteJpdManagementService {

    /**
     * @return the id of the platform with the config's URL, added first when unknown
     */
    String addJpdConfig(JpdConfig jpdConfig);
}
