package org.jalrenor.rtfs;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.jalrenor.rtfs.common.rtfs.db.dao.StreamOutOfSyncException;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.rtfs.common.rtfs.streams.events.ArtifactEvent;
import org.jalrenor.rtfs.common.rtfs.streams.events.EventsException;
import org.jalrenor.rtfs.common.rtfs.streams.state.StreamId;

/**
 * Service for retrieving events for your stream.
 */
public interface StreamService {

  /**
   * Load the next set of events for the stream
   *
   * @param streamId stream to load events for
   * @param limit    maximum number of objects to return
   * @throws StreamOutOfSyncException if stream is out-of-sync
   */
  List<ArtifactEvent> loadEvents(final StreamId streamId, int limit) throws EventsException, StreamOutOfSyncException;

  /**
   * Insert a snapshot marker for the repo at the given time.
   */
  void insertSnapshotMarker(RepoTenantId repoTenantId, Instant markerTime) throws EventsException;

  /**
   * Initialize the stream (or reinitialize it if needed).
   *
   * @param streamId      stream to initialize
   * @param markerCreated time of the snapshot marker
   */
  void initStream(final StreamId streamId, final Instant markerCreated) throws EventsException;

  /**
   * Acknowledge that a stream has successfully loaded events up to the given event id.
   *
   * @param streamId   stream to ack
   * @param lastEvent eventId to ack up to
   */
  void ack(StreamId streamId, long lastEvent) throws EventsException;

  /**
   * Get the time of the next event for the stream.
   *
   * @param streamId stream to get the next event for
   * @return time of the next event
   */
  Optional<Instant> getNextEventTime(StreamId streamId) throws EventsException;
}
