/*
 * Checks that the builder passes the remote repo, target repo and error message through to the
 * accessors; the three distinct values make any swapped field fail.
 */
package org.jalrenor.rtfs.common.rtfs.response;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class RepoFailureResponseTest {
    @Test
    void testRepoFailureResponse() {
        String remote = "Remote";
        String target = "Target";
        String error = "Error";
        RepoFailureResponse response = RepoFailureResponse.builder().remoteRepo(remote).targetRepo(target).errorMessage(error).build();
        Assertions.assertEquals(target, response.targetRepo());
        Assertions.assertEquals(remote, response.remoteRepo());
        Assertions.assertEquals(error, response.errorMessage());
    }
}
