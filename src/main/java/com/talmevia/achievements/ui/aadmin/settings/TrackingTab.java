package com.talmevia.achievements.ui.aadmin.settings;

import com.talmevia.achievements.ui.aadmin.AdminCtx;
import com.talmevia.achievements.ui.aadmin.Tone;

import java.util.List;

/**
 * Settings tab for what is tracked and how a revoked achievement is handled.
 * The explanatory notes sit after their group.
 */
public final class TrackingTab extends SettingsTabBase {

    @Override
    public String id() {
        return "tracking";
    }

    @Override
    protected void notesAfter(String sectionId, List<Row> rows, AdminCtx c) {
        if ("tracking".equals(sectionId)) {
            rows.add(note("aadmin.set.note.tracking", Tone.INFO));
        }
        if ("revoke".equals(sectionId)) {
            rows.add(note("aadmin.set.note.revoke", Tone.INFO));
        }
    }
}
