// Stand-in for the EndlessLeveling plug-in's API (not the real API): written from this plug-in's calls; called members only.
package com.airijko.endlessleveling.api;

public enum SkillAttributeType {
    STRENGTH, DEFENSE, LIFE_FORCE, STAMINA, FLOW, HASTE, PRECISION, FEROCITY, SORCERY, DISCIPLINE
}
