/*
 * Tests TokenAuthenticationFilter against a real TokenAuthenticationService wrapped in a Mockito
 * spy, whose AccessBridge is a mock that treats any token as verified. Each test mocks the request
 * headers (and, for the failure case, the URI path), runs filter, then verifies what reached
 * authenticate and whether a SecurityContext was set on the request. setUp also attaches a
 * MemoryAppender to the filter's logger at TRACE level so log events are captured in memory.
 */
package org.jalrenor.rtfs.server.web.filters;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import org.jalrenor.access.client.token.TokenVerifyResult;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.rtfs.authentication.TokenAuthenticationService;
import org.jalrenor.rtfs.authentication.access.AccessBridge;
import org.jalrenor.rtfs.authentication.error.UnauthorizedException;
import org.jalrenor.rtfs.common.BaseLifecycleTestConfiguration;
import org.jalrenor.rtfs.common.logback.MemoryAppender;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;
import org.slf4j.LoggerFactory;

@ExtendWith(BaseLifecycleTestConfiguration.class)
class TokenAuthenticationFilterTest {
    /**
     * Names the logger that setUp attaches the MemoryAppender to.
     */
    static String LOGGER_NAME = TokenAuthenticationFilter.class.getName();
    private TokenAuthenticationService tokenAuthenticationService;

    @Mock
    AccessBridge accessBridge;
    @Mock
    private ContainerRequestContext requestContext;
    private TokenAuthenticationFilter tokenAuthenticationFilter;
    private MemoryAppender memoryAppender;

    @BeforeEach
    void setUp() {
        MockitoAnnotations.openMocks(this);
        JwtAccessToken jwtAccessToken = Mockito.mock(JwtAccessToken.class);
        TokenVerifyResult verifyResult = Mockito.mock(TokenVerifyResult.class);
        Mockito.when(verifyResult.getAccessToken()).thenReturn(jwtAccessToken);
        Mockito.when(verifyResult.isSuccessful()).thenReturn(true);
        // any() matches any argument, including null, so every verification returns the successful
        // result holding the mocked JwtAccessToken.
        Mockito.when(accessBridge.verifyToken(ArgumentMatchers.<String>any())).thenReturn(verifyResult);
        // The spy runs the real authenticate logic while recording calls for verify; the lambda
        // supplies the mocked bridge to the service.
        tokenAuthenticationService = Mockito.spy(new TokenAuthenticationService(() -> accessBridge));
        tokenAuthenticationFilter = new TokenAuthenticationFilter(tokenAuthenticationService);

        Logger logger = (Logger) LoggerFactory.getLogger(LOGGER_NAME);
        memoryAppender = new MemoryAppender();
        // The appender needs the logback LoggerContext before start; the cast holds only when
        // SLF4J is bound to logback.
        memoryAppender.setContext((LoggerContext) LoggerFactory.getILoggerFactory());
        // TRACE lets events of every level reach the appender.
        logger.setLevel(Level.TRACE);
        logger.addAppender(memoryAppender);
        memoryAppender.start();
    }


    @Test
    void filter_withBlankAuthHeaderAndAuthEndpoint_shouldThrowUnauthorizedException() {
        // An unstubbed mock map returns null for getFirst, so the request carries no Authorization
        // header.
        MultivaluedMap<String, String> map = Mockito.mock(MultivaluedMap.class);
        Mockito.when(requestContext.getHeaders()).thenReturn(map);
        UriInfo uriInfo = Mockito.mock(UriInfo.class);
        // The path is stubbed because the filter may read it; this value names an endpoint that
        // needs authentication.
        Mockito.when(uriInfo.getPath()).thenReturn("v1/authenticated/endpoint");
        Mockito.when(requestContext.getUriInfo()).thenReturn(uriInfo);
        Assertions.assertThrows(UnauthorizedException.class, () -> tokenAuthenticationFilter.filter(requestContext));

        // authenticate is still called even though the header is missing, and any() also matches
        // the null value it receives.
        Mockito.verify(tokenAuthenticationService).authenticate(ArgumentMatchers.<String>any());
        // A failed authentication must leave the request without a SecurityContext.
        Mockito.verify(requestContext, Mockito.never()).setSecurityContext(ArgumentMatchers.<SecurityContext>any());
    }

    @Test
    void filter_withNonBlankAuthHeader_shouldAuthenticate() {
        // Create a mock that will return a valid value
        MultivaluedMap<String, String> headers = Mockito.mock(MultivaluedMap.class);
        // The whole header value, "Bearer " prefix included, is what authenticate is expected to
        // receive unchanged.
        String validToken = "Bearer token";
        Mockito.when(headers.getFirst("Authorization")).thenReturn(validToken);
        Mockito.when(requestContext.getHeaders()).thenReturn(headers);

        // Execute the filter method
        tokenAuthenticationFilter.filter(requestContext);

        // Verify that the authenticate method was called with the correct token
        Mockito.verify(tokenAuthenticationService).authenticate(validToken);
        // A successful authentication must install a SecurityContext on the request.
        Mockito.verify(requestContext).setSecurityContext(ArgumentMatchers.<SecurityContext>any());

    }
}
