/*
 * Shows a settings page where a player chooses whether and where the achievement tracker HUD
 * appears, whether it shows progress, and which language is used. The constructor takes a working
 * copy of the player's stored HUD settings. build lays out the page and binds its events, and each
 * client event comes back through handleDataEvent as a PageEventData decoded by its codec. Control
 * changes only update the working settings and redraw the page with a live preview. Apply writes
 * the settings to the player data, saves them, recreates the HUD and closes; reset swaps in
 * defaults without saving, and close leaves the stored data untouched.
 */
package com.talmevia.achievements.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.talmevia.achievements.data.PlayerAchievementData.AchievementHudSettings;
import com.talmevia.achievements.hud.AchievementTrackerManager;
import com.talmevia.achievements.kslang.KsLang;
import com.talmevia.achievements.service.AchievementService;
import com.kyuubisoft.core.api.CoreAPI;
import com.kyuubisoft.core.i18n.LanguageSettingsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Typed on PageEventData, so every client event for this page is decoded with PageEventData.CODEC,
 * which is passed to the superclass in the constructor.
 */
public class AchievementSettingsPage extends InteractiveCustomUIPage<AchievementSettingsPage.PageEventData> {

    /**
     * Used only when CoreAPI.isDebug() is on, except for the severe message in handleDataEvent,
     * which is logged on every caught exception.
     */
    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");

    private final AchievementPlugin plugin;
    private final AchievementService service;
    /**
     * Used for localized text lookups and the username; playerRef supplies the UUID and feeds the
     * language helpers.
     */
    private final Player player;
    private final PlayerRef playerRef;

    // Working settings (changes are only applied when saved)
    private AchievementHudSettings workingSettings;

    // Position presets (matching UI dropdown)
    private static final String[] PRESET_VALUES = {"top_left", "top_right", "middle_left", "middle_right", "bottom_left", "bottom_right", "custom"};

    public AchievementSettingsPage(
            AchievementPlugin plugin,
            Player player,
            PlayerRef playerRef
    ) {
        // PageEventData.CODEC turns each event's keys into a PageEventData, so its key names have
        // to match the keys that the EventData builders below append.
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);
        this.plugin = plugin;
        this.service = plugin.getService();
        this.player = player;
        this.playerRef = playerRef;

        // Load current settings as working copy
        PlayerAchievementData playerData = service.getPlayerData(playerRef.getUuid());
        // If the service has no data for this UUID, the page starts from default settings;
        // applySettings then finds no data either and saves nothing.
        if (playerData != null) {
            this.workingSettings = playerData.getAchievementHudSettings().copy();
        } else {
            this.workingSettings = new AchievementHudSettings();
        }
    }

    @Override
    public void build(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull UICommandBuilder ui,
            @Nonnull UIEventBuilder events,
            @Nonnull Store<EntityStore> store
    ) {
        KsLang.run(playerRef, () -> {
            if (CoreAPI.isDebug()) LOGGER.info("AchievementSettingsPage.build() called");

            // The .ui file is appended first because the set calls that follow address elements
            // declared in it, such as #LanguageDropdown and #PreviewHudAnchor.
            ui.append("Pages/Achievements/AchievementSettings.ui");

            updateUIFromSettings(ui);
            bindEvents(events);

            if (CoreAPI.isDebug()) LOGGER.info("AchievementSettingsPage.build() completed");
        });
    }

    /**
     * Sent by the apply button. It carries the same fields as the live preview plus the language
     * dropdown value, so the language is read only when applying. Each "@" key names an element
     * property whose current value the client sends back under that key.
     */
    private EventData applyEventData() {
        return new EventData()
                .append("Button", "apply")
                .append("@PresetValue", "#PositionPresetDropdown.Value")
                .append("@XPosition", "#XPositionSlider.Value")
                .append("@YPosition", "#YPositionSlider.Value")
                .append("@HudEnabled", "#HudEnabledCheckBox.Value")
                .append("@ShowProgress", "#ShowProgressCheckBox.Value")
                .append("@LanguageValue", "#LanguageDropdown.Value");
    }

    /**
     * Shared by every ValueChanged binding, so any control change sends the full set of current
     * values, not only the one that moved. This is why updateSettingsFromEventData can expect the
     * preset to be present.
     */
    private EventData livePreviewEventData() {
        return new EventData()
                .append("Button", "preview")
                .append("@PresetValue", "#PositionPresetDropdown.Value")
                .append("@XPosition", "#XPositionSlider.Value")
                .append("@YPosition", "#YPositionSlider.Value")
                .append("@HudEnabled", "#HudEnabledCheckBox.Value")
                .append("@ShowProgress", "#ShowProgressCheckBox.Value");
    }

    /**
     * Builds the same bindings on the first build and on every refreshUI. The language dropdown
     * has no ValueChanged binding, so changing it triggers no preview and is picked up only from
     * the apply event.
     */
    private void bindEvents(UIEventBuilder events) {
        EventData livePreview = livePreviewEventData();

        // Clicking the overlay behind the panel closes the page the same way the close button
        // does.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#BackgroundOverlay",
                EventData.of("Button", "close"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton",
                EventData.of("Button", "close"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ApplyButton",
                applyEventData(), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ResetButton",
                EventData.of("Button", "reset"), false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#PositionPresetDropdown",
                livePreview, false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#XPositionSlider",
                livePreview, false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#YPositionSlider",
                livePreview, false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#HudEnabledCheckBox",
                livePreview, false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#ShowProgressCheckBox",
                livePreview, false);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull PageEventData data) {
        KsLang.run(playerRef, () -> {
            try {
        super.handleDataEvent(ref, store, data);

        if (CoreAPI.isDebug()) LOGGER.info("handleDataEvent - Button: " + data.button);

        // Events without a Button key decode with a null button and are ignored.
        if (data.button == null) return;

        switch (data.button) {
            case "close":
                // Closing without apply leaves the stored player data as it was, since only
                // applySettings writes workingSettings there.
                close();
                break;

            case "apply":
                if (CoreAPI.isDebug()) LOGGER.info("Apply - hudEnabled=" + data.hudEnabled + ", preset=" + data.presetValue);
                // Order matters: the submitted values go into workingSettings first, then the
                // language is applied, then applySettings saves and recreates the HUD, and only
                // then does the page close. A null languageValue leaves the language unchanged.
                // The page closes even when applySettings found no player data.
                updateSettingsFromEventData(data);
                // Apply language setting
                if (data.languageValue != null) {
                    LanguageSettingsHelper.applyLanguageSelection(
                            playerRef.getUuid(), player.getPlayerRef().getUsername(), data.languageValue);
                }
                applySettings();
                close();
                break;

            case "reset":
                // Defaults replace the working copy, but nothing is saved until apply; the refresh
                // shows the default values and their preview.
                resetSettings();
                refreshUI();
                break;

            case "preview":
                // This path never saves; it only changes workingSettings and redraws so that the
                // preview matches the controls.
                updateSettingsFromEventData(data);
                refreshUI();
                break;
        }
            } catch (Exception e) {
                LOGGER.severe("Exception in handleDataEvent: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * The preset is applied first, so explicit X/Y values win for the coordinates. Every event
     * carries the preset, so the preset name switches to custom when the event carried no preset,
     * or when a slider moved away from the position of a preset that was not just picked. Null
     * fields leave the matching setting unchanged.
     */
    private void updateSettingsFromEventData(PageEventData data) {
        boolean hasPreset = data.presetValue != null && !data.presetValue.isEmpty();
        boolean presetPicked = hasPreset && !data.presetValue.equals(workingSettings.getPositionPreset());
        // If a preset is set (not empty), apply it to set both X and Y
        if (hasPreset) {
            workingSettings.applyPreset(data.presetValue);
        }

        // Then override X/Y if explicitly provided
        if (data.xPosition != null) {
            // If we're manually adjusting X, switch to custom unless a preset was just picked
            if (!hasPreset || !presetPicked && data.xPosition != workingSettings.getPositionX()) {
                workingSettings.setPositionPreset("custom");
            }
            workingSettings.setPositionX(data.xPosition);
        }
        if (data.yPosition != null) {
            // If we're manually adjusting Y, switch to custom unless a preset was just picked
            if (!hasPreset || !presetPicked && data.yPosition != workingSettings.getPositionY()) {
                workingSettings.setPositionPreset("custom");
            }
            workingSettings.setPositionY(data.yPosition);
        }

        if (data.hudEnabled != null) workingSettings.setHudEnabled(data.hudEnabled);
        if (data.showProgress != null) workingSettings.setShowProgress(data.showProgress);
    }

    /**
     * Builds a fresh command set and event set with the same methods build uses, and sends them as
     * an update instead of appending the .ui file again.
     */
    private void refreshUI() {
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        updateUIFromSettings(ui);
        bindEvents(events);
        sendUpdate(ui, events, false);
    }

    /**
     * Recomputes the whole page state on every call, including both dropdown entry lists, so a
     * refresh needs no knowledge of what changed.
     */
    private void updateUIFromSettings(UICommandBuilder ui) {
        // Load languages
        java.util.List<DropdownEntryInfo> langEntries = LanguageSettingsHelper.createLanguageDropdownEntries(
                LanguageSettingsHelper.getAutoLanguageName(playerRef));
        ui.set("#LanguageDropdown.Entries", langEntries);
        // The language value comes from LanguageSettingsHelper for this UUID, not from
        // workingSettings, and it is set again on every refresh.
        ui.set("#LanguageDropdown.Value", LanguageSettingsHelper.getCurrentDropdownValue(playerRef.getUuid()));

        java.util.List<DropdownEntryInfo> presetEntries = new ArrayList<>();
        // Each preset string is both the dropdown value and the suffix of its localization key;
        // for example, "top_left" is labelled by "achievements.settings.pos.top_left". The array
        // order sets the dropdown order.
        for (String presetValue : PRESET_VALUES) {
            presetEntries.add(new DropdownEntryInfo(
                    LocalizableString.fromString(service.getLocalized(player, "achievements.settings.pos." + presetValue)),
                    presetValue));
        }
        ui.set("#PositionPresetDropdown.Entries", presetEntries);
        // Shows the working preset, which becomes "custom" once a slider moves away from a preset
        // position.
        ui.set("#PositionPresetDropdown.Value", workingSettings.getPositionPreset());

        // Sliders
        ui.set("#XPositionSlider.Value", workingSettings.getPositionX());
        ui.set("#YPositionSlider.Value", workingSettings.getPositionY());

        // Checkbox values
        ui.set("#HudEnabledCheckBox.Value", workingSettings.isHudEnabled());
        ui.set("#ShowProgressCheckBox.Value", workingSettings.isShowProgress());

        // Localized text in .ui file
        ui.set("#AchSetTitle.Text", service.getLocalized(player, "achievements.settings.title"));
        ui.set("#AchSetLangSection.Text", service.getLocalized(player, "achievements.settings.language_section"));
        ui.set("#AchSetLangLabel.Text", service.getLocalized(player, "achievements.settings.language_label"));
        ui.set("#AchSetLangHint.Text", service.getLocalized(player, "achievements.settings.language_hint"));
        ui.set("#AchSetPosSection.Text", service.getLocalized(player, "achievements.settings.position_section"));
        ui.set("#AchSetPresetLabel.Text", service.getLocalized(player, "achievements.settings.preset_label"));
        ui.set("#AchSetXPosLabel.Text", service.getLocalized(player, "achievements.settings.x_position"));
        ui.set("#AchSetYPosLabel.Text", service.getLocalized(player, "achievements.settings.y_position"));
        ui.set("#AchSetVisSection.Text", service.getLocalized(player, "achievements.settings.visibility_section"));
        ui.set("#AchSetTrackerLabel.Text", service.getLocalized(player, "achievements.settings.show_tracker"));
        ui.set("#AchSetProgressLabel.Text", service.getLocalized(player, "achievements.settings.show_progress"));
        ui.set("#AchSetApplyLbl.Text", service.getLocalized(player, "achievements.settings.apply"));
        ui.set("#AchSetResetLbl.Text", service.getLocalized(player, "achievements.settings.reset"));

        // Update live preview
        updateLivePreview(ui);
    }

    /**
     * Update the live preview in the settings page:
     * - Show/hide preview based on enabled state
     * - Position based on preset (in 1920x1080 coordinates)
     * - Mock achievement data
     */
    private void updateLivePreview(UICommandBuilder ui) {
        // Show/hide preview based on enabled state
        ui.set("#PreviewHud.Visible", workingSettings.isHudEnabled());

        // Update position based on preset or custom X/Y
        updatePreviewPosition(ui);

        // Update progress visibility - show/hide progress text directly
        if (workingSettings.isShowProgress()) {
            // The sample strings are fixed and show no real achievement data. Progress is hidden
            // by emptying these texts rather than by toggling visibility.
            ui.set("#PreviewProgress1.Text", "5/10");
            ui.set("#PreviewProgress2.Text", "3/5");
        } else {
            ui.set("#PreviewProgress1.Text", "");
            ui.set("#PreviewProgress2.Text", "");
        }

        // Update content visibility
        ui.set("#PreviewContent.Visible", workingSettings.isHudEnabled());
    }

    /**
     * Map position preset to preview position.
     * Uses setLeft/setTop with pixel values in 1920x1080 coordinate space.
     */
    private void updatePreviewPosition(UICommandBuilder ui) {
        String preset = workingSettings.getPositionPreset();

        // Screen dimensions (1920x1080 virtual space)
        // HUD size: 260x160
        final int HUD_WIDTH = 260;
        final int MARGIN = 16;
        final int SCREEN_WIDTH = 1920;
        final int SCREEN_HEIGHT = 1080;
        final int HUD_HEIGHT = 160;

        // Calculate pixel positions
        final int TOP_Y = MARGIN;                                  // 16
        final int MIDDLE_Y = (SCREEN_HEIGHT - HUD_HEIGHT) / 2;     // 460
        final int BOTTOM_Y = SCREEN_HEIGHT - HUD_HEIGHT - MARGIN;  // 904

        final int LEFT_X = MARGIN;                                 // 16
        final int RIGHT_X = SCREEN_WIDTH - HUD_WIDTH - MARGIN;     // 1644

        // The width is fixed at 260 in every case; only left and top vary.
        Anchor anchor = new Anchor();
        anchor.setWidth(Value.of(HUD_WIDTH));

        // A null preset is treated as bottom_left, and the default branch does the same for
        // unknown names, so any name outside PRESET_VALUES lands at (16, 904).
        switch (preset != null ? preset : "bottom_left") {
            case "top_left" -> {
                anchor.setLeft(Value.of(LEFT_X));
                anchor.setTop(Value.of(TOP_Y));
            }
            case "top_right" -> {
                anchor.setLeft(Value.of(RIGHT_X));
                anchor.setTop(Value.of(TOP_Y));
            }
            case "middle_left" -> {
                anchor.setLeft(Value.of(LEFT_X));
                anchor.setTop(Value.of(MIDDLE_Y));
            }
            case "middle_right" -> {
                anchor.setLeft(Value.of(RIGHT_X));
                anchor.setTop(Value.of(MIDDLE_Y));
            }
            case "bottom_left" -> {
                anchor.setLeft(Value.of(LEFT_X));
                anchor.setTop(Value.of(BOTTOM_Y));
            }
            case "bottom_right" -> {
                anchor.setLeft(Value.of(RIGHT_X));
                anchor.setTop(Value.of(BOTTOM_Y));
            }
            case "custom" -> {
                // Custom coordinates are used as given, with no clamping to the 1920x1080 space or
                // the HUD size.
                int x = workingSettings.getPositionX();
                int y = workingSettings.getPositionY();
                anchor.setLeft(Value.of(x));
                anchor.setTop(Value.of(y));
            }
            default -> {
                anchor.setLeft(Value.of(LEFT_X));
                anchor.setTop(Value.of(BOTTOM_Y));
            }
        }

        // Use Object API to set anchor on preview element
        ui.setObject("#PreviewHudAnchor.Anchor", anchor);
    }



    /**
     * Saves and recreates the HUD only when the service has data for this player; otherwise it
     * returns without effect.
     */
    private void applySettings() {
        PlayerAchievementData playerData = service.getPlayerData(playerRef.getUuid());
        if (playerData == null) return;

        // Copy working settings to player data
        playerData.setAchievementHudSettings(workingSettings.copy());
        service.savePlayerData(playerRef.getUuid(), playerData);

        // Recreate the HUD with new settings
        AchievementTrackerManager trackerManager = plugin.getAchievementTrackerManager();
        if (trackerManager != null) {
            trackerManager.recreateHud(playerRef.getUuid());
        }

        if (CoreAPI.isDebug()) LOGGER.info("Applied Achievement HUD settings for " + player.getPlayerRef().getUsername() +
                " - Preset: " + workingSettings.getPositionPreset());
    }

    /**
     * A new instance carries the class defaults, which reach the player only if apply is pressed
     * afterwards.
     */
    private void resetSettings() {
        workingSettings = new AchievementHudSettings();
    }

    /**
     * Decoded from each client event. Every field is a String or a boxed type, so a key missing
     * from the event stays null; handleDataEvent ignores a null button, and
     * updateSettingsFromEventData treats any other null field as no change.
     */
    public static class PageEventData {
        /**
         * Key names match the EventData keys: "Button" for the action and the "@" keys for control
         * values. Slider values decode as integers and checkbox values as booleans.
         */
        public static final BuilderCodec<PageEventData> CODEC = BuilderCodec.builder(PageEventData.class, PageEventData::new)
                .addField(new KeyedCodec<>("Button", Codec.STRING),
                        (data, value) -> data.button = value,
                        data -> data.button)
                .addField(new KeyedCodec<>("@PresetValue", Codec.STRING),
                        (data, value) -> data.presetValue = value,
                        data -> data.presetValue)
                .addField(new KeyedCodec<>("@XPosition", Codec.INTEGER),
                        (data, value) -> data.xPosition = value,
                        data -> data.xPosition)
                .addField(new KeyedCodec<>("@YPosition", Codec.INTEGER),
                        (data, value) -> data.yPosition = value,
                        data -> data.yPosition)
                .addField(new KeyedCodec<>("@HudEnabled", Codec.BOOLEAN),
                        (data, value) -> data.hudEnabled = value,
                        data -> data.hudEnabled)
                .addField(new KeyedCodec<>("@ShowProgress", Codec.BOOLEAN),
                        (data, value) -> data.showProgress = value,
                        data -> data.showProgress)
                .addField(new KeyedCodec<>("@LanguageValue", Codec.STRING),
                        (data, value) -> data.languageValue = value,
                        data -> data.languageValue)
                .build();

        /**
         * Holds "close", "apply", "reset" or "preview"; any other value falls through the switch
         * with no effect.
         */
        private String button;
        private String presetValue;
        private Integer xPosition;
        private Integer yPosition;
        private Boolean hudEnabled;
        private Boolean showProgress;
        private String languageValue;
    }
}
