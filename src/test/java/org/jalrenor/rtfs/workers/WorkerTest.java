/*
 * Tests a Worker that repeatedly loads a batch of events from the stream service, hands it to an
 * EventProcessor, acks the processed events and advances the stored last-processed time, then
 * reports how it finished through a WorkerAwaiter. Each test stubs the service, the state DAO and
 * the clock to drive one path, such as a normal run, a rejected event, retries, a lost stream or a
 * failure in one step. It then blocks on the awaiter until the expected completion state and
 * verifies which calls were made. Processor responses come from a Mockito mock behind
 * MockProcessor, so successive calls can return different outcomes.
 */
package org.jalrenor.rtfs.workers;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;
import org.jalrenor.rtfs.StreamService;
import org.jalrenor.rtfs.common.BaseLifecycleTestConfiguration;
import org.jalrenor.rtfs.common.exception.StreamProcessingStateException;
import org.jalrenor.rtfs.common.rtfs.db.dao.StreamOutOfSyncException;
import org.jalrenor.rtfs.common.rtfs.db.dao.StreamProcessingStateDao;
import org.jalrenor.rtfs.common.rtfs.streams.events.ArtifactEvent;
import org.jalrenor.rtfs.common.rtfs.streams.events.EventsException;
import org.jalrenor.rtfs.common.rtfs.streams.state.StreamId;
import org.jalrenor.rtfs.dao.message.stream.EventsTestUtils;
import org.jalrenor.rtfs.dto.messages.BatchResponse;
import org.jalrenor.rtfs.dto.messages.MirrorResponseStatus;
import org.jalrenor.rtfs.dto.messages.ProcessedBatchEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.stubbing.OngoingStubbing;
import org.springframework.test.context.junit4.SpringRunner;

import reactor.core.publisher.Mono;

@ExtendWith(BaseLifecycleTestConfiguration.class)
@ExtendWith(MockitoExtension.class)
@RunWith(SpringRunner.class)
class WorkerTest {
    /**
     * Gives Mockito an interface to mock, so each processor invocation becomes one recorded,
     * stubbable call.
     */
    private interface MonoMaker {
        Mono<BatchResponse> makeMono();
    }

    /**
     * EventProcessor whose result for each call is taken from the stubbed MonoMaker mock, whatever
     * events or stream it is given.
     */
    private static class MockProcessor implements EventProcessor {
        /**
         * Returns the stubbing so a test can chain further thenReturn values; Mockito hands them
         * out one per call and repeats the last once they run out.
         */
        public OngoingStubbing<Mono<BatchResponse>> firstReturn(Mono<BatchResponse> retVal) {
            return when(mock.makeMono()).thenReturn(retVal);
        }

        /**
         * Counts makeMono calls, which equal the times the Worker subscribed to a processing
         * result, retries included.
         */
        public void verifyCalled(int times) {
            verify(mock, times(times)).makeMono();
        }

        @Override
        public Mono<BatchResponse> process(List<ArtifactEvent> artifactEvents, StreamId streamId) {
            // The defer makes every subscription call the mock again, so a retry of the returned
            // Mono gets the next stubbed response instead of replaying the same failure.
            return Mono.defer(mock::makeMono);
        }

        /**
         * Created per MockProcessor instance, so each test gets its own stubs and call counts.
         */
        private final MonoMaker mock = mock(MonoMaker.class);
    }

    /**
     * A fixed instant makes the times passed to the DAO exact and easy to verify.
     */
    private static final Instant BASE_TIME = Instant.parse("2023-01-01T12:00:00Z");

    @Mock
    StreamService streamService;

    @Mock
    StreamProcessingStateDao dao;

    @Mock
    Clock clock;

    private final MockProcessor processor = new MockProcessor();

    @Test
    @SneakyThrows
    void sendsEventsToProcessor() {
        // Three clock readings, 60 seconds apart, one for each of the three time advances verified
        // below.
        when(clock.instant()).thenReturn(BASE_TIME).thenReturn(BASE_TIME.plusSeconds(60)).thenReturn(BASE_TIME.plusSeconds(120));
        StreamId streamId = new StreamId("x", "y", "x", "y");
        ArtifactEvent event1 = EventsTestUtils.eventBuilder(1L).build();
        ArtifactEvent event2 = EventsTestUtils.eventBuilder(2L).build();
        ArtifactEvent event3 = EventsTestUtils.eventBuilder(3L).build();
        processor.firstReturn(success(1L, 2L))
                .thenReturn(success(3L));
        // Two batches, then an empty list; the empty load ends the run with SUCCESS.
        when(streamService.loadEvents(any(), anyInt()))
                .thenReturn(List.of(event1, event2))
                .thenReturn(List.of(event3))
                .thenReturn(List.of());
        // Mockito repeats the last value, so a third advance also returns true.
        when(dao.advanceLastProcessedEventTime(any(), any()))
                .thenReturn(true)
                .thenReturn(true);

        WorkerAwaiter completion = new WorkerAwaiter();
        Worker worker = new Worker(
                streamService,
                dao,
                processor,
                completion,
                clock,
                streamId
        );
        worker.start();

        // For the first batch the ack is expected with event 2's id, the last event in it, not one
        // ack per event.
        completion.waitForCompletion(WorkerCompletionState.SUCCESS);
        verify(streamService).ack(streamId, event2.getEventId());
        verify(streamService).ack(streamId, event3.getEventId());
        verify(dao).advanceLastProcessedEventTime(streamId, BASE_TIME);
        verify(dao).advanceLastProcessedEventTime(streamId, BASE_TIME.plusSeconds(60));
        verify(dao).advanceLastProcessedEventTime(streamId, BASE_TIME.plusSeconds(120));
        // Three time advances but only two processor calls: the empty final load advances the time
        // without reaching the processor.
        processor.verifyCalled(2);
    }

    @Test
    @SneakyThrows
    void processorReturnsError() {
        when(clock.instant()).thenReturn(BASE_TIME);
        StreamId streamId = new StreamId("x", "y", "x", "y");
        ArtifactEvent event1 = EventsTestUtils.eventBuilder(1L).build();
        ArtifactEvent event2 = EventsTestUtils.eventBuilder(2L).build();
        when(streamService.loadEvents(any(), anyInt())).thenReturn(List.of(event1, event2));
        when(dao.advanceLastProcessedEventTime(any(), any())).thenReturn(true);
        // Event 1 succeeds but event 2 reports mirrorDisabled, so only the events before the
        // rejected one may be acknowledged.
        processor.firstReturn(events(
                createProcessedEvent(1L),
                createProcessedEvent(2L, MirrorResponseStatus.mirrorDisabled)
        ));
        WorkerAwaiter completion = new WorkerAwaiter();
        Worker worker = new Worker(
                streamService,
                dao,
                processor,
                completion,
                clock,
                streamId
        );
        worker.start();
        // The run still ends in ERROR after event 1 is acked and the time is advanced once.
        completion.waitForCompletion(WorkerCompletionState.ERROR);
        verify(streamService).ack(streamId, event1.getEventId());
        verify(dao).advanceLastProcessedEventTime(streamId, BASE_TIME);
    }

    @Test
    @SneakyThrows
    void streamHijacked() {
        when(clock.instant()).thenReturn(BASE_TIME);
        StreamId streamId = new StreamId("x", "y", "x", "y");
        ArtifactEvent event1 = EventsTestUtils.eventBuilder(1L).build();
        when(streamService.loadEvents(any(), anyInt())).thenReturn(List.of(event1));
        processor.firstReturn(success(1L));
        // A false result from the DAO means the stream's state could not be advanced; the Worker
        // reports HIJACKED.
        when(dao.advanceLastProcessedEventTime(any(), any())).thenReturn(false);
        WorkerAwaiter completion = new WorkerAwaiter();
        Worker worker = new Worker(
                streamService,
                dao,
                processor,
                completion,
                clock,
                streamId
        );
        worker.start();
        completion.waitForCompletion(WorkerCompletionState.HIJACKED);
    }

    @Test
    @SneakyThrows
    void retrySuccessfully() {
        when(clock.instant()).thenReturn(BASE_TIME).thenReturn(BASE_TIME.plusSeconds(60)).thenReturn(BASE_TIME.plusSeconds(120));
        StreamId streamId = new StreamId("x", "y", "x", "y");
        ArtifactEvent event1 = EventsTestUtils.eventBuilder(1L).build();
        ArtifactEvent event2 = EventsTestUtils.eventBuilder(2L).build();
        ArtifactEvent event3 = EventsTestUtils.eventBuilder(3L).build();
        // Each batch fails twice and then succeeds, which the Worker must absorb by resubscribing,
        // made possible by Mono.defer in MockProcessor.
        processor
                .firstReturn(error("Bad response"))
                .thenReturn(error("Bad response"))
                .thenReturn(success(1L, 2L))
                .thenReturn(error("Bad response"))
                .thenReturn(error("Bad response"))
                .thenReturn(success(3L));
        when(streamService.loadEvents(any(), anyInt()))
                .thenReturn(List.of(event1, event2))
                .thenReturn(List.of(event3))
                .thenReturn(List.of());
        when(dao.advanceLastProcessedEventTime(any(), any()))
                .thenReturn(true);
        WorkerAwaiter completion = new WorkerAwaiter();
        Worker worker = new Worker(
                streamService,
                dao,
                processor,
                completion,
                clock,
                streamId
        );
        worker.start();
        completion.waitForCompletion(WorkerCompletionState.SUCCESS);
        verify(streamService).ack(streamId, event2.getEventId());
        verify(streamService).ack(streamId, event3.getEventId());
    }

    @Test
    @SneakyThrows
    void retryFails() {
        when(clock.instant()).thenReturn(BASE_TIME);
        StreamId streamId = new StreamId("x", "y", "x", "y");
        ArtifactEvent event = EventsTestUtils.eventBuilder(1L).build();
        when(streamService.loadEvents(any(), anyInt()))
                .thenReturn(List.of(event));
        // Three failures for one batch; Mockito repeats the last error for any further call, so
        // the run must end in ERROR.
        processor
                .firstReturn(error("Bad response"))
                .thenReturn(error("Bad response"))
                .thenReturn(error("Bad response"));
        WorkerAwaiter completion = new WorkerAwaiter();
        Worker worker = new Worker(
                streamService,
                dao,
                processor,
                completion,
                clock,
                streamId
        );
        worker.start();
        completion.waitForCompletion(WorkerCompletionState.ERROR);
        // A batch that never succeeds must not be acknowledged.
        verify(streamService, times(0)).ack(any(), anyLong());
    }

    @Test
    @SneakyThrows
    void errorReadingDatabase() {
        // The load fails before any event exists, so the processor must never be called.
        when(streamService.loadEvents(any(), anyInt())).thenThrow(new EventsException("error", "error"));
        WorkerAwaiter completion = new WorkerAwaiter();
        Worker worker = new Worker(
                streamService,
                dao,
                processor,
                completion,
                clock,
                new StreamId("x", "y", "x", "y")
        );
        worker.start();
        completion.waitForCompletion(WorkerCompletionState.ERROR);
        processor.verifyCalled(0);
    }

    @Test
    @SneakyThrows
    void outOfSync() {
        StreamId streamId = new StreamId("x", "y", "x", "y");
        // A StreamOutOfSyncException from the load gives the distinct OUT_OF_SYNC state rather
        // than ERROR.
        when(streamService.loadEvents(any(), anyInt())).thenThrow(new StreamOutOfSyncException("Sync error"));
        WorkerAwaiter completion = new WorkerAwaiter();
        Worker worker = new Worker(
                streamService,
                dao,
                processor,
                completion,
                clock,
                streamId
        );
        worker.start();
        completion.waitForCompletion(WorkerCompletionState.OUT_OF_SYNC);
        processor.verifyCalled(0);
    }

    @Test
    @SneakyThrows
    void errorAcking() {
        when(clock.instant()).thenReturn(BASE_TIME);
        StreamId streamId = new StreamId("x", "y", "x", "y");
        ArtifactEvent event = EventsTestUtils.eventBuilder(1L).build();
        when(streamService.loadEvents(any(), anyInt()))
                .thenReturn(List.of(event));
        processor.firstReturn(success(1L));
        // Ack is void, so the failure is stubbed with doThrow.
        doThrow(new EventsException("error", "error")).when(streamService).ack(any(), anyLong());
        WorkerAwaiter completion = new WorkerAwaiter();
        Worker worker = new Worker(
                streamService,
                dao,
                processor,
                completion,
                clock,
                streamId
        );
        worker.start();
        completion.waitForCompletion(WorkerCompletionState.ERROR);
        // No time advance after the failed ack shows the ack comes before advancing the stored
        // time.
        verify(dao, times(0)).advanceLastProcessedEventTime(any(), any());
        processor.verifyCalled(1);
    }

    @Test
    @SneakyThrows
    void errorAdvancingProcessedTime() {
        when(clock.instant()).thenReturn(BASE_TIME);
        StreamId streamId = new StreamId("x", "y", "x", "y");
        ArtifactEvent event = EventsTestUtils.eventBuilder(1L).build();
        when(streamService.loadEvents(any(), anyInt()))
                .thenReturn(List.of(event));
        processor.firstReturn(success(1L));
        // The DAO throws instead of returning false, which gives ERROR rather than HIJACKED.
        doThrow(new StreamProcessingStateException("error", "error", new RuntimeException())).when(dao).advanceLastProcessedEventTime(any(), any());
        WorkerAwaiter completion = new WorkerAwaiter();
        Worker worker = new Worker(
                streamService,
                dao,
                processor,
                completion,
                clock,
                streamId
        );
        worker.start();
        completion.waitForCompletion(WorkerCompletionState.ERROR);
        // A failure after processing succeeded does not process the batch again.
        processor.verifyCalled(1);
    }

    @Test
    @SneakyThrows
    void hostNotFound() {
        when(clock.instant()).thenReturn(BASE_TIME);
        StreamId streamId = new StreamId("x", "y", "x", "y");
        ArtifactEvent event = EventsTestUtils.eventBuilder(1L).build();
        when(streamService.loadEvents(any(), anyInt()))
                .thenReturn(List.of(event));
        // Unlike the RuntimeException in the retry tests, this error is not retried: exactly one
        // processor call is expected.
        processor.firstReturn(unknownHostError());
        WorkerAwaiter completion = new WorkerAwaiter();
        Worker worker = new Worker(
                streamService,
                dao,
                processor,
                completion,
                clock,
                streamId
        );
        worker.start();
        completion.waitForCompletion(WorkerCompletionState.ERROR);
        verify(dao, times(0)).advanceLastProcessedEventTime(any(), any());
        processor.verifyCalled(1);
    }

    /**
     * Shortcut for an event the processor accepted with status ok.
     */
    private static ProcessedBatchEvent createProcessedEvent(Long id) {
        return createProcessedEvent(id, MirrorResponseStatus.ok);
    }

    private static ProcessedBatchEvent createProcessedEvent(Long id, MirrorResponseStatus status) {
        return ProcessedBatchEvent.builder()
                .eventId(id)
                .status(status)
                .build();
    }

    /**
     * Builds a response marking every given id as ok, e.g. success(1L, 2L) gives two ok events for
     * ids 1 and 2.
     */
    private static Mono<BatchResponse> success(Long... ids) {
        BatchResponse br = new BatchResponse(
                Arrays.stream(ids)
                        .map(WorkerTest::createProcessedEvent)
                        .toList()
        );
        // delayElement emits after 1 ms on Reactor's parallel scheduler, so the response reaches
        // the Worker on another thread; the tests wait on the WorkerAwaiter for this reason.
        return Mono.just(br).delayElement(Duration.ofMillis(1));
    }

    /**
     * Lets a test mix statuses within one response, as the rejected-event test does.
     */
    private static Mono<BatchResponse> events(ProcessedBatchEvent... args) {
        BatchResponse br = new BatchResponse(Arrays.asList(args));
        return Mono.just(br).delayElement(Duration.ofMillis(1));
    }

    /**
     * Fails as soon as it is subscribed, with no delay; the retry tests use a plain
     * RuntimeException here.
     */
    private static Mono<BatchResponse> error(String message) {
        return Mono.error(new RuntimeException(message));
    }

    /**
     * Gives the processor's host-lookup failure, which ends the run after one attempt.
     */
    private static Mono<BatchResponse> unknownHostError() {
        return Mono.error(new EventProcessor.UnknownHostException("Lookup error"));
    }
}
