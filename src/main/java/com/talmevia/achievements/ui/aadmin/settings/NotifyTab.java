/*
 * Notification settings tab; only its "notify" id differs from the base.
 */
package com.talmevia.achievements.ui.aadmin.settings;

/** Notification settings tab. */
public final class NotifyTab extends SettingsTabBase {
    @Override public String id() { return "notify"; }
}
