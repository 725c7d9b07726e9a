/*
 * Tests that createFederatedResponseFromHttpResponse copies the HTTP status code from a mocked
 * CloseableHttpResponse. It runs twice: once with a real JSON body, and once with an entity whose
 * content read throws. Both runs must still report status 200.
 */
package org.jalrenor.rtfs.common.utils;

import static org.jalrenor.rtfs.common.utils.ResponseUtils.createFederatedResponseFromHttpResponse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicStatusLine;
import org.jalrenor.rtfs.common.BaseLifecycleTestConfiguration;
import org.jalrenor.rtfs.common.rtfs.response.FederatedResponse;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

@ExtendWith(BaseLifecycleTestConfiguration.class)
class ResponseUtilsTest {
    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void createResponseModuleFromHttpResponse(boolean withEntity) throws IOException {
        CloseableHttpResponse httpResponse = mock(CloseableHttpResponse.class);
        // A real StringEntity gives a readable JSON body; a bare mock is used only so its
        // getContent call can be made to fail.
        HttpEntity httpEntity = withEntity
            ? new StringEntity("{\"x\": 1, \"y\": 2}", ContentType.APPLICATION_JSON)
            : mock(HttpEntity.class);
        when(httpResponse.getEntity()).thenReturn(httpEntity);

        if (!withEntity) {
            // Makes reading the body fail, so this run shows that the status still comes through
            // when the content cannot be read.
            when(httpEntity.getContent()).thenThrow(new IOException());
        }

        StatusLine statusLine = new BasicStatusLine(new ProtocolVersion("1", 1, 2), 200, "OK");
        when(httpResponse.getStatusLine()).thenReturn(statusLine);

        FederatedResponse federatedResponse = createFederatedResponseFromHttpResponse(httpResponse);

        // Only the status code is checked; the body is never asserted in either run.
        assertEquals(200, federatedResponse.statusCode());
    }

}
