/*
 * Checks that ContextCreationListenersRunner calls onContextCreated on every
 * ContextCreationListener bean found in the refreshed event's application context, and that it
 * does so for the first refresh only. Each event mock is wired to its own ApplicationContext mock,
 * which returns the same two listeners.
 */
package org.jalrenor.rtfs.common.context;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;

import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

class ContextCreationListenersRunnerTest {

    ContextCreationListenersRunner runner;

    @BeforeEach
    void setup() {
        runner = new ContextCreationListenersRunner();
    }

    @Test
    void testListenersAreRun() {
        ContextRefreshedEvent event = mock(ContextRefreshedEvent.class);

        ContextCreationListener listener1 = createListenerMock();
        ContextCreationListener listener2 = createListenerMock();

        setupEventMock(event, listener1, listener2);

        runner.runContextCreationListeners(event);

        verify(listener1).onContextCreated();
        verify(listener2).onContextCreated();

        // Register a new event to make sure we don't run the listeners again
        ContextRefreshedEvent event2 = mock(ContextRefreshedEvent.class);

        // Both listeners are offered again, so a second call from the runner would show up as an
        // extra interaction.
        setupEventMock(event2, listener1, listener2);

        runner.runContextCreationListeners(event2);

        // This fails if either listener received any call beyond the one verified above.
        verifyNoMoreInteractions(listener1, listener2);
    }

    private void setupEventMock(ContextRefreshedEvent event, ContextCreationListener listener1, ContextCreationListener listener2) {
        ApplicationContext context = mock(ApplicationContext.class);
        when(event.getApplicationContext()).thenReturn(context);
        // Map.of has no fixed iteration order, so the test checks only that each listener ran, not
        // the order in which they ran.
        when(context.getBeansOfType(ContextCreationListener.class)).thenReturn(Map.of("name1", listener1, "name2", listener2));
    }

    private ContextCreationListener createListenerMock() {
        ContextCreationListener listener = mock(ContextCreationListener.class);
        doNothing().when(listener).onContextCreated();
        return listener;
    }
}
