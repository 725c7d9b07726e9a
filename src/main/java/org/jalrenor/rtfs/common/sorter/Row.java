/*
 * Holds one query result row whose public fields map to the JSON keys named in each annotation,
 * with null fields left out on writing. Depth, path and name have getters because the sort
 * comparator reads them, and itemInfos nests further rows under the same mapping.
 */
package org.jalrenor.rtfs.common.sorter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Single result row of a query, read from and written to the temporary files while sorting.
 */
@Slf4j
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(value = {"itemRepo", "itemPath", "itemName", "itemType", "itemDepth"}, alphabetic = true)
public class Row {

    @JsonProperty("repo")
    public String itemRepo;

    @Getter
    @JsonProperty("path")
    public String itemPath;

    @Getter
    @JsonProperty("name")
    public String itemName;

    @Getter
    @JsonProperty("depth")
    public Integer itemDepth;

    @JsonProperty("modified")
    public String itemModified;

    @JsonProperty("type")
    public ItemTypeEnum itemType;

    @JsonProperty("sha256")
    public String itemSha2;
    @JsonProperty("actual_sha1")
    public String itemActualSha1;
    @JsonProperty("actual_md5")
    public String itemActualMd5;

    @JsonProperty("size")
    public Long itemSize;

    // A key containing a dot is a plain JSON name here; Jackson does not read it as a nested path.
    @JsonProperty("item.props_modified")
    public String itemInfosPropsModified;
    @JsonProperty("item.props_md5")
    public String itemInfosPropsMd5;

    @JsonProperty("item.infos")
    public List<Row> itemInfos;
}
