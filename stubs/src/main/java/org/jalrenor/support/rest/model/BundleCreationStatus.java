/*
 * Stand-in for the maker's support library: the outcome of a bundle's creation, as its manifest
 * records it.
 */
package org.jalrenor.support.rest.model;

public enum BundleCreationStatus {
    SUCCESS
}
