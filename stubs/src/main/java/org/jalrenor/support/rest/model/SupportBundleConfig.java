/*
 * Stand-in for the maker's support library: a support bundle request, read from JSON.
 */
package org.jalrenor.support.rest.model;

import lombok.Data;

@Data
public class SupportBundleConfig {
    private String id;
    private String name;
    private String description;
    private String created;
    private SupportBundleParameters parameters;
}
