/*
 * Holds one mirror target as a remote URL plus remote repository key, with a direction and an
 * enabled flag. Equality and hashing use only the URL and key.
 */
package org.jalrenor.rtfs.dto.member;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MirrorMemberInfo {
    private String remoteUrl;
    private String remoteKey;
    @EqualsAndHashCode.Exclude
    private MirrorMode mode;
    @EqualsAndHashCode.Exclude
    private boolean enabled = true;

    /**
     * The enabled field keeps its initializer value of true, because this constructor never
     * assigns it.
     */
    public MirrorMemberInfo(String url, String remoteKey, MirrorMode mode) {
        remoteUrl = url;
        this.mode = mode;
        this.remoteKey = remoteKey;
    }

    public MirrorMemberInfo(String url, String remoteKey) {
        this(url, remoteKey, MirrorMode.bidirectional);
    }

    /**
     * Compares the joined form, so URL "a/b" with key "c" matches URL "a" with key "b/c".
     */
    public boolean isSame(String remoteUrl, String remoteKey) {
        return getRemoteUrlWithRepoKey().equals(remoteUrl + "/" + remoteKey);
    }

    /**
     * JsonIgnore keeps this derived string out of the serialized JSON.
     */
    @JsonIgnore
    public String getRemoteUrlWithRepoKey() {
        return remoteUrl + "/" + remoteKey;
    }
}
