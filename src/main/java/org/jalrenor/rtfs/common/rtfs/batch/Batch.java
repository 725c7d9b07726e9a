package org.jalrenor.rtfs.common.rtfs.batch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.jalrenor.common.JsonUtils;
import org.jalrenor.rtfs.common.rtfs.streams.events.Event;
import org.jalrenor.rtfs.common.rtfs.streams.events.PropagationEvent;
import org.jalrenor.rtfs.dto.properties.NodePath;

/**
 * Collects propagation events keyed by node path, with a running success count.
 */
public class Batch {

    @Getter
    protected Map<NodePath, Event> events = new HashMap<>();  //TODO: This class needs to be better, no hash map!!!!!!!!!
    @Getter
    protected int successCount = 0;


    /**
     * Not synchronized; callers sharing a batch across threads must coordinate.
     */
    public void promoteSuccessCount() {
        successCount = successCount + 1;
    }

    public void addEventsToBatch(List<? extends PropagationEvent> propagationEvents) {
        propagationEvents.forEach(this::addEvent);
    }

    /**
     * A later event with the same parent path and name replaces the earlier one, so only the latest
     * survives.
     */
    public void addEvent(PropagationEvent event) {
        // A path with no slash is stored under parent ".", so "x" becomes (".", "x").
        if (!event.getPath().contains("/")) {
            events.put(new NodePath(".", event.getPath()), event);
        } else {
            // For "a/b/c" the key is ("a/b", "c").
            int lastSlash = event.getPath().lastIndexOf('/');
            events.put(new NodePath(event.getPath().substring(0, lastSlash), event.getPath().substring(lastSlash + 1)), event);
        }
    }

    /**
     * Each event is serialized to JSON; the order follows HashMap iteration, not insertion order.
     */
    public List<String> getMessages() {
        return events.values().stream().map(event -> JsonUtils.getInstance().valueToString(event)).toList();
    }
}
