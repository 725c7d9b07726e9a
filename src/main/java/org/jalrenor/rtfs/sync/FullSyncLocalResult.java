/*
 * Carries a result object together with an optional Throwable, so prepareAsyncLocalRecord can
 * return both a value and any error in one result.
 */
package org.jalrenor.rtfs.sync;

import java.util.Optional;

public record FullSyncLocalResult<T>(T object, Optional<Throwable> throwableOptional) {

}
