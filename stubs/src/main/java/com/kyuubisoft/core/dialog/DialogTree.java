// Stand-in for the core plug-in's DialogTree (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.dialog;

import java.util.List;

public class DialogTree {

    public String id;
    public String speakerName;
    public List<DialogNode> nodes;
}
