package org.jalrenor.rtfs.logic.network;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.http.NameValuePair;
import org.jalrenor.rtfs.exceptions.network.HttpClientException;

/**
 * Blocking HTTP calls. A status other than expectedCode fails with HttpClientException instead of
 * returning.
 */
public interface HttpClient {

    /**
     * Executes a GET request and returns a `String`. Throws HttpClientException in case of multiple retry failures,
     * or unexpected status code is received.
     */
    String executeGet(String path, List<NameValuePair> params, int expectedCode) throws HttpClientException;

    <T> T executeGet(String path, List<NameValuePair> params, int expectedCode, TypeReference<T> typeReference) throws HttpClientException;

    /**
     * A null body sends the request with no entity.
     */
    void executePut(String path, List<NameValuePair> params, int expectedCode, @Nullable Object body) throws HttpClientException;

    void executePut(String path, List<NameValuePair> params, int expectedCode) throws HttpClientException;

    /**
     * Returns the raw response body. Callers that need it parse it themselves.
     */
    String executePost(String path, List<NameValuePair> params, int expectedCode, @Nullable Object body) throws HttpClientException;
}
