// Stand-in for the core plug-in's DialogNode (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.dialog;

import java.util.List;

public class DialogNode {

    public String nodeId;
    public DialogCondition condition;
    public List<DialogChoice> choices;
}
