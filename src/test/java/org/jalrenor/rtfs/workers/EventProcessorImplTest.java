/*
 * Drives EventProcessorImpl.process against a mocked HTTP bridge and mocked JPD services, and
 * checks the reactive outcome with StepVerifier. setUp builds a fresh processor from those mocks
 * for each test. Each test stubs the bridge or the JPD config, feeds in the three events from
 * createEvents and inspects the captured batch message or the error signal. Tests that check
 * logging attach a capturing appender to the processor's logger through initLogAppender. tearDown
 * must undo that, because the logger outlives each test.
 */
package org.jalrenor.rtfs.workers;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectReader;

import java.time.Instant;
import java.util.Collection;
import java.util.List;

import lombok.SneakyThrows;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.rtfs.common.TestLoggerAppender;
import org.jalrenor.rtfs.common.exception.JpdManagementException;
import org.jalrenor.rtfs.common.exception.MemberPropagationException;
import org.jalrenor.rtfs.common.jpd.JpdConfig;
import org.jalrenor.rtfs.common.jpd.LocalJpdService;
import org.jalrenor.rtfs.common.jpd.RemoteJpdManagementService;
import org.jalrenor.rtfs.common.network.rtfs.RtfsHttpBridge;
import org.jalrenor.rtfs.common.rtfs.batch.Batch;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.rtfs.common.rtfs.streams.events.ArtifactEvent;
import org.jalrenor.rtfs.common.rtfs.streams.events.ArtifactInfoInternal;
import org.jalrenor.rtfs.common.rtfs.streams.events.EventType;
import org.jalrenor.rtfs.common.rtfs.streams.state.StreamId;
import org.jalrenor.rtfs.dto.member.MemberConnectionInfo;
import org.jalrenor.rtfs.dto.member.MirrorMode;
import org.jalrenor.rtfs.dto.messages.BatchResponse;
import org.jalrenor.rtfs.dto.messages.MirrorEventBatchMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;
import reactor.test.StepVerifier;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@ExtendWith(MockitoExtension.class)
class EventProcessorImplTest {
    /**
     * Trace id expected in the processor's per-event trace log lines. It is placed in the trace-id
     * field of the W3C traceparent value below, which every created event carries as its trace
     * context.
     */
    private static final String TEST_TRACE_ID = "00000000000000007f1c0db3407fa1c1";
    private static final String TEST_TRACE_CONTEXT_STRING = String.format("{\"traceparent\":\"00-%s-8e6442fc6e966fe4-00\"}", TEST_TRACE_ID);

    public static final String JPD_ID = "jpd_id";
    public static final String REMOTE_URL = "http://someUrl/artifactory";
    /**
     * Stream from local_repo_key in tenant to remote_repo_key on JPD_ID. Its JPD id must match the
     * key stubbed in setUp, or the remote URL cannot be resolved.
     */
    public static final StreamId STREAM_ID = new StreamId("tenant", "local_repo_key", JPD_ID, "remote_repo_key");
    private EventProcessor eventProcessor;

    @Mock
    private RtfsHttpBridge rtfsHttpBridge;
    @Mock
    private RemoteJpdManagementService remoteJpdManagementService;

    private TestLoggerAppender logAppender;
    private Level previousLogLevel;

    @SneakyThrows
    @BeforeEach
    void setUp() {
        // Any JPD lookup on the local service yields this same URL, which the success test expects
        // as the message's local URL.
        var jpdService = mock(LocalJpdService.class);
        when(jpdService.getJpd(anyString())).thenReturn("http://localhost/artifactory");
        // Maps JPD_ID to REMOTE_URL. testProcessUnknownHost overrides this stub to throw instead.
        when(remoteJpdManagementService.getJpdConfig(JPD_ID)).thenReturn(new JpdConfig(JPD_ID, REMOTE_URL));
        eventProcessor = new EventProcessorImpl(rtfsHttpBridge, remoteJpdManagementService, jpdService);
    }

    @AfterEach
    void tearDown() {
        // Only tests that called initLogAppender need cleanup. The logger is shared across tests,
        // so an appender left attached or a level left raised would leak into later tests.
        if (logAppender != null) {
            final Logger log = (Logger) LoggerFactory.getLogger(EventProcessorImpl.class);
            log.detachAppender(logAppender);
            log.setLevel(previousLogLevel);
            logAppender.stop();
            logAppender = null;
        }
    }

    @Test
    void testProcessSuccess() {
        final TestLoggerAppender appender = initLogAppender();

        // Given
        var events = createEvents();

        // verifyMemberConnectionInfo compares only the two URLs and the two repo keys, so the mode
        // and the flag given here are not checked.
        var expectedMemberConnectionInfo = new MemberConnectionInfo(REMOTE_URL, "remote_repo_key", MirrorMode.bidirectional, "local_repo_key", "http://localhost/artifactory", true);
        // The expected messages come from running the same events through Batch. The test
        // therefore checks that the processor sends exactly what Batch produces, not a
        // hand-written payload.
        var expectedBatch = new Batch();
        expectedBatch.addEventsToBatch(events);

        // Records the message handed to the bridge, so its connection fields and contents can be
        // asserted once the flux has completed.
        var captor = ArgumentCaptor.forClass(MirrorEventBatchMessage.class);
        var batchResponse = new BatchResponse(List.of());
        when(rtfsHttpBridge.sendPropagateBatchRequestReactive(captor.capture(), any())).thenReturn(Mono.just(batchResponse));

        // When and then
        StepVerifier.create(eventProcessor.process(events, STREAM_ID))
                .expectNext(batchResponse)
                .verifyComplete();

        verifyMemberConnectionInfo(expectedMemberConnectionInfo, captor.getValue());
        verifyMessages(expectedBatch.getMessages(), captor.getValue());

        // Batch-size lines are filtered out, so every remaining line must be a per-event trace
        // line naming TEST_TRACE_ID. getFormattedMessage is used because the raw message would
        // still hold its placeholder.
        final List<ILoggingEvent> traceLogMessages = getTraceLogMessages(appender);
        traceLogMessages.forEach(logMsg -> assertEquals(String.format("Sending artifact event with trace id: %s", TEST_TRACE_ID), logMsg.getFormattedMessage()));

    }

    @Test
    void testProcessFail() {
        // Given
        var events = createEvents();
        // A 503 propagation failure from the bridge must reach the subscriber as an error signal,
        // not as a value.
        when(rtfsHttpBridge.sendPropagateBatchRequestReactive(any(), any())).thenReturn(Mono.error(new MemberPropagationException("Error", "Error", 503)));

        // When and then
        StepVerifier.create(eventProcessor.process(events, STREAM_ID))
                .verifyError();
    }

    @SneakyThrows
    @Test
    void testProcessUnknownHost() {
        // Given
        var events = createEvents();
        // A failing remote config lookup must become EventProcessor.UnknownHostException. The
        // verify below shows that it fails before any request is sent.
        when(remoteJpdManagementService.getJpdConfig(JPD_ID)).thenThrow(new JpdManagementException("error", "error"));

        // When and then
        StepVerifier.create(eventProcessor.process(events, STREAM_ID))
                .verifyError(EventProcessor.UnknownHostException.class);

        verify(rtfsHttpBridge, never()).sendPropagateBatchRequestReactive(any(), any());
    }

    @Test
    void testObjectReaderFails() throws NoSuchFieldException, IllegalAccessException, JsonProcessingException {
        var objectReader = mock(ObjectReader.class);
        when(objectReader.readValue(anyString())).thenThrow(JsonProcessingException.class);

        // reset private field objectReader
        var objectReaderField = EventProcessorImpl.class.getDeclaredField("objectReader");
        objectReaderField.setAccessible(true);
        objectReaderField.set(eventProcessor, objectReader);

        final TestLoggerAppender appender = initLogAppender();

        // Given
        var events = createEvents();
        var expectedBatch = new Batch();
        expectedBatch.addEventsToBatch(events);

        var batchResponse = new BatchResponse(List.of());
        when(rtfsHttpBridge.sendPropagateBatchRequestReactive(any(), any())).thenReturn(Mono.just(batchResponse));

        // When and then
        StepVerifier.create(eventProcessor.process(events, STREAM_ID))
                .expectNext(batchResponse)
                .verifyComplete();

        final List<ILoggingEvent> traceLogMessages = getTraceLogMessages(appender);
        // getMessage compares the raw log template, so the assertion holds whatever arguments were
        // logged with it.
        traceLogMessages.forEach(logMsg -> assertEquals("Failed during retrieving scope context for events", logMsg.getMessage()));
    }

    private List<ArtifactEvent> createEvents() {
        // Events 2 and 3 carry a JSON blob of artifact info. One describes a file with checksums
        // and the other a non-file with properties, so the batch covers three event shapes. All
        // three share the same trace context.
        var artifactEvent1 = ArtifactEvent.builder()
                .eventId(1L)
                .action(EventType.create.name())
                .repoTenantId(new RepoTenantId("tenant", "local_repo_key"))
                .path("some/path")
                .eventTime(Instant.now())
                .traceContext(TEST_TRACE_CONTEXT_STRING)
                .build();
        var artifactEvent2 = ArtifactEvent.builder()
                .eventId(2L)
                .action(EventType.create.name())
                .repoTenantId(new RepoTenantId("tenant", "local_repo_key"))
                .path("some/other/path")
                .eventTime(Instant.now())
                .blob(JsonUtils.getInstance().writeValueAsString(
                                ArtifactInfoInternal.builder()
                                        .length(1L)
                                        .file(true)
                                        .checksum(ArtifactInfoInternal.Checksums.builder()
                                                .sha1("sha1")
                                                .sha256("sha256")
                                                .md5("md5")
                                                .build())
                                        .build())
                        .getBytes())
                .traceContext(TEST_TRACE_CONTEXT_STRING)
                .build();
        var artifactEvent3 = ArtifactEvent.builder()
                .eventId(2L)
                .action(EventType.create.name())
                .repoTenantId(new RepoTenantId("tenant", "local_repo_key"))
                .path("some/other/path")
                .eventTime(Instant.now())
                .blob(JsonUtils.getInstance().writeValueAsString(
                                ArtifactInfoInternal.builder()
                                        .length(1L)
                                        .file(false)
                                        .properties(List.of(
                                                ArtifactInfoInternal.Property.builder()
                                                        .key("key")
                                                        .value("value")
                                                        .build()))
                                        .build())
                        .getBytes())
                .traceContext(TEST_TRACE_CONTEXT_STRING)
                .build();
        return List.of(artifactEvent1, artifactEvent2, artifactEvent3);
    }

    /**
     * The message's field names differ from MemberConnectionInfo: the local and remote repo keys
     * are read through getLocalKey and getRemoteKey.
     */
    private void verifyMemberConnectionInfo(MemberConnectionInfo expected, MirrorEventBatchMessage actual) {
        assertEquals(expected.getLocalUrl(), actual.getLocalUrl());
        assertEquals(expected.getLocalRepoKey(), actual.getLocalKey());
        assertEquals(expected.getRemoteUrl(), actual.getRemoteUrl());
        assertEquals(expected.getRemoteRepoKey(), actual.getRemoteKey());
    }

    private void verifyMessages(Collection<String> expected, MirrorEventBatchMessage actual) {
        // The comparison ignores order, so the test does not depend on how the processor orders
        // messages within the batch.
        assertThat(actual.getInternal()).containsExactlyInAnyOrderElementsOf(expected);
    }

    private TestLoggerAppender initLogAppender() {
        //verify trace
        final Logger log = (Logger) LoggerFactory.getLogger(EventProcessorImpl.class);
        final TestLoggerAppender appender = new TestLoggerAppender();
        // The appender is bound to the active logback context and started before it is attached,
        // so it records from the first log call.
        appender.setContext((LoggerContext) LoggerFactory.getILoggerFactory());
        appender.start();
        // The old level is saved for tearDown. Forcing INFO makes sure the processor's info lines
        // are recorded whatever the logging configuration says.
        previousLogLevel = log.getLevel();
        log.setLevel(Level.INFO);
        log.addAppender(appender);
        logAppender = appender;
        return appender;
    }

    private List<ILoggingEvent> getTraceLogMessages(final TestLoggerAppender appender) {
        final List<ILoggingEvent> logMessages = appender.getLoggedEvents();
        // Drops the batch-size line by its raw template, leaving only the per-event trace lines or
        // the error lines that the tests assert on.
        return logMessages.stream().filter(loggingEvent -> !loggingEvent.getMessage().equals("Propagating batch of size {} to {}")).toList();
    }

}
