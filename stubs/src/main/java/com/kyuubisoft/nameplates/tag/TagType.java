// Stand-in for the Nameplates add-on's API (not the real API): written from this plug-in's calls; called members only.
package com.kyuubisoft.nameplates.tag;

public enum TagType {
    PREFIX
}
