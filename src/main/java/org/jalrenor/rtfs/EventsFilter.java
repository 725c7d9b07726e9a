/*
 * Collapses a batch of artifact events into fewer events per path. filterAndMergeEvents groups the
 * events by path in arrival order, then runs three elimination passes, each described by a
 * BehaviourStrategy and carried out by the shared eliminateEvents scan. Finally it merges what is
 * left for each path into a single event. Every pass edits the same per-path lists in place, so
 * each pass sees the result of the one before.
 */
package org.jalrenor.rtfs;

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
   * Returns a new immutable list. Events for one path stay together in arrival order, while the
   * order across paths follows the map's iteration order. The event objects are reused, and
   * merging rewrites the action and event id of the one that is kept.
   */
  public List<ArtifactEvent> filterAndMergeEvents(Collection<ArtifactEvent> artifactEvents) {
    if (artifactEvents.isEmpty() || artifactEvents.size() < 2) {
      // Zero or one event has nothing to filter or merge, so the input is returned as an immutable
      // copy.
      return List.copyOf(artifactEvents);
    }
    Map<String, List<ArtifactEvent>> eventsByPath = new HashMap<>();
    artifactEvents.forEach(artifactEvent ->
        eventsByPath.compute(artifactEvent.getPath(), (path, events) -> {
          if (events == null) {
            events = new ArrayList<>();
          }
          events.add(artifactEvent);
          return events;
        })
    );

    // The copied map is immutable, but its values are the same ArrayLists, which the passes below
    // edit in place.
    Map<String, List<ArtifactEvent>> copy = Map.copyOf(eventsByPath);

    // List order is crucial
    removeUpdateAndPropsBeforeDeleteEvent(copy);
    removeCreateThatComesWithDelete(copy);
    removeDeleteBeforeCreate(copy);
    mergeEvents(copy);

    // A path whose list was emptied by the passes contributes nothing; for example, create then
    // delete is removed entirely by the second pass.
    return copy.values().stream().flatMap(List::stream).toList();
  }

  private void removeUpdateAndPropsBeforeDeleteEvent(Map<String, List<ArtifactEvent>> eventsByPath) {
    eliminateEvents(eventsByPath, BehaviourStrategy
        .builder()
        .eventTypeEliminates(EventType.delete)
        .eventTypesToEliminate(Set.of(EventType.update, EventType.props))
        .build());
  }

  private void removeCreateThatComesWithDelete(Map<String, List<ArtifactEvent>> eventsByPath) {
    eliminateEvents(eventsByPath, BehaviourStrategy
        .builder()
        .eventTypeEliminates(EventType.delete)
        .eventTypesToEliminate(Set.of(EventType.create))
        .addSelfEventToEliminate(true)
        .build());
  }

  private void removeDeleteBeforeCreate(Map<String, List<ArtifactEvent>> eventsByPath) {
    eliminateEvents(eventsByPath, BehaviourStrategy
        .builder()
        .eventTypeEliminates(EventType.create)
        .eventTypesToEliminate(Set.of(EventType.delete))
        .build());
  }

  /**
   * Scans each path's events once, in order, and collects events whose type is in the eliminate
   * set as candidates. When an event of the eliminator type arrives while candidates are pending,
   * all of them are marked, plus the eliminator itself if addSelfEventToEliminate is set.
   * Candidates after the last eliminator survive. Example with delete eliminating update and
   * props: update, delete, props loses only update.
   */
  private void eliminateEvents(Map<String, List<ArtifactEvent>> eventsByPath, BehaviourStrategy behaviourStrategy) {
    Set<EventType> eventTypesToEliminate = behaviourStrategy.getEventTypesToEliminate();
    EventType eventTypeEliminates = behaviourStrategy.getEventTypeEliminates();
    boolean addSelfEventToEliminate = behaviourStrategy.isAddSelfEventToEliminate();
    eventsByPath.forEach((path, events) -> {
      if (events.size() < 2) {
        return;
      }

      List<ArtifactEvent> eventsToBeRemoved = new ArrayList<>();
      List<ArtifactEvent> candidatesToBeRemoved = new ArrayList<>();
      events.forEach(artifactEvent -> {
        // valueOf throws IllegalArgumentException if the action is not exactly the name of an
        // EventType constant.
        EventType eventType = EventType.valueOf(artifactEvent.getAction());
        if (eventTypesToEliminate.contains(eventType)) {
          log.debug("Found candidate for removal: {}", artifactEvent);
          candidatesToBeRemoved.add(artifactEvent);
          return;
        }
        // An eliminator with no pending candidates marks nothing and is kept.
        if (eventType == eventTypeEliminates && !candidatesToBeRemoved.isEmpty()) {
          log.debug("Found eliminator for removal: {} with type {}", path, eventType);
          eventsToBeRemoved.addAll(candidatesToBeRemoved);
          candidatesToBeRemoved.clear();
          if (addSelfEventToEliminate) {
            eventsToBeRemoved.add(artifactEvent);
          }
        }
      });
      events.removeAll(eventsToBeRemoved);
    });
  }

  private void mergeEvents(Map<String, List<ArtifactEvent>> eventsByPath) {
    eventsByPath.forEach((path, artifactEvents) -> {
      if (artifactEvents.size() < 2) {
        return;
      }
      // Sorting a copy leaves the path's list in arrival order, so the next line still picks the
      // latest event.
      ArtifactEvent highestPrioritizedEvent = findHighestEvent(new ArrayList<>(artifactEvents));
      ArtifactEvent lastEvent = artifactEvents.get(artifactEvents.size() - 1);
      // The kept object is the latest arrival, carrying the action and event id of the event with
      // the smallest EventType code.
      lastEvent.setAction(highestPrioritizedEvent.getAction());
      lastEvent.setEventId(highestPrioritizedEvent.getEventId());
      artifactEvents.clear();
      artifactEvents.add(lastEvent);
    });
  }

  /**
   * Sorts ascending by EventType code and returns the first element, which is the smallest code.
   * List.sort is stable, so on ties the earliest arrival wins.
   */
  private ArtifactEvent findHighestEvent(List<ArtifactEvent> artifactEvents) {
    Comparator<ArtifactEvent> byEventType = Comparator.comparingInt(artifactEvent -> EventType
        .valueOf(artifactEvent.getAction())
        .code());
    artifactEvents.sort(byEventType);
    return artifactEvents.get(0);
  }

  /**
   * Settings for one eliminateEvents pass; if addSelfEventToEliminate is not set on the builder,
   * it stays false.
   */
  @Builder
  @Getter
  static class BehaviourStrategy {
    Set<EventType> eventTypesToEliminate;
    EventType eventTypeEliminates;
    boolean addSelfEventToEliminate;
  }
}
