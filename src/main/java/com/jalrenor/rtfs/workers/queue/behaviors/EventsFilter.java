package com.jalrenor.rtfs.workers.queue.behaviors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.rtfs.streams.events.ArtifactEvent;
import org.jalrenor.rtfs.common.rtfs.streams.events.EventType;

@Slf4j
public class EventsFilter {

    /**
     * Merges the events of one batch per path. Null, empty or one-event input is returned
     * unchanged. Within a path the input order is kept, but the order between paths in the result
     * is unspecified. The event objects themselves may be modified.
     */
    public Collection<ArtifactEvent> filterAndMergeEvents(Collection<ArtifactEvent> artifactEvents) {
        // no point in filtering if there are no events or a single event.
        if (artifactEvents == null || artifactEvents.isEmpty() || artifactEvents.size() < 2) {
            return artifactEvents;
        }
        // Group the events by their path
        Map<String, List<ArtifactEvent>> eventsByPath = new HashMap<>();
        // Events keep their input order inside each path list, and every rule below depends on
        // that order.
        artifactEvents.forEach(
                artifactEvent ->
                        eventsByPath.compute(artifactEvent.getPath(), (path, events) -> {
                            if (events == null) {
                                events = new ArrayList<>();
                            }
                            events.add(artifactEvent);
                            return events;
                        }));

        // Only the map is copied. The lists are shared, so each step below edits them in place.
        Map<String, List<ArtifactEvent>> copy = Map.copyOf(eventsByPath);
        // Order matters. For example, [create, update, delete] becomes [create, delete] here, and
        // the next step then removes both.
        removeUpdateAndPropsBeforeDeleteEvent(copy);
        removeCreateThatComesWithDelete(copy);
        removeDeleteBeforeCreate(copy);
        mergeEvents(copy);

        // return from Map
        return copy.values().stream().flatMap(Collection::stream).toList();
    }

    /**
     * Drops update and props events that come before a delete on the same path. For example,
     * [update, props, delete] becomes [delete].
     */
    private void removeUpdateAndPropsBeforeDeleteEvent(Map<String, List<ArtifactEvent>> eventsByPath) {
        BehaviourStrategy behaviourStrategy = EventsFilter.BehaviourStrategy.builder()
                .eventTypeEliminates(EventType.delete)
                .eventTypesToEliminate(Set.of(EventType.update, EventType.props))
                .build();
        eliminateEvents(eventsByPath, behaviourStrategy);
    }

    /**
     * Drops a create together with the delete that follows it. For example, [create, delete]
     * becomes an empty list, and that path then adds nothing to the result.
     */
    private void removeCreateThatComesWithDelete(Map<String, List<ArtifactEvent>> eventsByPath) {
        BehaviourStrategy behaviourStrategy = EventsFilter.BehaviourStrategy.builder()
                .eventTypeEliminates(EventType.delete)
                .eventTypesToEliminate(Set.of(EventType.create))
                .addSelfEventToEliminate(true)
                .build();
        eliminateEvents(eventsByPath, behaviourStrategy);
    }

    /**
     * Keeps only the create when a delete comes before it. For example, [delete, create] becomes
     * [create].
     */
    private void removeDeleteBeforeCreate(Map<String, List<ArtifactEvent>> eventsByPath) {
        BehaviourStrategy behaviourStrategy = EventsFilter.BehaviourStrategy.builder()
                .eventTypeEliminates(EventType.create)
                .eventTypesToEliminate(Set.of(EventType.delete))
                .build();
        eliminateEvents(eventsByPath, behaviourStrategy);
    }

    /**
     * Candidates are removed only when an eliminator comes after them. Candidates after the last
     * eliminator are kept, and an eliminator with no candidates before it is kept as well.
     */
    private void eliminateEvents(Map<String, List<ArtifactEvent>> eventsByPath, BehaviourStrategy behaviourStrategy) {
        Set<EventType> eventTypesToEliminate = behaviourStrategy.getEventTypesToEliminate();
        EventType eventTypeEliminates = behaviourStrategy.getEventTypeEliminates();
        boolean addSelfEventToEliminate = behaviourStrategy.isAddSelfEventToEliminate();
        eventsByPath.forEach((path, events) -> {
            // skip for a single event
            if (events.size() < 2) {
                return;
            }
            List<ArtifactEvent> eventsToBeRemove = new ArrayList<>();
            List<ArtifactEvent> candidatesToBeRemoved = new ArrayList<>();
            events.forEach( // get events to be removed
                    artifactEvent -> {
                        EventType eventType = artifactEvent.getEventType();
                        // if I have event for removal I'll add it to the candidates
                        if (eventTypesToEliminate.contains(eventType)) {
                            log.debug("Found candidate for removal: {}", artifactEvent);
                            candidatesToBeRemoved.add(artifactEvent);
                        } else if (eventType == eventTypeEliminates && !candidatesToBeRemoved.isEmpty()) { // the eliminator removes all candidates found before it
                            log.debug("Found eliminator for removal: {} with type {}", path, eventType);
                            eventsToBeRemove.addAll(candidatesToBeRemoved);
                            candidatesToBeRemoved.clear();
                            if (addSelfEventToEliminate) {
                                eventsToBeRemove.add(artifactEvent);
                            }
                        }
                    });
            // Removal is collected first and applied after the loop, because the list is being
            // iterated inside forEach.
            events.removeAll(eventsToBeRemove);
        });
    }

    /**
     * Reduces each path with two or more events to a single event. That event is the last one,
     * given the type and id of the event with the lowest type code.
     */
    private void mergeEvents(Map<String, List<ArtifactEvent>> eventsByPath) {
        eventsByPath.forEach((path, artifactEvents) -> {
            // skip for a single event
            if (artifactEvents.size() < 2) {
                return;
            }
            // Sorted on a copy so the path's own order still identifies the last event.
            ArtifactEvent highestPrioritizedEvent = findHighestEvent(new ArrayList<>(artifactEvents));
            ArtifactEvent lastEvent = artifactEvents.get(artifactEvents.size() - 1);
            lastEvent.setEventType(highestPrioritizedEvent.getEventType());
            lastEvent.setEventId(highestPrioritizedEvent.getEventId());
            artifactEvents.clear();
            artifactEvents.add(lastEvent);
        });
    }

    private ArtifactEvent findHighestEvent(List<ArtifactEvent> artifactEvents) {
        // Get the event type with the highest priority
        Comparator<ArtifactEvent> byEventType = Comparator
                .comparingInt(artifactEvent -> artifactEvent.getEventType().code());
        // The sort is stable, so when two events share a type code, the earlier one wins.
        artifactEvents.sort(byEventType);
        return artifactEvents.get(0);
    }


    @Builder
    @Getter
    static class BehaviourStrategy {
        Set<EventType> eventTypesToEliminate;
        EventType eventTypeEliminates;
        //if we should remove the event that has the eventTypeEliminates
        boolean addSelfEventToEliminate;
    }

}
