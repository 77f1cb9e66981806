package com.talmevia.achievements.ui.aadmin.editor;

import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.achievements.admin.Severity;
import com.talmevia.achievements.ui.aadmin.AaUi;
import com.talmevia.achievements.ui.aadmin.Bind;
import com.talmevia.achievements.ui.aadmin.editor.model.OptionPage;
import com.talmevia.achievements.ui.aadmin.editor.model.Pack;
import com.talmevia.achievements.ui.book.Items;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Small UI kit shared by the editor panes: chip / pill / grid helpers, action binding in the editor
 * namespace, and the shared visual rules (rarity colours, pill metrics).
 */
final class EdUi {

  // ---- Editor-specific chrome ------------------------------------------------

  /** TopBar tab id this sheet serves. */
  static final String TAB = "editor";

  /**
   * Layout documents that chips() appends: one CHIP_ROW per packed row, then one CHIP per chip
   * inside that row.
   */
  static final String CHIP = "Pages/AchievementAdmin/AaEditorChip.ui";
  static final String CHIP_ROW = "Pages/AchievementAdmin/AaEditorChipRow.ui";
  static final String CELL = "Pages/AchievementAdmin/AaEditorLbCell.ui";

  /** 1px line tints. */
  static final String LINE = "#2a3240ff", LINE_GOLD = "#8a7444ff";
  static final String LINE_OK = "#24513cff", LINE_WARN = "#5a4420ff",
      LINE_BAD = "#9a3346ff",
      LINE_INFO = "#1f4a73ff";
  /** Soft row divider + transparent. */
  static final String LINE_SOFT = "#1a212dff", NONE = "#00000000";

  /** Rarity ladder, low to high. */
  private static final String[] RINGS = {
    "Common", "Uncommon", "Rare", "Epic", "Legendary"
  };

  // ---- Action binding --------------------------------------------------------

  /** Fully qualified editor verb. */
  static String action(String verb) {
    // Every editor verb goes through the editor tab's namespace, so handlers can match on TAB.
    return Bind.action(TAB, verb);
  }

  static String a(String verb) { return action(verb); }

  /** Click binding in the editor namespace. */
  static void click(UIEventBuilder ev, String selector, String verb) {
    Bind.click(ev, selector, action(verb));
  }

  /** Value-event binding in the editor namespace, routed to the {@code in:} handler. */
  static void input(UIEventBuilder ev, String selector, String field) {
    // The "in:" prefix keeps value events apart from click verbs that share the same namespace.
    Bind.input(ev, selector, action("in:" + field));
  }

  /** Px width of a chip sized to its text, never below 34. */
  static int chipWidth(String text) {
    // Padding is 16 over the caps measurement, with a floor of 34. A text measuring 40 gives 56,
    // and anything under 18 gives 34.
    return Math.max(34, Pack.capsWidth(text, 7, 1.0f) + 16);
  }

  /** Width of a {@link #cap} for the given text. */
  static int capWidth(String text) {
    return Pack.capsWidth(text, 8, 2.0f) + 8;
  }

  /**
   * Width of a chip that renders only when {@code text} is non-blank (0 otherwise), measured by the
   * same rule {@link #chip} sizes itself by.
   */
  static int chipSpace(String text) {
    // This uses the same null-or-blank test as chip(), so space reserved here is 0 exactly when
    // the chip is hidden.
    return (text == null || text.isBlank()) ? 0 : chipWidth(text);
  }

  /** Shows a sized, tinted chip when {@code text} is non-blank, hides it otherwise. */
  static void chip(UICommandBuilder ui, String id, String text, String textColor,
      String lineColor, int height, int top) {
    boolean show = text != null && !text.isBlank();
    ui.set(id + ".Visible", show);
    // A hidden chip gets no text, colour or size writes, so its earlier values stay on the node.
    if (!show) return;
    ui.set(id + "Label.Text", text);
    ui.set(id + "Label.Style.TextColor", textColor);
    AaUi.color(ui, id, lineColor);
    anchor(ui, id, chipWidth(text), height, top);
  }

  /** Width/height (and optional top) on a node's {@code .Anchor}. */
  static void anchor(UICommandBuilder ui, String id, int width, int height, int top) {
    Anchor a = new Anchor();
    a.setWidth(Value.of(width));
    a.setHeight(Value.of(height));
    // A top of 0 means "leave top unset", so an explicit zero top can never be written.
    if (top != 0) a.setTop(Value.of(top));
    ui.setObject(id + ".Anchor", a);
  }

  /** Shows the one rarity ring matching {@code rarity}, hiding the others. */
  static void ring(UICommandBuilder ui, String prefix, String rarity) {
    // The names in RINGS are compared case-sensitively. If the suffix matches none of them, every
    // ring is hidden.
    String on = Items.ringSuffix(rarity);
    for (String r : RINGS) ui.set(prefix + r + ".Visible", r.equals(on));
  }

  /**
   * The rarity a difficulty maps to ({@code easy → common … legendary → legendary}).
   */
  static String difficultyRing(String difficulty) {
    // Unknown or null difficulties normalise to "normal" first, so they map to uncommon, not
    // common. Only "easy" reaches the default branch.
    return switch (difficultyKey(difficulty)) {
      case "normal" -> "uncommon";
      case "hard" -> "rare";
      case "epic" -> "epic";
      case "legendary" -> "legendary";
      default -> "common"; // easy
    };
  }

  /** The difficulties the editor offers. */
  static final String[] DIFFICULTIES = {"easy", "normal", "hard", "epic", "legendary"};

  /** The known name a difficulty value matches, else {@code normal}. */
  static String difficultyKey(String difficulty) {
    // Locale.ROOT keeps lower-casing independent of the server's locale.
    String d = difficulty == null ? "" : difficulty.toLowerCase(java.util.Locale.ROOT);
    for (String k : DIFFICULTIES) if (k.equals(d)) return k;
    return "normal";
  }

  /** The colour a difficulty value shows. */
  static String difficultyColor(String difficulty) {
    return rarityColor(difficultyRing(difficulty));
  }

  /** Display colour for a rarity word. */
  static String rarityColor(String rarity) {
    // "common", null and any unknown word all fall through to the same grey.
    return switch (rarity == null ? "" : rarity.toLowerCase(java.util.Locale.ROOT)) {
      case "uncommon" -> "#4ed36aff";
      case "rare" -> "#3a9bf0ff";
      case "epic" -> "#a66bf5ff";
      case "legendary" -> "#f0b13cff";
      default -> "#9aa3b5ff";
    };
  }

  // ---- Section band & small caption ------------------------------------------

  /** Section band text, width-capped to its caps text. */
  static void section(UICommandBuilder ui, String id, String text) {
    ui.set(id + ".Text", text);
    AaUi.width(ui, id, Pack.capsWidth(text, 9, 3.0f) + 8);
  }

  /** Small inline caption sized to its text. */
  static void cap(UICommandBuilder ui, String id, String text) {
    ui.set(id + ".Text", text);
    AaUi.width(ui, id, capWidth(text));
  }

  // ---- Pill (chip) ------------------------------------------------------------

  /** A pill: gold when {@code on}, muted otherwise; width measured by the shared {@link AaUi#pillWidth}. */
  static void pill(UICommandBuilder ui, String slot, String label, boolean on, int min, int height) {
    pill(ui, slot, label, on, min, height, 0);
  }

  /** {@link #pill} with an explicit {@code top}. */
  static void pill(UICommandBuilder ui, String slot, String label, boolean on, int min, int height,
      int top) {
    ui.set(slot + ".Visible", true);
    ui.set(slot + " #PLabel.Text", label);
    ui.set(slot + " #PLabel.Style.TextColor", on ? "#e9d3a0ff" : "#938f86ff");
    ui.set(slot + " #POn.Visible", on);
    // The +4 matches Grid.slotWidth, so the drawn pill and the width used for packing agree.
    anchor(ui, slot, pillWidth(label, min) + 4, height, top);
  }

  /** Width of a pill's label, never below {@code min}. */
  static int pillWidth(String label, int min) {
    return AaUi.pillWidth(label, min);
  }

  // ---- Pill grid --------------------------------------------------------------

  /** A fixed frame of pill rows and slots that options are packed into. */
  record Grid(String rowPrefix, String slotPrefix, int rows, int perRow, int rowWidth, int min, int height) {
    /** The label fitted to this grid's row width, shared so sizing and placement agree. */
    String fit(String label) {
      // The label is fitted to rowWidth - 4 so that the pill plus its 4px margin still fits one
      // row.
      return Pack.fit(label, rowWidth - 4, l -> pillWidth(l, min));
    }

    int slotWidth(String label) {
      return pillWidth(fit(label), min) + 4;
    }
  }

  /** The page of options to show in a grid, packed by each option's slot width. */
  static OptionPage.Page page(Grid g, List<String> all, String selected,
      Function<String, String> label, int page) {
    // Packing by the same slotWidth that pillGrid uses keeps page boundaries consistent with what
    // is drawn.
    return OptionPage.packed(all, selected, o -> g.slotWidth(label.apply(o)), g.rowWidth(), g.rows(),
        g.perRow(), page);
  }

  /**
   * Packs the options as pills into the grid's rows; unused slots and rows are hidden. {@code verb}
   * binds each pill to {@code verb + option}; a {@code null} verb is display-only. Returns the row
   * count used.
   */
  static int pillGrid(UICommandBuilder ui, UIEventBuilder ev, Grid g, List<String> options,
      Function<String, String> label, Predicate<String> on, String verb) {
    List<String> labels = new ArrayList<>(options.size());
    List<Integer> widths = new ArrayList<>(options.size());
    for (String o : options) {
      String l = g.fit(label.apply(o));
      labels.add(l);
      widths.add(g.slotWidth(l));
    }
    List<List<Integer>> rows =
        options.isEmpty() ? List.of() : Pack.rows(widths, g.rowWidth(), g.perRow());
    // Packed rows beyond the grid's fixed row count are not drawn; paging through page() is what
    // keeps options reachable.
    int shown = Math.min(g.rows(), rows.size());
    boolean[] used = new boolean[g.rows() * g.perRow()];
    for (int r = 0; r < shown; r++) {
      List<Integer> row = rows.get(r);
      for (int k = 0; k < row.size(); k++) {
        int i = row.get(k);
        // Slots are numbered flat across rows. With perRow 4, row 1 position 2 is slot 6.
        // Pack.rows is given perRow, so k stays below it.
        int slot = r * g.perRow() + k;
        used[slot] = true;
        String sel = g.slotPrefix() + slot;
        String o = options.get(i);
        pill(ui, sel, labels.get(i), on.test(o), g.min(), g.height());
        // The option is appended to the verb with no separator, so the verb must end with its own
        // delimiter.
        if (verb != null) click(ev, sel + " #P", verb + o);
      }
    }
    // Slots and rows not filled this time are hidden explicitly, so pills from an earlier render
    // do not linger.
    for (int slot = 0; slot < used.length; slot++)
      if (!used[slot]) ui.set(g.slotPrefix() + slot + ".Visible", false);
    for (int r = 0; r < g.rows(); r++) ui.set(g.rowPrefix() + r + ".Visible", r < shown);
    return shown;
  }

  /** A toggle with title and subtitle, drawn by the shared {@link AaUi#toggle}. */
  static void toggle(UICommandBuilder ui, String id, boolean on, String title, String sub) {
    AaUi.toggle(ui, id, on, title, sub);
  }

  /** Message tint by severity: error pink / warning amber / info blue; muted when there is no issue. */
  static String color(Severity s) {
    // A null severity uses the same grey that message() gives to hints.
    return s == null
        ? "#5f6470ff"
        : switch (s) {
          case ERROR -> "#f18da0ff";
          case WARNING -> "#e0a23cff";
          case INFO -> "#7fb8f0ff";
        };
  }

  // ---- Inspector primitives ---------------------------------------------------

  /** Field frame: gold while focused, red on an ERROR, transparent otherwise. */
  static void fieldBox(UICommandBuilder ui, String box, Severity s, boolean focused) {
    // Focus takes precedence over an error tint while the field is being edited.
    AaUi.color(ui, box, focused ? "#c9a45cff" : s == Severity.ERROR ? "#9a3346ff" : "#00000000");
  }

  /** A field message: the issue in severity colour, else the hint, else empty. */
  static void message(UICommandBuilder ui, String label, String issue, Severity s, String hint) {
    // An issue replaces the hint entirely. With neither present, the label is set to empty rather
    // than left unchanged.
    ui.set(label + ".Text", issue != null ? issue : (hint == null ? "" : hint));
    ui.set(label + ".Style.TextColor", issue != null ? color(s) : "#5f6470ff");
  }

  // ---- Chips ------------------------------------------------------------------

  /**
   * One token: text, optional item icon, optional remove button. {@code open} is the verb bound to
   * the chip's open area, or null for none.
   */
  record Chip(String text, String icon, String color, boolean removable, String open) {}

  private static final double CHIP_FONT = 12;

  /** A chip's width, clamped between 54 and the row width. */
  static int chipRowWidth(Chip c, int rowWidth) {
    // Example: text 50px, with an icon, removable: 10+50+8+20+20+4 = 112. With no icon and no
    // remove button, it is 10+50+8+2+4 = 74.
    int w =
        10
            + Pack.textWidth(c.text(), CHIP_FONT)
            + 8
            + (c.icon() != null ? 20 : 0) // icon box
            + (c.removable() ? 20 : 2) // remove button
            + 4;
    // If rowWidth is below 54, rowWidth wins, so a chip never overflows its row.
    return Math.min(rowWidth, Math.max(54, w));
  }

  /**
   * Packs the chips into wrapping rows under {@code rows}, rebuilding the row nodes only when the
   * layout changed. {@code verb} is the remove verb prefix. Returns the row count.
   */
  static int chips(UICommandBuilder ui, UIEventBuilder ev, EditorState st, String rows,
      java.util.List<Chip> chips, int rowWidth, String verb) {
    java.util.List<Integer> widths = new java.util.ArrayList<>();
    for (Chip ch : chips) widths.add(chipRowWidth(ch, rowWidth));
    java.util.List<java.util.List<Integer>> packed =
        chips.isEmpty() ? java.util.List.of() : Pack.rows(widths, rowWidth);
    // The chip count is part of the signature, alongside the packing shape. When both are
    // unchanged, existing nodes are reused and only their contents are rewritten below.
    if (st.rebuild(rows, Pack.signature(packed) + chips.size())) {
      ui.clear(rows);
      for (int r = 0; r < packed.size(); r++) {
        ui.append(rows, CHIP_ROW);
        // One CHIP node per packed entry, so the [r][k] selectors below address exactly these
        // nodes.
        for (int ignored : packed.get(r)) ui.append(rows + "[" + r + "]", CHIP);
      }
    }
    // The container height follows the packed row count even when the nodes were not rebuilt.
    AaUi.height(ui, rows, packed.size() * 30); // 26 per chip row + 4 spacing
    for (int r = 0; r < packed.size(); r++) {
      java.util.List<Integer> row = packed.get(r);
      for (int k = 0; k < row.size(); k++) {
        int i = row.get(k);
        Chip c = chips.get(i);
        String sel = rows + "[" + r + "][" + k + "]";
        AaUi.size(ui, sel, widths.get(i), 26);
        ui.set(sel + " #CpText.Text", c.text());
        ui.set(sel + " #CpText.Style.TextColor", c.color() != null ? c.color() : "#c9c4baff");
        // Only a valid item id is written to the icon.
        String icon = Items.valid(c.icon());
        ui.set(sel + " #CpIconBox.Visible", icon != null);
        if (icon != null) ui.set(sel + " #CpIcon.ItemId", icon);
        ui.set(sel + " #CpX.Visible", c.removable());
        // The remove arg is the chip's index in the chips list ("verb:i"), not its position in the
        // row.
        if (c.removable()) click(ev, sel + " #CpX", verb + ":" + i);
        if (c.open() != null) click(ev, sel + " #CpOpen", c.open());
      }
    }
    return packed.size();
  }

  /**
   * A number with thousands grouping for non-English languages (space for ru/pl/fr, dot otherwise);
   * English or no language leaves it ungrouped.
   */
  static String format(long n, String lang) {
    String s = String.valueOf(n);
    // Language prefixes are matched case-sensitively, so "en-GB" stays ungrouped but "EN" gets
    // grouped.
    if (lang == null || lang.startsWith("en")) return s;
    char sep = lang.startsWith("ru") || lang.startsWith("pl") || lang.startsWith("fr") ? ' ' : '.';
    boolean neg = n < 0;
    // The sign is stripped before grouping so '-' is not counted as a digit. Example: -1234567
    // with "de" gives "-1.234.567".
    if (neg) s = s.substring(1);
    StringBuilder out = new StringBuilder();
    // lead is the digit count of the short first group. Length 7 gives lead 1, so a separator goes
    // before indexes 1 and 4.
    int lead = s.length() % 3;
    for (int i = 0; i < s.length(); i++) {
      if (i > 0 && (i - lead) % 3 == 0) out.append(sep);
      out.append(s.charAt(i));
    }
    return (neg ? "-" : "") + out;
  }

  static String n(long n, String lang) { return format(n, lang); }

  /** Shows a pager when the list is paged, sets the page number, and binds its arrows. */
  static void pager(UICommandBuilder ui, UIEventBuilder ev, String prefix, OptionPage.Page page,
      String verb) {
    ui.set(prefix + "Nav.Visible", page.paged());
    if (!page.paged()) return;
    ui.set(prefix + "Page.Text", (page.page() + 1) + " / " + page.pages());
    // The arrows send ":-1" and ":1", which step() turns back into page steps.
    click(ev, prefix + "Prev", verb + ":-1");
    click(ev, prefix + "Next", verb + ":1");
  }

  /** A pager's clicked arg back to a page step — anything but a known arrow is 0. */
  static int step(String arg) {
    return "-1".equals(arg) ? -1 : "1".equals(arg) ? 1 : 0;
  }

  /** A click's index arg, or {@code -1} when it is not a number. */
  static int parse(String s) {
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException ex) {
      // A null arg also lands here, since parseInt reports null as a NumberFormatException.
      return -1;
    }
  }
}
