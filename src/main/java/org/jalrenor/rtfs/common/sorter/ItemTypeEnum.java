package org.jalrenor.rtfs.common.sorter;

/**
 * The type of a repo item, as the file list query gives it and the sorted list keeps it.
 */
public enum ItemTypeEnum {
    file("file"),
    folder("folder");

    public final String signature;

    ItemTypeEnum(String signature) {
        this.signature = signature;
    }
}
