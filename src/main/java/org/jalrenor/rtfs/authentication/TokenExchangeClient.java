/*
 * Asks a remote host to exchange a master token for a scoped token. It builds the host's exchange
 * endpoint URL, posts an ExchangeTokenRequest naming this service's id and the requested scopes,
 * and authenticates the post with the master token. Every failure is logged and rethrown as a
 * TokenExchangeException that carries only a message.
 */
package org.jalrenor.rtfs.authentication;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.app.service.trust.dto.ExchangeTokenRequest;
import org.jalrenor.app.service.trust.dto.ExchangeTokenResponse;
import org.jalrenor.rtfs.authentication.error.TokenExchangeException;
import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.env.BaseConfiguration;
import org.jalrenor.rtfs.common.network.HttpClient;
import org.jalrenor.rtfs.common.serviceid.ServiceIdService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Slf4j
@Primary
@Service
public class TokenExchangeClient implements TokenExchangeInitiator {
    static final String EXCHANGE_URL_ENDPOINT = "/artifactory/service/rtfs/v1/service_trust/exchange";

    /**
     * Collaborators set through the autowired setters; all three must be present before
     * sendExchangeTokenRequest runs.
     */
    HttpClient httpClient;
    BaseConfiguration appConfig;
    ServiceIdService serviceIdService;

    @Autowired
    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    @Autowired
    public void setAppConfig(BaseConfiguration appConfig) {
        this.appConfig = appConfig;
    }

    @Autowired
    public void setServiceIdService(ServiceIdService serviceIdService) {
        this.serviceIdService = serviceIdService;
    }

    @Override
    public ExchangeTokenResponse sendExchangeTokenRequest(String masterToken, String remoteUrl, String... scopes) throws TokenExchangeException {
        log.debug("Sending exchange token request to: {}", remoteUrl);
        try {
            String exchangeUrl = constructExchangeUrl(remoteUrl);
            ServiceId serviceId = serviceIdService.getServiceId();
            // Scopes are joined with single spaces, so ['a', 'b'] is sent as 'a b'.
            ExchangeTokenRequest request = new ExchangeTokenRequest(serviceId.getFormattedName(), String.join(" ", scopes));
            return httpClient.post(
                    new URI(exchangeUrl),
                    request,
                    ExchangeTokenResponse.class,
                    authenticateWith(masterToken)
            );
        } catch (MalformedURLException e) {
            // A remote URL that java.net.URL cannot parse is reported with the URL in the message.
            String internal = "Invalid member URL: %s".formatted(remoteUrl);
            log.error(internal, e);
            throw new TokenExchangeException(internal);
        } catch (ArtifactoryFederationException e) {
            log.error(e.getInternalMessage(), e);
            // Only the public message travels on; the internal message goes to the log.
            throw new TokenExchangeException(e.getPublicMessage());
        } catch (Exception e) {
            // Anything else, such as a URISyntaxException from building the URI, keeps only its
            // message.
            log.error("General error occurred trying to exchange master token",  e);
            throw new TokenExchangeException(e.getMessage());
        }
    }

    private static HttpClient.Options authenticateWith(String masterToken) {
        return HttpClient.Options.builder().authenticationToken(masterToken).build();
    }

    String constructExchangeUrl(String memberBaseUrl) throws MalformedURLException {
        URL url = new URL(memberBaseUrl);
        String protocol = url.getProtocol();
        String host = url.getHost();
        int port = url.getPort();
        URL urlOut = new URL(protocol, host, port, EXCHANGE_URL_ENDPOINT);
        return urlOut.toString();
    }
}
