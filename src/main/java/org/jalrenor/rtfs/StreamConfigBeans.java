/*
 * Spring configuration that wires the event storage service and the stream service from DAO and
 * infrastructure beans. The listener is optional: when none is defined, a do-nothing listener
 * takes its place, so the storage service always has a listener to call after shifting events.
 */
package org.jalrenor.rtfs;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import org.jalrenor.rtfs.common.concurrent.LockService;
import org.jalrenor.rtfs.common.rtfs.db.dao.EventStreamDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.EventsDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.EventsTmpDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.MessageBlobsDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.ShiftEventsDao;
import org.jalrenor.rtfs.common.rtfs.streams.events.EventsStorageInitiatorService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class StreamConfigBeans {
  @Bean
  public EventsStorageInitiatorService eventsService(
      @NotNull EventsTmpDao eventsTmpDao,
      @NotNull MessageBlobsDao messageBlobsDao,
      @NotNull ShiftEventsDao shiftEventsDao,
      @Nullable @Autowired(required = false) StreamListenerService listenerService,
      @NotNull ApplicationContext applicationContext,
      @NotNull LockService lockService,
      @NotNull EventsDao eventsDao) {
    return new EventsStorageInitiatorServiceImpl(
        eventsTmpDao,
        messageBlobsDao,
        shiftEventsDao,
        listenerService == null ? new NilStreamListenerService() : listenerService,
        applicationContext,
        lockService,
        eventsDao);
  }

  /**
   * Exposes StreamServiceImpl under the StreamService interface, built from the event, stream,
   * temporary-event and blob DAOs.
   */
  @Bean
  public StreamService streamService(
      @NotNull EventsDao eventsDao,
      @NotNull EventStreamDao eventStreamDao,
      @NotNull EventsTmpDao eventsTmpDao,
      @NotNull MessageBlobsDao messageBlobsDao) {
    return new StreamServiceImpl(eventsDao, eventStreamDao, eventsTmpDao, messageBlobsDao, true);
  }
}
