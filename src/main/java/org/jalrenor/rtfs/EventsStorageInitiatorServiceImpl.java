/*
 * Accepts a tenant's batch of artifact events and stores it. addArtifactEvents validates the
 * request, uses a per-tenant cache to confirm that partitions exist (creating them the first time
 * a tenant is seen), and stamps each event with the current trace context. It then inserts the
 * blobs and temporary events in one transaction, and afterwards shifts temporary events into the
 * events table through the lock service, notifying the listener of activated repos. Transactional
 * methods are called on the bean taken from the application context rather than on this object, so
 * Spring's transactional proxy wraps them.
 */
package org.jalrenor.rtfs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.Context;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.concurrent.LockService;
import org.jalrenor.rtfs.common.concurrent.LockableMethods;
import org.jalrenor.rtfs.common.data.EventRequest;
import org.jalrenor.rtfs.common.exception.LockableMethodException;
import org.jalrenor.rtfs.common.rtfs.db.dao.EventsDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.EventsTmpDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.InvalidJdbcResponseException;
import org.jalrenor.rtfs.common.rtfs.db.dao.MessageBlobsDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.ShiftEventsDao;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.rtfs.common.rtfs.streams.events.ArtifactEvent;
import org.jalrenor.rtfs.common.rtfs.streams.events.EventsException;
import org.jalrenor.rtfs.common.rtfs.streams.events.EventsStorageInitiatorService;
import org.jalrenor.rtfs.common.rtfs.streams.events.PartitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
public class EventsStorageInitiatorServiceImpl implements EventsStorageInitiatorService {

  private final EventsTmpDao eventsTmpDao;
  private final MessageBlobsDao messageBlobsDao;
  private final ShiftEventsDao shiftEventsDao;
  private final StreamListenerService listenerService;
  private final ApplicationContext applicationContext;
  private final LockService lockService;
  private final EventsDao eventsDao;
  @Getter
  private LoadingCache<String, Boolean> tenantsIds;
  private final W3CTraceContextPropagator w3CTraceContextPropagator = W3CTraceContextPropagator.getInstance();
  private final ObjectMapper mapper = new ObjectMapper();

  public EventsStorageInitiatorServiceImpl(
      EventsTmpDao eventsTmpDao,
      MessageBlobsDao messageBlobsDao,
      ShiftEventsDao shiftEventsDao,
      StreamListenerService listenerService,
      ApplicationContext applicationContext,
      LockService lockService,
      EventsDao eventsDao) {
    this.eventsTmpDao = eventsTmpDao;
    this.messageBlobsDao = messageBlobsDao;
    this.shiftEventsDao = shiftEventsDao;
    this.listenerService = listenerService;
    this.applicationContext = applicationContext;
    this.lockService = lockService;
    this.eventsDao = eventsDao;
    initCache();
  }

  public void addArtifactEvents(EventRequest eventRequest) throws EventsException {
    var tenant = eventRequest.tenant();
    Collection<ArtifactEvent> artifactEvents = eventRequest.artifactEvents();
    // A request without a tenant is refused before any partition is looked up or made for it.
    validate(tenant, artifactEvents);
    // The first request for a tenant runs loadPartition; later requests read the cached answer.
    validateOrCreatePartitionAndSeqForTenant(tenant);
    log.info("Adding events for {}", eventRequest.tenant());

    // An empty batch passes validation and still gets partitions ensured, but nothing is inserted
    // or shifted.
    if (artifactEvents.isEmpty()) {
      log.warn("Received empty request for tenant {}", tenant);
      return;
    }

    // The copy holds the same event objects, so setting the trace context below also changes the
    // caller's events.
    List<ArtifactEvent> copiedEvents = List.copyOf(artifactEvents);
    try {
      // The context is captured once and the same string goes on every event; if serializing it
      // fails, the failure is only logged and the events are stored without the stamp.
      String scopeContextAsString = getScopeContextAsString();
      copiedEvents.forEach(artifactEvent -> artifactEvent.setTraceContext(scopeContextAsString));
    } catch (JsonProcessingException e) {
      log.warn("Failed during retrieving scope context for events", e);
    }

    // Calling through the container's bean lets @Transactional apply, which a direct call on this
    // would skip.
    applicationContext.getBean(EventsStorageInitiatorService.class).insertEventsTransactional(tenant, copiedEvents);

    try {
      lockService.runWithLock(
          LockableMethods.SHIFT_EVENTS.getCategory(),
          LockableMethods.SHIFT_EVENTS.getKey(),
          this::shiftEvents);
    } catch (LockableMethodException e) {
      // The lock failure's internal and public messages are carried into the EventsException.
      throw new EventsException(
          "Failed during shift events " + e.getInternalMessage(),
          e.getPublicMessage(),
          e);
    }
  }

  private void validateOrCreatePartitionAndSeqForTenant(String tenant) throws EventsException {
    String errMsg = String.format("Failed to get partition for: %s", tenant);
    try {
      // Only a cached false is refused; true passes.
      if (Boolean.FALSE.equals(tenantsIds.get(tenant))) {
        log.error(errMsg);
        throw new EventsException(errMsg, errMsg);
      }
    } catch (ExecutionException e) {
      log.error("Caught execution exception for: {}", e.getMessage());
      throw new EventsException(errMsg, e.getMessage());
    }
  }

  /**
   * SQL and JDBC-response failures are rethrown as EventsException, so rollbackFor undoes both the
   * blob and the event inserts.
   */
  @Transactional(rollbackFor = EventsException.class)
  @Override
  public void insertEventsTransactional(String tenant, List<ArtifactEvent> copiedEvents) throws EventsException {
    try {
      List<byte[]> blobs = copiedEvents.stream().map(ArtifactEvent::getBlob).toList();
      // Expects one id per blob, in the same order, because addBlobsIdsToEvents pairs them by
      // position.
      List<Long> ids = messageBlobsDao.insert(tenant, blobs);
      addBlobsIdsToEvents(copiedEvents, ids);
      eventsTmpDao.insert(tenant, copiedEvents);

    } catch (SQLException e) {
      String errMsg = "Error occurred adding artifacts events to the db";
      throw new EventsException(String.format("%s due to: %s", errMsg, e.getMessage()), errMsg, e);
    } catch (InvalidJdbcResponseException e) {
      throw new EventsException(e.getInternalMessage(), e.getPublicMessage(), e);
    }
  }

  public void shiftEvents() throws EventsException {
    log.debug("Shifting events...");
    try {
      // Do this as long as there are new events to process.
      Set<RepoTenantId> repoTenantIds;
      do {
        // Shift events tmp to events, and cleanup
        repoTenantIds = shiftEventsDao.shiftAndDeleteTmpEvents(listenerService::onReposActivated);
      } while (!repoTenantIds.isEmpty());
      log.debug("Finished shifting all the events.");
    } catch (SQLException e) {
      String publicErrorMessage = "Error occurred during shifting of events";
      String internalErrorMessage = String.format("%s: %s", publicErrorMessage, e.getMessage());
      log.debug(internalErrorMessage, e);
      throw new EventsException(internalErrorMessage, publicErrorMessage, e);
    } catch (ArtifactoryFederationException e) {
      String publicErrorMessage = "Error occurred during shifting of events";
      String internalErrorMessage = String.format(
          "Processing of new events after shifting failed: %s",
          e.getInternalMessage());
      log.debug(internalErrorMessage, e);
      throw new EventsException(internalErrorMessage, publicErrorMessage, e);
    }

  }

  /**
   * Both prerequisite steps run in one transaction; on SQL failure the same message is used as
   * both the internal and the public text.
   */
  @Transactional(rollbackFor = EventsException.class)
  @Override
  public void createPartition(String tenantId) throws PartitionException {
    try {
      log.info("Creating partition on message and events for {}", tenantId);
      messageBlobsDao.createPartitionPreRequirements(tenantId);
      eventsDao.createPreRequirements(tenantId);
      log.info("Done creating partitions for {}", tenantId);
    } catch (SQLException e) {
      String internalMessage = String.format("Failed to create partition for %s due to: %s", tenantId, e.getMessage());
      throw new PartitionException(internalMessage, internalMessage, e);
    }
  }

  /**
   * events[i] receives ids[i]; ids must hold at least as many entries as events, and any extra ids
   * are ignored.
   */
  private void addBlobsIdsToEvents(List<ArtifactEvent> events, List<Long> ids) {
    for (int i = 0; i < events.size(); i++) {
      events.get(i).setBlobId(ids.get(i));
    }
  }

  @VisibleForTesting
  void validate(String tenant, Collection<ArtifactEvent> events) throws EventsException {
    if (StringUtils.isBlank(tenant)) {
      log.error("Request is missing tenant id");
      throw new EventsException(
          "Request is missing tenant id",
          "Mandatory field is missing within the request.", 400);
    }

    if (isMandatoryFieldMissing(events)) {
      String errorMessage = "Missing repo key or blob is null for one of the events";
      log.error(errorMessage);
      throw new EventsException(errorMessage,
          "Mandatory field is missing within the request.", 400);
    }
  }

  private static boolean isMandatoryFieldMissing(Collection<ArtifactEvent> events) {
    return events.stream()
        .anyMatch(queueEvent -> queueEvent.getBlob() == null ||
            StringUtils.isBlank(queueEvent.getRepoTenantId().repoKey()));
  }

  private void initCache() {
    tenantsIds = CacheBuilder.newBuilder().build(CacheLoader.from(key -> loadPartition(key)));
  }

  /**
   * Throws nothing checked: it returns false on an SQL error or a failed creation, which
   * validateOrCreatePartitionAndSeqForTenant turns into an EventsException. createPartition is
   * reached through the container's bean, so its transaction applies.
   */
  private Boolean loadPartition(String key) {
    try {
      if (!isPartitionFoundForTenant(key)) {
        log.info("Partition not found for {}", key);
        applicationContext.getBean(EventsStorageInitiatorService.class).createPartition(key);
        log.info("Successfully created partition for {}", key);
      } else {
        log.info("Partition found for for {}", key);
      }
    } catch (SQLException e) {
      log.error("Failed to get partitions due to: {}", e.getMessage());
      log.debug("Failed to get partitions due to: ", e);
      return false;
    } catch (PartitionException e) {
      log.error("Failed to create partition for {} due to: {}", key, e.getMessage());
      log.debug("Failed to create partition for {} due to: ", key, e);
      return false;
    }
    return true;
  }

  /**
   * A tenant counts as having partitions when any partition name in either table starts with the
   * tenant id, so finding one in only one table is enough to skip creation.
   */
  private boolean isPartitionFoundForTenant(String tenantId) throws SQLException {
    List<String> messageBlobPartitions = messageBlobsDao.getPartitions();
    List<String> eventsPartitions = eventsDao.getPartitions();

    boolean isMsgBlobPartitionFound = messageBlobPartitions.stream()
        .anyMatch(partitionName -> partitionName.startsWith(tenantId));
    boolean isEventPartitionFound = eventsPartitions.stream()
        .anyMatch(partitionName -> partitionName.startsWith(tenantId));

    return isEventPartitionFound || isMsgBlobPartitionFound;
  }

  /**
   * Injects the W3C trace headers of the current context into a map and serializes it as JSON;
   * with no valid span in the current context the map stays empty and the result is {}.
   */
  private String getScopeContextAsString() throws JsonProcessingException {
    Map<String, String> scopeContextAsMap = new HashMap<>();
    w3CTraceContextPropagator.inject(Context.current(), scopeContextAsMap, (carrier, key, value) -> {
      if (carrier != null) {
        carrier.put(key, value);
      }
    });
    return mapper.writeValueAsString(scopeContextAsMap);
  }
}
