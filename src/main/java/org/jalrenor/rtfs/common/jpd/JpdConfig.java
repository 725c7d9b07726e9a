package org.jalrenor.rtfs.common.jpd;

import lombok.Builder;

import org.jalrenor.access.client.platformconfig.ConfigurationModel;

/**
 * A remote platform (JPD) this service federates with, kept in platform config under its id.
 */
@Builder(toBuilder = true)
public record JpdConfig(String id, String platformUrl) implements ConfigurationModel {
}
