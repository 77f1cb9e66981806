// Stand-in for the core plug-in's DialogCondition (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.dialog;

public class DialogCondition {

    public String type;
    public String value;
}
