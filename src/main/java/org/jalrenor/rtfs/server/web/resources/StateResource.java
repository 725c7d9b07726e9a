package org.jalrenor.rtfs.server.web.resources;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jalrenor.rtfs.common.exception.MemberStateException;
import org.jalrenor.rtfs.common.network.rtfs.RtfsHttpBridge;
import org.jalrenor.rtfs.common.rtfs.state.FederationStates;
import org.jalrenor.rtfs.common.rtfs.state.MemberInfo;
import org.jalrenor.rtfs.common.rtfs.state.RepoToMemberInfosSummery;
import org.jalrenor.rtfs.common.rtfs.state.StateInitiatorService;
import org.jalrenor.rtfs.common.rtfs.state.StateListResponse;
import org.jalrenor.rtfs.common.rtfs.state.StateResponderService;
import org.springframework.stereotype.Component;

/**
 * The states of the federated repos' members: for the repository manager, the counts and the list,
 * which the other platforms complete; for another member's service, this platform's own state in
 * the repos it shares with it.
 */
@Component
@Path("v1")
@Produces(MediaType.APPLICATION_JSON)
@RequiredArgsConstructor
public class StateResource {

    /**
     * The tenant that the services keep the member states under.
     */
    private static final String TENANT = "rtfs_no_tenant";

    private final StateInitiatorService stateInitiatorService;
    private final StateResponderService stateResponderService;

    @GET
    @Path("states/summary")
    public FederationStates getFederationStateSummary() throws MemberStateException {
        return stateInitiatorService.getFederationStateSummary(TENANT);
    }

    /**
     * @return per local repo key, its members' infos keyed "repo@platformUrl"
     */
    @GET
    @Path("states")
    public Map<String, Map<String, MemberInfo>> getFederationStateList() throws MemberStateException {
        return stateInitiatorService.getFederationStateList(TENANT);
    }

    /**
     * @param sourceUrl the platform URL of the asking member
     */
    @POST
    @Path(RtfsHttpBridge.OperationScopes.STATE_LIST)
    public StateListResponse getFederationsStatesFromSelfPerspective(@QueryParam("sourceUrl") String sourceUrl)
            throws MemberStateException {
        return new StateListResponse(new RepoToMemberInfosSummery(
                stateResponderService.getFederationsStatesFromSelfPerspective(TENANT, sourceUrl)));
    }
}
