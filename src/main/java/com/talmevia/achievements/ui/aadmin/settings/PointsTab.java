/*
 * Points and HUD settings tab. It adds a warning note after the "points" section and an info note
 * after the "hud" section. Only "points" gets a section note. Every other section gets neither
 * from this class.
 */
package com.talmevia.achievements.ui.aadmin.settings;

import com.talmevia.achievements.ui.aadmin.AdminCtx;
import com.talmevia.achievements.ui.aadmin.Tone;

import java.util.List;

/** Points and HUD settings tab, with a note under each of the two sections. */
public final class PointsTab extends SettingsTabBase {
    @Override public String id() { return "points"; }

    @Override
    protected void notesAfter(String sectionId, List<Row> rows, AdminCtx c) {
        if ("points".equals(sectionId)) rows.add(note("aadmin.set.note.points", Tone.WARN));
        if ("hud".equals(sectionId)) rows.add(note("aadmin.set.note.hud", Tone.INFO));
    }

    @Override
    protected String sectionNote(String sectionId, AdminCtx c) {
        // Every section other than "points" gets null, meaning no note.
        return "points".equals(sectionId) ? c.t("aadmin.set.sec.points.note") : null;
    }
}
