/*
 * Reads a JSON stream shaped as an object whose first field holds an array of rows, and parses
 * each element into a Row. Rows are collected in a comparator-ordered set, and that set goes to a
 * SortedFileTree whenever the batch counter reaches numberOfEntries, and once more for any rows
 * left at the end. The files the tree reports are returned. Because the set is ordered by the
 * comparator, each batch reaches the tree already sorted, and rows that compare equal are kept
 * only once.
 */
package org.jalrenor.rtfs.common.sorter.split;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.JsonUtils;
import org.jalrenor.rtfs.common.ConstantValues;
import org.jalrenor.rtfs.common.sorter.Row;
import org.jalrenor.rtfs.common.sorter.SortedFileTree;

@Slf4j
public class SplitterImpl implements Splitter {

    /**
     * The constructor always overwrites this with SYNC_AMOUNT_OF_ENTRIES_IN_FILE, so each batch handed to the file tree
     * holds at most that many rows.
     */
    long numberOfEntries = 0;
    /**
     * Rows of the current batch, ordered by the constructor's comparator. It is an instance field,
     * so every call to split on this object uses the same set.
     */
    private final TreeSet<Row> elements;
    private final Path dataDirPath;

    public SplitterImpl(Comparator<Row> rowComparator, Path dataDirPath) {
        elements = new TreeSet<>(rowComparator);
        numberOfEntries = ConstantValues.SYNC_AMOUNT_OF_ENTRIES_IN_FILE;
        this.dataDirPath = dataDirPath;
    }

    @Override
    public List<File> split(InputStream inputStream) throws IOException {
        long currentEntriesInCurrentFile = 0;
        SortedFileTree sortedFileTree = new SortedFileTree();
        //read stream by file
        try (JsonParser parser = JsonUtils
                .getInstance()
                .createParser(inputStream)) {
            // Consumes the opening brace and the first field name. If the stream does not start
            // that way, no rows are read and the files of a tree that was given nothing are
            // returned.
            if (isObjectStart(parser)) {
                assertValidResponse(parser);
                log.trace("Started handling first file");
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    //Finished reading up to numberOfEntries put all elements from tree set to n tree
                    if (currentEntriesInCurrentFile == numberOfEntries) {
                        currentEntriesInCurrentFile = 0;
                        sortedFileTree.addSortedFileTree(elements, dataDirPath);
                        log.debug("Finished handling file");


                        log.debug("Started handling next file");
                        continue;
                    }

                    Row obj = JsonUtils.getInstance().readValue(parser, Row.class);
                    elements.add(obj);
                    currentEntriesInCurrentFile++;
                }

                // Rows read after the last full batch are flushed here, so a short tail still
                // reaches the tree.
                if(!elements.isEmpty()) {
                    log.debug("Creating one last file, amount of entries: {}", elements.size());
                    sortedFileTree.addSortedFileTree(elements, dataDirPath);
                }
            }
        }
        return sortedFileTree.getFiles();
    }

    private void assertValidResponse(JsonParser parser) throws IOException {
        // This is called right after the field name, so the field's value must be an array; any
        // other value stops the split with an IllegalStateException.
        if (parser.nextToken() != JsonToken.START_ARRAY) {
            // Invalid stream data
            throw new IllegalStateException("The response from inputStream is invalid, expected an array");
        }
    }

    private boolean isObjectStart(JsonParser parser) throws IOException {
        return parser.nextToken().equals(JsonToken.START_OBJECT) &&
                parser.nextToken().equals(JsonToken.FIELD_NAME);

    }
}
