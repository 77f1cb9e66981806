// Stand-in for the MMO skill tree plug-in's skill types (not the real API): written from this plug-in's calls; called members only.
package com.ziggfreed.mmoskilltree.data;

public enum SkillType {
    MINING, WOODCUTTING
}
