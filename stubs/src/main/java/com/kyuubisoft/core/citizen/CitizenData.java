// Stand-in for the core plug-in's CitizenData (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.citizen;

public class CitizenData {

    public String id;
    public String name;

    public String getDisplayName() {
        return name;
    }
}
