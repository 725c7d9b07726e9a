package org.jalrenor.rtfs.common.context;

/**
 * Allows beans to run handlers when context is created.
 */
public interface ContextCreationListener {

    /**
     * Called at most once, on the first context refresh event only.
     */
    void onContextCreated();
}
