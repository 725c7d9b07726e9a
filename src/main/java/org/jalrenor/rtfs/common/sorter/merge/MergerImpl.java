package org.jalrenor.rtfs.common.sorter.merge;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.JsonUtils;
import org.jalrenor.rtfs.common.sorter.Row;

/**
 * NWay merge mechanism<br>
 * Merge multiple, uniformly sorted files, to one single file
 */
@Slf4j
public class MergerImpl implements Merger {

    /**
     * Maps each row waiting in the queue to the parser of the file it was read from.
     */
    private final Map<Row, JsonParser> mapObjectToParser;


    /**
     * Rows waiting to be written, ordered by the comparator
     */
    private final PriorityQueue<Row> priorityQueue;
    /**
     * For each file we hold the parser so we can read the files any time
     */
    @VisibleForTesting
    private final List<JsonParser> parsers;

    /**
     * Output shape: newline, "{", newline, "results" key, then "[" and the rows, closed by "]" and
     * "}".
     */
    public static final String QUERY_PREFIX = "\n{\n\"results\" : [ ";

    /**
     * The queue, map and parser list are fields, so an instance must not run two merges at once.
     */
    public MergerImpl(Comparator<Row> comparator) {
        this.priorityQueue = new PriorityQueue<>(comparator);
        this.mapObjectToParser = new HashMap<>();
        this.parsers = new ArrayList<>();
    }

    @Override
    public void merge(List<File> files, OutputStream mergedOutput) throws IOException {
        // One file is already fully sorted, so its bytes are copied without parsing. With no
        // files, the loop writes an empty results array.
        if (files.size() == 1) {
            handleSingleFile(files.get(0), mergedOutput);
            return;
        }
        try {
            initialize(files);
            writeToMergedFile(mergedOutput);
        } finally {
            //close all the parsers
            for (JsonParser parser : parsers) {
                if (parser != null) {
                    parser.close();
                }
            }
        }
    }

    private void handleSingleFile(File file, OutputStream mergedOutput) throws IOException {
        try (FileInputStream inputStream = new FileInputStream(file)) {
            // Add prefix
            addResultsPrefixToFile(mergedOutput);
            // This loads the whole file into memory. The file's own brackets become the results
            // array.
            mergedOutput.write(inputStream.readAllBytes());
            mergedOutput.write(JsonToken.END_OBJECT.asByteArray());
        } catch (IOException e) {
            log.error("Failed to handle single sorted file due to: {}", e.getMessage());
            log.debug("Failed to handle single sorted file due to:", e);
            throw new IOException("Failed to handle single sorted file due to:  ", e);
        }
    }

    void writeToMergedFile(OutputStream mergedOutput) throws IOException {
        boolean isFirst = true;
        try {
            mergedOutput.write(QUERY_PREFIX.getBytes());
            while (!priorityQueue.isEmpty()) {
                // A comma goes before every row except the first.
                if (!isFirst) {
                    mergedOutput.write(",".getBytes());
                }
                Row itemOnPriority = priorityQueue.poll();
                // Row has no equals or hashCode, so keys match by identity. Equal rows from
                // different files keep their own parsers.
                JsonParser parser = mapObjectToParser.remove(itemOnPriority);

                //Write the smallest row and advance its parser to the next row
                mergedOutput.write(JsonUtils.getInstance().writeValueAsString(itemOnPriority).getBytes());
                if (isFirst) {
                    isFirst = false;
                }
                // Refilling only from the file just used keeps at most one row per file in the
                // queue. So the polled row is always the smallest left overall.
                getNextRow(parser);
            }
            mergedOutput.write(JsonToken.END_ARRAY.asByteArray());
            mergedOutput.write(JsonToken.END_OBJECT.asByteArray());
        } catch (IOException e) {
            log.error("Failed to merge sorted files due to: {}", e.getMessage());
            log.debug("Failed to merge sorted files due to:", e);
            throw new IOException("Failed to merge sorted files due to:  ", e);
        }
    }


    /**
     * Handler for all the segmented files.
     * Takes the first row in each file and insert them to the internal members (@see MergerImpl.priorityQueue / mapObjectToParser).
     *
     * @param files - collection of data files.
     *
     */
    void initialize(List<File> files) throws IOException {
        for (File file : files) {
            try {
                // The parser is listed before its first token is checked, so merge closes it even
                // if the check fails. The IllegalStateException is not an IOException and passes
                // this catch unwrapped.
                FileInputStream fileInputStream = new FileInputStream(file);
                JsonParser parser = JsonUtils.getInstance().createParser(fileInputStream);
                parsers.add(parser);

                //Advance the parser to next token
                if (parser.nextToken() != JsonToken.START_ARRAY) {
                    // Invalid input data
                    throw new IllegalStateException("Expected an array");
                }
                // The first row of each file seeds the queue. An empty array adds nothing.
                getNextRow(parser);
            } catch (IOException e) {
                log.error("Failed to initialize during in memory merge due to: {}", e.getMessage());
                log.debug("Failed to initialize during in memory merge due to:", e);
                throw new IOException("Failed to initialize during in memory merge due to: ", e);
            }
        }
    }

    /**
     * Attempt to read next {@link Row} from the temporary file.
     * <br>
     * If a new row is found, it is put into {@link MergerImpl#mapObjectToParser} together with its parser
     * and added to {@link MergerImpl#priorityQueue}.
     *
     * @param parser parser of the temporary file
     *
     * @throws IOException in case of parsing errors
     */
    protected void getNextRow(JsonParser parser) throws IOException {
        //END_ARRAY means end of all rows
        if (parser.nextToken() != JsonToken.END_ARRAY) {
            // readValue consumes the whole object. The next nextToken then gives the next row's
            // start or END_ARRAY.
            Row nextObjToPush = JsonUtils.getInstance().readValue(parser, Row.class);
            mapObjectToParser.put(nextObjToPush, parser);
            priorityQueue.add(nextObjToPush);
        }
    }

    public void addResultsPrefixToFile(OutputStream outputStream) throws IOException {
        // This leaves out "[" because the copied file brings its own array brackets.
        String res = QUERY_PREFIX.substring(0, QUERY_PREFIX.indexOf("["));
        outputStream.write(res.getBytes());
    }
}
