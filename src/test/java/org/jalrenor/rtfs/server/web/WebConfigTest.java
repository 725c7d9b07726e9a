/*
 * Checks that a WebConfig built with a mocked ObjectMapper lists TokenAuthenticationFilter among
 * the classes it returns from getClasses.
 */
package org.jalrenor.rtfs.server.web;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Set;

import org.jalrenor.rtfs.common.env.BaseConfiguration;
import org.jalrenor.rtfs.server.web.filters.TokenAuthenticationFilter;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.BDDMockito;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

class WebConfigTest {

    @Mock
    private ObjectMapper objectMapper;
    @Mock
    private BaseConfiguration configurationProvider;

    @BeforeEach
    public void setup() {
        // Fills both @Mock fields with fresh mocks before each test; without it they stay null and
        // the stubbing in the test fails.
        MockitoAnnotations.openMocks(this);
    }

    @Test
    void givenMultiTenantModeEnabled_verifyAllFiltersRegistered() {

        // given
        BDDMockito.given(configurationProvider.isMultitenantEnabled()).willReturn(true);

        // when

        WebConfig webConfig = new WebConfig(objectMapper);
        // then
        Set<Class<?>> classes = webConfig.getClasses();
        // Checks only that the filter class is in the set, not the set's size or its other
        // members.
        Assertions.assertTrue(classes.contains(TokenAuthenticationFilter.class));
    }
}
