/*
 * The two kinds of status action, HeartBeat and GetVersion.
 */
package org.jalrenor.rtfs.dto.messages;

public enum MirrorStatusAction {
    HeartBeat, GetVersion
}
