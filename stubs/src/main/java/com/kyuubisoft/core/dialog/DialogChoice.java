// Stand-in for the core plug-in's DialogChoice (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.dialog;

public class DialogChoice {

    public String text;
    public DialogCondition condition;
}
