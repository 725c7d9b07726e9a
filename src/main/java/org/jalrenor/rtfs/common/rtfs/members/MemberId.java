/*
 * Wraps a member's string id in a serializable record.
 */
package org.jalrenor.rtfs.common.rtfs.members;

import java.io.Serializable;

public record MemberId(String id) implements Serializable {

}
