/*
 * Runs the application on a fresh home and a free port, then asks for a support bundle with id b1.
 * It unpacks the returned zip into a map of entry name to text and checks the exact entry set, the
 * manifest's name and status, and that var/work/rtfs is empty afterwards. A second request with
 * the id "../x" must come back as 500 with the service's message.
 */
package org.jalrenor.rtfs.server;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jalrenor.rtfs.common.serviceid.ServiceIdService;
import org.jalrenor.rtfs.environment.FreshServiceHome;
import org.jalrenor.standin.IssueToken;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The service as its start class builds it answers a support bundle request with a zip of this
 * node's manifest, system information, today's log and two thread dumps, and the zip is gone from
 * the work folder afterwards; a bundle id that would leave the work folder is refused.
 */
class SupportBundleTest {

    @TempDir
    Path home;

    @Test
    void answersWithBundleAndDeletesIt() throws Exception {
        try (FreshServiceHome serviceHome = new FreshServiceHome(home)) {
            // Port 0 lets the server choose; this must follow FreshServiceHome, which clears the
            // property.
            System.setProperty("jf.rtfs.http.port", "0");
            try (ConfigurableApplicationContext context = FederationApplication.application().run()) {
                URI uri = URI.create("http://localhost:%d/rtfs/api/v1/support/bundle".formatted(
                        ((WebServerApplicationContext) context).getWebServer().getPort()));
                String token = IssueToken.issue(home.toString(), "admin", "internal:federated-repo/*:x", 60);

                // The id also forms the bundle name, so the manifest is expected to read "bundle
                // b1".
                HttpResponse<byte[]> response = post(uri, token, "b1");
                Map<String, String> entries = new HashMap<>();
                try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.body()))) {
                    // readAllBytes on a ZipInputStream stops at the end of the current entry, so
                    // each map value holds one file.
                    for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                        entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
                // Every entry sits under jfrt/, then the service id's formatted name, then
                // rtfs-node-1/rtfs/; the id is read from the running context because each fresh
                // database gets its own.
                String node = "jfrt/" + context.getBean(ServiceIdService.class).getServiceId().getFormattedName() + "/rtfs-node-1/rtfs/";
                assertThat(response.statusCode()).isEqualTo(200);
                // containsOnlyKeys fails on any extra entry as well as a missing one.
                assertThat(entries).containsOnlyKeys(node + "node_manifest.json", node + "system_info.json",
                        node + "logs/artifactory-federation-service.log", node + "thread_dumps/thread_dump_1.txt",
                        node + "thread_dumps/thread_dump_2.txt");
                assertThat(entries.get(node + "node_manifest.json")).contains("\"name\":\"bundle b1\"", "\"status\":\"SUCCESS\"");
                // The bundle's zip must be deleted once it has been sent.
                assertThat(home.resolve("var/work/rtfs")).isEmptyDirectory();

                // The id is refused before any file is written, so the work folder stays empty.
                HttpResponse<byte[]> refused = post(uri, token, "../x");
                assertThat(refused.statusCode()).isEqualTo(500);
                assertThat(new String(refused.body(), StandardCharsets.UTF_8)).isEqualTo("Invalid parameter bundleId: ../x");
            }
        }
    }

    private static HttpResponse<byte[]> post(URI uri, String token, String id) throws Exception {
        // Start and end date are both today in ISO form, which selects only today's log file.
        String today = LocalDate.now().toString();
        // A count of 2 is what yields thread_dump_1.txt and thread_dump_2.txt.
        String config = """
                {"id": "%s", "name": "bundle %s", "parameters": {"system": true,
                 "logs": {"include": true, "startDate": "%s", "endDate": "%s"},
                 "threadDump": {"count": 2, "interval": 100}}}""".formatted(id, id, today, today);
        HttpRequest request = HttpRequest.newBuilder(uri)
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(config))
                .build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
    }
}
