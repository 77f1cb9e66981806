// Stand-in for the core plug-in's EditorImportRights (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.webeditor;

/** The saving admin's rights (may they set console-run commands) and name. */
public record EditorImportRights(boolean mayConsole, String actor) {
}
