/*
 * Pairs a File with a repoKey string; Lombok generates the two-argument constructor and the
 * getters.
 */
package org.jalrenor.rtfs.sync;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class FileWrapper {
    private final File file;
    private final String repoKey;

    @Override
    public String toString() {
        return file.getName();
    }
}
