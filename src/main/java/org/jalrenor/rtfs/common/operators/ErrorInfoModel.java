package org.jalrenor.rtfs.common.operators;

import com.fasterxml.jackson.annotation.JsonRawValue;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Why a repo's validation failed, with the status to answer it with.
 */
@Getter
@AllArgsConstructor
public class ErrorInfoModel {
    private final String errorMsg;
    private final int statusCode;
    /**
     * The configuration conflicts with the members' metadata, as JSON per member URL; null when the
     * failure is of another kind.
     */
    @JsonRawValue
    private final String conflicts;
}
