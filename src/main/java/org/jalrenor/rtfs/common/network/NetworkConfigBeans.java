/*
 * Spring wires one blocking HttpClient and one ReactiveHttpClient. From these it builds the bridge
 * to this platform's repository manager, which uses the blocking client and a local token
 * provider, and the bridge to other services, which uses both clients and a remote token provider.
 * LocalJpdService sits on the repository manager bridge.
 */
package org.jalrenor.rtfs.common.network;

import org.jalrenor.rtfs.authentication.LocalTokenProvider;
import org.jalrenor.rtfs.authentication.RemoteTokenProvider;
import org.jalrenor.rtfs.common.env.BaseConfiguration;
import org.jalrenor.rtfs.common.jpd.LocalJpdService;
import org.jalrenor.rtfs.common.network.artifactory.ArtifactoryBridge;
import org.jalrenor.rtfs.common.network.artifactory.ArtifactoryBridgeImpl;
import org.jalrenor.rtfs.common.network.rtfs.RtfsHttpBridge;
import org.jalrenor.rtfs.common.network.rtfs.RtfsHttpBridgeImpl;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * The service's ways out: to its own repository manager, and to the other members' services.
 */
@Configuration
public class NetworkConfigBeans {

    /**
     * A single instance, so both bridges share one underlying connection client.
     */
    @Bean
    public HttpClient httpClient() {
        return new HttpClient();
    }

    @Bean
    public ReactiveHttpClient reactiveHttpClient(WebClient.Builder webClientBuilder) {
        return new ReactiveHttpClient(webClientBuilder);
    }

    @Bean
    public ArtifactoryBridge artifactoryBridge(HttpClient httpClient, BaseConfiguration configurationProvider,
                                               LocalTokenProvider localTokenProvider) {
        return new ArtifactoryBridgeImpl(httpClient, configurationProvider, localTokenProvider);
    }

    @Bean
    public RtfsHttpBridge rtfsHttpBridge(HttpClient httpClient, ReactiveHttpClient reactiveHttpClient,
                                         RemoteTokenProvider remoteTokenProvider) {
        return new RtfsHttpBridgeImpl(httpClient, reactiveHttpClient, remoteTokenProvider);
    }

    /**
     * Built on the same bridge bean, so the local URL it caches is fetched through the repository
     * manager's federated-url call.
     */
    @Bean
    public LocalJpdService localJpdService(ArtifactoryBridge artifactoryBridge) {
        return new LocalJpdService(artifactoryBridge);
    }
}
