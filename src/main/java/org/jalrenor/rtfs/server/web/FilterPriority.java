package org.jalrenor.rtfs.server.web;

/**
 * Priorities of the rest request filters that need to run prior to specific rest api filtering.
 **/
public interface FilterPriority {
    int TENANT_PRIORITY = 1000;
    int AUTHENTICATION_PRIORITY = 1100;
}
