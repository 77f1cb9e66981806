package com.talmevia.achievements.ui.aadmin.editor;

import com.talmevia.achievements.admin.Source;
import com.talmevia.achievements.config.Title;
import com.talmevia.achievements.ui.aadmin.editor.model.Section;
import com.talmevia.achievements.ui.aadmin.editor.pick.PickState;

import java.util.HashMap;
import java.util.Map;

/** The editor's state across the server events of one open inspector. */
final class EditorState {
  /** True while the create form is open. */
  boolean creating;

  /** Source achievement id when duplicating, else {@code null}. */
  String copyOf;

  /**
   * Create-form defaults, used until the form fields are edited.
   */
  String newTemplate = "mining_chain";
  String newName = "";
  String newId = "";

  /** Whether the new id was edited directly. */
  boolean newIdTouched;

  /** Category chosen for a new achievement, or {@code null}. */
  String newCategory;

  /**
   * New achievements are written to the custom source unless another file is chosen.
   */
  Source newFile = Source.CUSTOM;

  // One-shot push flags for the create form.
  boolean pushNew;
  boolean pushNewId;

  // Page indexes of the editor's paged lists.
  int newCatPage;
  int catPage;
  int optPage;

  // -- Selected achievement ---------------------------------------------------

  /** Skill pages keyed by index; cleared when another achievement opens. */
  final Map<Integer, Integer> skillPages = new HashMap<>();

  String achId;

  /** Section shown in the inspector. */
  Section section = Section.BASICS;

  /** Language of the text fields, or {@code null} for the default. */
  String textLang;

  /** Field to highlight, or {@code null}. */
  String focus;

  /** The open picker, or {@code null}. */
  PickState picker;

  /** Whether a rename is in progress. */
  boolean renaming;

  String renameText = "";
  boolean renameMoves = true;
  boolean pushRename;

  /** Find-and-replace pattern. */
  String pattern = "";

  /** Live text of the title id field, or {@code null}. */
  String titleIdText;

  /** Last title seen, or {@code null}. */
  Title lastTitle;

  /** Cached impact and references, keyed by the achievement id they were built for. */
  String impactFor;

  Object impact;
  String refsFor;
  Object refs;

  /** Key of the currently mounted document, or {@code null}. */
  String mountedDoc;

  /** Signature each list was last built with, keyed by list selector. */
  final java.util.Map<String, String> built = new java.util.HashMap<>();

  /** Set when the inspector's fields need to be pushed again. */
  boolean pushFields;

  /** Records {@code signature} for {@code list}; returns true when it differs from the last build. */
  boolean rebuild(String list, String signature) {
    // The first build of a list always returns true. signature must be non-null.
    if (signature.equals(built.get(list))) return false;
    built.put(list, signature);
    return true;
  }

  /**
   * Opens an achievement: a different id resets the per-achievement state and caches; the picker is
   * closed and the focus set in every case.
   */
  void open(String id, String field) {
    // With no achievement open yet, any id counts as a different one, including null.
    boolean other = achId == null || !achId.equals(id);
    achId = id;
    if (other) {
      textLang = null;
      renaming = false;
      renameText = "";
      pattern = "";
      titleIdText = null;
      lastTitle = null;
      catPage = 0;
      optPage = 0;
      skillPages.clear();
      // Impact and references are keyed by achievement id, so they are dropped on a switch.
      dropCaches();
    }
    // Reopening even the same achievement closes the picker and resets focus.
    picker = null;
    focus = field;
    // Reopening the same achievement without a field keeps the current section.
    if (field != null || other) section = Section.ofField(field);
    // Fields are pushed again on every open, whether or not the id changed.
    pushFields = true;
  }

  /** Forgets what was mounted and built, forcing a full rebuild. */
  void resetRender() {
    mountedDoc = null;
    // With built emptied, rebuild() returns true for every list on the next render.
    built.clear();
  }

  /** Drops the cached impact and references. */
  void dropCaches() {
    dropImpact();
    refsFor = null;
    refs = null;
  }

  /** Drops the cached impact. */
  void dropImpact() {
    impactFor = null;
    impact = null;
  }
}
