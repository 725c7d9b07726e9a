/*
 * Stand-in for the Access server's sign-in: prints a token that the federation service accepts,
 * for a caller outside the service. It joins the stand-in Access client with the join key of the
 * service's configuration (shared.security.joinKey in <home>/var/etc/system.yaml), as the service
 * does, and has it issue the token.
 *
 * Usage: IssueToken <home> [username] [scope] [expiresInSeconds]
 * Defaults: admin, internal:federated-repo/*:x, 3600. The audience is jfrtfs@*, any federation
 * service; the subject is jfac@<id>/users/<username>.
 */
package org.jalrenor.standin;

import ch.qos.logback.classic.Level;

import com.jalrenor.sysconf.SysConfig;

import java.util.List;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.client.AccessClientBuilder;
import org.jalrenor.access.client.token.TokenRequest;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.key.join.JoinKeyBootstrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueToken {

    public static void main(String[] args) {
        if (args.length < 1 || args.length > 4) {
            System.err.println("Usage: IssueToken <home> [username] [scope] [expiresInSeconds]");
            System.exit(2);
        }
        // Only the token goes to standard output.
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
        System.out.println(issue(args[0], args.length > 1 ? args[1] : "admin",
                args.length > 2 ? args[2] : "internal:federated-repo/*:x", args.length > 3 ? Long.parseLong(args[3]) : 3600));
    }

    /**
     * A token for any federation service, signed with the join key of the home's configuration.
     */
    public static String issue(String home, String username, String scope, long expiresInSeconds) {
        SysConfig sysConfig = new SysConfig.Builder().withHome(home).build();
        String joinKey = new JoinKeyBootstrapper(sysConfig, sysConfig.helper().getBootstrapKeyReadTimeoutMs()).getJoinKey();

        AccessClient access = AccessClientBuilder.newBuilder().serviceId(ServiceId.generateUniqueId("jfac")).create();
        access.registry().join(joinKey);
        TokenRequest request = TokenRequest.builder()
                .username(username)
                .scopes(List.of(scope))
                .audience("jfrtfs@*")
                .expiresIn(expiresInSeconds)
                .build();
        return access.token().create(request).getTokenValue();
    }
}
