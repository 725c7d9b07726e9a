package org.jalrenor.rtfs.common.operators;

import java.util.List;

import org.jalrenor.rtfs.common.data.FullValidationInfoRequest;

/**
 * One step of a validation run over the requests of a federated config change. The steps share one
 * holder, where each records its answers and failures per repo, and one context, where each leaves
 * what the later steps read.
 */
public interface FederatedConfigChangeOperator {
    void operate(List<FullValidationInfoRequest> interceptorInfos, ResponseHolder responseHolder, ValidationContext context);
}
