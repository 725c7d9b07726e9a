package org.jalrenor.rtfs.sync.streamer;

import java.util.Comparator;

import lombok.Getter;
import lombok.Setter;

/**
 * One item of a sorted file list, as FileStreamer reads it. Items order by depth, then path, then
 * name, as the sorter writes them; any item comes before null, the end of a list.
 */
@Getter
@Setter
public class StreamElement implements Comparable<StreamElement> {

    private static final Comparator<StreamElement> ORDER = Comparator.comparingInt(StreamElement::getDepth)
            .thenComparing(StreamElement::getPath)
            .thenComparing(StreamElement::getName);

    private String path;
    private String name;
    private String type;
    private String sha1;
    private String sha2;
    private String md5;
    private String propsMd5;
    private int depth;
    private long length;
    private long modified;
    private Long propModified;

    /**
     * The path in the repo: the name alone at the root, whose path is "".
     */
    public String getFullPath() {
        return path == null || path.isEmpty() ? name : path + "/" + name;
    }

    @Override
    public int compareTo(StreamElement other) {
        return other == null ? -1 : ORDER.compare(this, other);
    }
}
