package com.talmevia.achievements.admin;

/**
 * Origin of an achievement's content file. STANDARD/OVERRIDE map to the server override
 * files (see {@link #overrideFileFor}), the own origins write their own custom file.
 */
public enum Source {
    /** Shipped standard file. */
    STANDARD,
    /** Standard file with a server override — the write target is its override file. */
    OVERRIDE,
    /** The server's own {@code custom/custom_achievements.json}. */
    CUSTOM,
    /** The server's own {@code custom/custom_mmo_achievements.json}. */
    CUSTOM_MMO,
    /** The server's own {@code custom/custom_rpg_leveling_achievements.json}. */
    CUSTOM_RPG,
    /** New draft not yet written anywhere. */
    NEW;

    public static final String STANDARD_MAIN = "configs/achievements.json";
    public static final String STANDARD_MMO = "configs/mmo_achievements.json";
    public static final String STANDARD_RPG = "configs/rpg_leveling_achievements.json";
    public static final String CUSTOM_MAIN = "custom/custom_achievements.json";
    public static final String CUSTOM_MMO_FILE = "custom/custom_mmo_achievements.json";
    public static final String CUSTOM_RPG_FILE = "custom/custom_rpg_leveling_achievements.json";

    /** Shipped origins: the standard file or its override. */
    public boolean isShipped() {
        // Every constant is either shipped or own, never both.
        return this == STANDARD || this == OVERRIDE;
    }

    public boolean isOwn() {
        // NEW counts as own and is written to CUSTOM_MAIN.
        return this == CUSTOM || this == CUSTOM_MMO || this == CUSTOM_RPG || this == NEW;
    }

    /** The own file that holds an achievement of this origin ({@code null} for STANDARD/OVERRIDE). */
    public String customFile() {
        return switch (this) {
            case CUSTOM, NEW -> CUSTOM_MAIN;
            case CUSTOM_MMO -> CUSTOM_MMO_FILE;
            case CUSTOM_RPG -> CUSTOM_RPG_FILE;
            default -> null;
        };
    }

    /** The server override file for a standard file. */
    public static String overrideFileFor(String standardFile) {
        // Any other name, null included, maps to the main custom file.
        return STANDARD_MMO.equals(standardFile) ? CUSTOM_MMO_FILE
                : STANDARD_RPG.equals(standardFile) ? CUSTOM_RPG_FILE : CUSTOM_MAIN;
    }

    /** The origin of an achievement that comes from the given custom file. */
    public static Source ofCustomFile(String customFile) {
        // Unknown names and null fall back to CUSTOM.
        return CUSTOM_MMO_FILE.equals(customFile) ? CUSTOM_MMO
                : CUSTOM_RPG_FILE.equals(customFile) ? CUSTOM_RPG : CUSTOM;
    }
}
