package com.talmevia.achievements.ui.aadmin.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.achievements.admin.AchDraft;
import com.talmevia.achievements.admin.References;
import com.talmevia.achievements.admin.Severity;
import com.talmevia.achievements.admin.Source;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.ui.aadmin.AaUi;
import com.talmevia.achievements.ui.aadmin.editor.model.Pack;
import com.talmevia.achievements.ui.aadmin.editor.model.RewardEdits;
import com.talmevia.achievements.ui.aadmin.editor.model.Section;
import com.talmevia.achievements.ui.book.Items;

import java.util.Map;

/**
 * The editor head: identity, the check button, the actions, the state strip
 * and the section tabs.
 *
 * <p>The row has a fixed width, so the name, chips and subline are measured
 * with {@link Pack} and fitted into the room left by the fixed regions; chips
 * are dropped before the name is cut. The tab row drops its count badges the
 * same way when they do not fit.
 */
final class HeadView {

  private HeadView() {}

  static void render(UICommandBuilder ui, UIEventBuilder ev, Ed e) {
    EdUi.click(ev, "#EdBack", "back");

    AchievementDefinition def = e.def;
    // Without a definition there is no display name, so the raw id stands in for it.
    String name = def != null ? e.name() : e.id;

    String icon = def != null ? Items.valid(def.getIconItem()) : null;
    ui.set("#EdIcon.Visible", icon != null);
    if (icon != null) {
      ui.set("#EdIcon.ItemId", icon);
    }
    EdUi.ring(ui, "#EdRar", def != null ? EdUi.difficultyRing(def.getDifficulty()) : null);

    // ---------------------------------------------------------------- Verdict.
    // The check and action widths are measured up front; the name is packed
    // into what is left.
    int err = e.count(Severity.ERROR, null);
    int warn = e.count(Severity.WARNING, null);
    // Errors outrank warnings in the label; the clean "check" text shows only when both counts are
    // zero.
    String check =
        err > 0
            ? e.t(err == 1 ? "aadmin.editor.head.err_one" : "aadmin.editor.head.err_n", err)
            : warn > 0
                ? e.t(warn == 1 ? "aadmin.editor.head.warn_one" : "aadmin.editor.head.warn_n", warn)
                : e.t("aadmin.editor.head.check");
    String del = delLabel(e);
    int checkWidth = checkWidth(check);
    // The room is fixed before the name is packed, because the check label and the delete/reset
    // label both narrow it.
    int room = nameRoom(e, checkWidth, del);

    // ------------------------------------------------------------------ Name.
    // The name is elided to 30 characters and packed into the room left after
    // the chips that share its row.
    int chips = 0;
    if (def == null) {
      for (int i = 0; i < 3; i++) {
        ui.set("#EdChip" + i + ".Visible", false);
      }
      // With no definition the subline is just the id, and there are no chips to subtract.
      ui.set("#EdSub.Text", Pack.fit(e.id, room, HeadView::subWidth));
    } else {
      String[] src = sourceChip(e, e.source());
      boolean disabled = e.d.isDisabled(e.id);
      String state =
          disabled
              ? e.t("aadmin.editor.head.disabled")
              : def.isHidden() ? e.t("aadmin.editor.head.hidden") : null;
      boolean isNew = e.d.isNew(e.id);
      boolean changed = isNew || e.d.isChanged(e.id);
      String draft =
          changed ? e.t(isNew ? "aadmin.editor.head.new_draft" : "aadmin.editor.head.draft") : null;

      // The draft chip always stays; the state chip is dropped first, then the
      // source chip.
      int verdictRoom = room - EdUi.chipSpace(draft) - 8;
      int drop = Pack.dropFor(verdictRoom, NAME_MIN, EdUi.chipSpace(state), EdUi.chipSpace(src[0]));
      // A drop of 1 hides only the state chip; 2 or more also hides the source chip.
      if (drop >= 1) {
        state = null;
      }
      String source = drop >= 2 ? null : src[0];
      EdUi.chip(ui, "#EdChip0", source, src[1], src[2], 17, 2);
      EdUi.chip(
          ui,
          "#EdChip1",
          state,
          disabled ? "#e0a23cff" : "#938f86ff",
          disabled ? "#5a4420ff" : "#2a3240ff",
          17,
          2);
      EdUi.chip(ui, "#EdChip2", draft, "#e9d3a0ff", "#8a7444ff", 17, 2);
      // Width taken by the visible chips plus their gap.
      chips = EdUi.chipSpace(source) + EdUi.chipSpace(state) + EdUi.chipSpace(draft) + 8;

      // Subline: id, category, difficulty and points, separated by middle dots.
      String diff = EdUi.difficultyKey(def.getDifficulty());
      String sub =
          e.id
              + " · "
              + Names.category(e, def.getCategory())
              + " · "
              + e.t("achievements.book.diff." + diff)
              + " · "
              + e.t("aadmin.editor.head.points", e.d.points(diff));
      ui.set("#EdSub.Text", Pack.fit(sub, room, HeadView::subWidth));
    }
    // The name gets whatever the chips did not take, capped at 300 px.
    String shown = Pack.fit(AaUi.ellipsis(name, 30), Math.min(NAME_MAX, room - chips), HeadView::nameWidth);
    ui.set("#EdName.Text", shown);
    // The label is sized to the text it shows, not to the room it was offered.
    AaUi.width(ui, "#EdName", nameWidth(shown));

    // ----------------------------------------------------------- Verdict / actions.
    ui.set("#EdCheckErr.Visible", err > 0);
    // The warning marker stays hidden whenever there is an error, so at most one marker is
    // visible.
    ui.set("#EdCheckWarn.Visible", err == 0 && warn > 0);
    ui.set("#EdCheckDotBox.Visible", err + warn > 0);
    ui.set("#EdCheckLabel.Text", check);
    ui.set(
        "#EdCheckLabel.Style.TextColor", err > 0 ? "#f18da0ff" : warn > 0 ? "#e0a23cff" : "#c9a45cff");
    // This is the same checkWidth that nameRoom subtracted, which keeps the budget and the drawn
    // button in step.
    EdUi.anchor(ui, "#EdCheckBtn", checkWidth, 34, 8);
    EdUi.click(ev, "#EdCheckBtn", "check");
    buttons(ui, ev, e, del);

    strip(ui, ev, e);
    tabs(ui, ev, e);
  }

  // ---------------------------------------------------------------- Head budget.

  /** Room for the name and subline after the check button and, for existing entries, the action buttons. */
  private static int nameRoom(Ed e, int checkWidth, String del) {
    int room = 842 - checkWidth;
    if (e.def == null) {
      return room; // no action buttons without a definition
    }
    // For example, a check button at its 124 minimum and a delete button at its 100 minimum
    // leave 842 - 124 - 270 - 108 = 340.
    return room - HEAD_DUP_ALT - (del != null ? DEL_GAP + delWidth(del) : 0);
  }

  /** Measured width of the name label. */
  private static int nameWidth(String text) {
    return Pack.capsWidth(text, 14, 2.0F) + 14;
  }

  private static int subWidth(String text) {
    return Pack.textWidth(text, 12.0) + 8;
  }

  private static int checkWidth(String label) {
    // The button never shrinks below CHECK_MIN, however short the label.
    return Math.max(CHECK_MIN, Pack.capsWidth(label, 8, 2.0F) + CHECK_PAD);
  }

  private static int delWidth(String label) {
    return EdUi.pillWidth(label, DEL_MIN);
  }

  /**
   * That is 962 px, the budget that decides whether the tab count badges fit.
   */
  private static final int ROW = 842 + 120; // the width the tab row may take
  private static final int HEAD_FIXED = 120;
  private static final int HEAD_DUP_ALT = 270; // Duplicate + Disable/Enable
  private static final int CHECK_MIN = 124; // minimum width of the check button
  private static final int CHECK_PAD = 38;
  private static final int DEL_MIN = 100; // minimum width of the delete/reset button
  private static final int DEL_GAP = 8; // gap before the delete/reset button
  private static final int NAME_MAX = 300;
  private static final int NAME_MIN = CHECK_MIN;

  /** Label of the delete/reset button, or null when the entry cannot be removed. */
  private static String delLabel(Ed e) {
    if (e.def == null) {
      return null;
    }
    Source src = e.source();
    // Overrides get "reset". Own entries get "delete". Anything else, including a null source,
    // gets no button.
    if (src == Source.OVERRIDE) {
      return e.t("aadmin.editor.head.reset");
    }
    return src != null && src.isOwn() ? e.t("aadmin.editor.head.delete") : null;
  }

  private static void buttons(UICommandBuilder ui, UIEventBuilder ev, Ed e, String del) {
    boolean has = e.def != null;
    ui.set("#EdDupBtn.Visible", has);
    ui.set("#EdAltBtn.Visible", has);
    ui.set("#EdAltGap.Visible", has);
    ui.set("#EdDelBtn.Visible", del != null);
    ui.set("#EdDelGap.Visible", del != null);
    if (!has) {
      return; // a deleted id is restored from the strip, not from here
    }
    ui.set("#EdDupBtn.Text", e.t("aadmin.editor.head.duplicate"));
    EdUi.click(ev, "#EdDupBtn", "dup");

    boolean disabled = e.d.isDisabled(e.id);
    ui.set("#EdAltBtn.Text", e.t(disabled ? "aadmin.editor.head.enable" : "aadmin.editor.head.disable"));
    EdUi.click(ev, "#EdAltBtn", "alt");

    if (del == null) {
      return;
    }
    ui.set("#EdDelBtn.Text", del);
    // This is the same delWidth that nameRoom reserved for the button.
    EdUi.anchor(ui, "#EdDelBtn", delWidth(del), 34, DEL_GAP);
    // Overrides are reset rather than deleted.
    EdUi.click(ev, "#EdDelBtn", e.source() == Source.OVERRIDE ? "reset" : "del");
  }

  // ---------------------------------------------------------------- State strip.

  /** A state banner: message, optional action button and its verb, and tone (bad, warn or info). */
  private record Strip(String text, String button, String verb, String tone) {}

  /** Whether the entry has a state strip to show. */
  static boolean hasStrip(Ed e) {
    return stripOf(e) != null;
  }

  private static void strip(UICommandBuilder ui, UIEventBuilder ev, Ed e) {
    Strip strip = stripOf(e);
    boolean show = strip != null;
    ui.set("#EdStrip.Visible", show);
    // The gap above the strip is toggled together with it.
    ui.set("#EdStripGap.Visible", show);
    if (!show) {
      return;
    }
    ui.set("#EdStripText.Text", strip.text());
    // stripOf always sets tone to bad, warn or info, so exactly one tone icon is visible.
    ui.set("#EdStripBad.Visible", "bad".equals(strip.tone()));
    ui.set("#EdStripWarn.Visible", "warn".equals(strip.tone()));
    ui.set("#EdStripInfo.Visible", "info".equals(strip.tone()));

    // Any tone other than bad or warn takes the info colours.
    AaUi.color(ui, "#EdStrip", "bad".equals(strip.tone()) ? "#9a3346ff" : "warn".equals(strip.tone()) ? "#5a4420ff" : "#1f4a73ff");
    AaUi.color(ui, "#EdStripFill", "bad".equals(strip.tone()) ? "#1a1016ff" : "warn".equals(strip.tone()) ? "#19150dff" : "#0d1520ff");

    ui.set("#EdStripBtn.Visible", strip.button() != null);
    if (strip.button() != null) {
      ui.set("#EdStripBtnLabel.Text", strip.button());
      // The strip button sends the same verbs as the head buttons ("alt", "reset") or "undodel".
      EdUi.click(ev, "#EdStripBtn", strip.verb());
    }
  }

  /**
   * The first matching state wins; a missing definition outranks everything
   * else.
   */
  private static Strip stripOf(Ed e) {
    String text = null, button = null, verb = null, tone = "info";
    if (e.def == null) {
      // Undo is offered only when the id's saved id is in the deleted set. A null id always gets
      // the "missing" text.
      boolean undoable = e.id != null && e.d.deleted().contains(e.d.savedIdOf(e.id));
      // String.valueOf prints a null id as "null".
      text = e.t(undoable ? "aadmin.editor.strip.deleted" : "aadmin.editor.strip.missing", String.valueOf(e.id));
      if (undoable) {
        button = e.t("aadmin.editor.strip.undo");
        verb = "undodel";
      }
      tone = "bad";
    } else {
      String file = e.d.sourceFile(e.id);
      Map<String, String> problems = e.d.fileProblems();
      // A problem with the source file outranks the disabled, override and console states. The
      // problem text is cut to 70 characters.
      if (file != null && problems.containsKey(file)) {
        text = e.t("aadmin.editor.strip.file_problem", file, AaUi.ellipsis(problems.get(file), 70));
        tone = "bad";
      } else if (e.d.isDisabled(e.id)) {
        text = e.t("aadmin.editor.strip.disabled");
        button = e.t("aadmin.editor.head.enable");
        verb = "alt";
        tone = "warn";
      } else if (e.source() == Source.OVERRIDE) {
        // Override strips keep the default info tone. A null file prints as "null".
        text = e.t("aadmin.editor.strip.override", String.valueOf(file));
        button = e.t("aadmin.editor.head.reset");
        verb = "reset";
      } else if (RewardEdits.hasConsoleCommand(e.def) && !e.c.mayConsole()) {
        text = e.t("aadmin.editor.strip.console");
        tone = "warn";
      }
    }
    // When no state matches, the result is null; both the strip and hasStrip treat that as "no
    // strip".
    return text == null ? null : new Strip(text, button, verb, tone);
  }

  // -------------------------------------------------------------------- Tabs.

  /** Section tabs with labels, optional count badges and issue markers. */
  private static void tabs(UICommandBuilder ui, UIEventBuilder ev, Ed e) {
    Section[] all = Section.values();
    // Count badges are hidden when the tabs would not fit with them.
    String[] labels = new String[all.length], counts = new String[all.length];
    int[] errs = new int[all.length], warns = new int[all.length];
    int total = 0, countTotal = 0;
    for (int i = 0; i < all.length; i++) {
      labels[i] = e.t(all[i].labelKey());
      counts[i] = count(e, all[i]);
      errs[i] = e.count(Severity.ERROR, all[i].id());
      warns[i] = e.count(Severity.WARNING, all[i].id());
      // The base width is measured without counts; the counts are summed separately so they can be
      // dropped as a group.
      total += tabWidth(labels[i], null, errs[i] + warns[i] > 0);
      countTotal += countWidth(counts[i]);
    }
    // Counts are all shown or all hidden, never for some tabs only.
    boolean showCounts = total + countTotal <= ROW;
    for (int i = 0; i < all.length; i++) {
      Section s = all[i];
      String p = "#EdTab" + i;
      boolean cur = e.st.section == s;

      ui.set(p + "Label.Text", labels[i]);
      ui.set(p + "Label.Style.TextColor", cur ? "#e9d3a0ff" : "#938f86ff");
      AaUi.width(ui, p + "Label", labelWidth(labels[i]));

      String count = showCounts ? counts[i] : null;
      ui.set(p + "Count.Visible", count != null);
      if (count != null) {
        ui.set(p + "Count.Text", count);
        AaUi.width(ui, p + "Count", countWidth(count));
      }
      int err = errs[i], warn = warns[i];
      ui.set(p + "Err.Visible", err > 0);
      ui.set(p + "Warn.Visible", err == 0 && warn > 0);
      ui.set(p + "Issues.Visible", err + warn > 0);
      if (err + warn > 0) {
        ui.set(p + "Issues.Text", String.valueOf(err + warn));
        ui.set(p + "Issues.Style.TextColor", err > 0 ? "#f18da0ff" : "#e0a23cff");
      }
      ui.set(p + "Line.Visible", cur);
      // The tab width includes the count only when it is shown, matching the budget check above.
      AaUi.width(ui, p, tabWidth(labels[i], count, err + warn > 0));
      EdUi.click(ev, p + "Btn", "sec:" + s.id());
    }
  }

  // Padding, label, optional count badge and 28 px for the issue marker.
  private static int tabWidth(String label, String count, boolean issues) {
    // For example, a tab with issues and no count is 10 + label + 28 + 8 = label + 46 px.
    return 10 + labelWidth(label) + countWidth(count) + (issues ? 28 : 0) + 8;
  }

  private static int labelWidth(String label) {
    return Pack.capsWidth(label, 10, 2.0F) + 6;
  }

  private static int countWidth(String count) {
    return count == null ? 0 : Pack.textWidth(count, 11.0) + 8;
  }

  private static String count(Ed e, Section s) {
    if (e.def == null) {
      return null;
    }
    return switch (s) {
      // Texts always show "translated/languages", such as "3/5", even when the first number is
      // zero.
      case TEXTS -> e.d.translations().translatedCount(AchDraft.nameKey(e.id))
          + "/" + e.d.translations().languages().size();
      // Empty lists give null, so no badge is shown rather than a zero.
      case REQUIRES -> e.def.getRequiresList().isEmpty() ? null : String.valueOf(e.def.getRequiresList().size());
      case REWARDS -> e.def.getRewards().isEmpty() ? null : String.valueOf(e.def.getRewards().size());
      // References count only when they were loaded for this same id, so refs from another entry
      // are never shown.
      case REFS -> e.st.refs instanceof References r && e.id.equals(e.st.refsFor)
              ? String.valueOf(r.refs().size()) : null;
      default -> null;
    };
  }

  // ----------------------------------------------------------------- Helpers.

  /** [label, text colour, background colour] for a source chip. */
  static String[] sourceChip(Ed e, Source src) {
    // src must not be null, since a switch on null throws NullPointerException.
    return switch (src) {
      case OVERRIDE -> new String[] {e.t("aadmin.editor.src.override"), "#7fb8f0ff", "#1f4a73ff"};
      case CUSTOM, CUSTOM_MMO, CUSTOM_RPG -> new String[] {e.t("aadmin.editor.src.custom"), "#d4af6aff", "#6a5428ff"};
      case NEW -> new String[] {e.t("aadmin.editor.src.new"), "#e9d3a0ff", "#8a7444ff"};
      // Every other source shows as standard.
      default -> new String[] {e.t("aadmin.editor.src.standard"), "#938f86ff", "#2a3240ff"};
    };
  }
}
