/*
 * Writes each sorted batch of rows as JSON to a randomly numbered file under the data directory's
 * tmp/work/fullSync folder and records the file. It then empties the set so the caller can refill
 * it for the next batch.
 */
package org.jalrenor.rtfs.common.sorter;

import java.io.File;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.SortedSet;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.JsonUtils;

@Slf4j
public class SortedFileTree {

    private final Random random = new SecureRandom();

    @Getter
    private final List<File> files = new ArrayList<>();

    public void addSortedFileTree(SortedSet<Row> elements, Path dataDirPath) {
        File file = new File(dataDirPath + "/tmp/work/fullSync/" + random.nextInt(Integer.MAX_VALUE) + ".json");
        JsonUtils.getInstance().writeValue(file, elements);
        files.add(file);
        elements.clear();
    }
}
