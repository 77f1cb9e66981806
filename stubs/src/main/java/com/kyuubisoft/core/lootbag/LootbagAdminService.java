// Stand-in for the core plug-in's LootbagAdminService (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.lootbag;

import java.util.List;

public final class LootbagAdminService {

    private LootbagAdminService() {
    }

    /** Result of {@link LootbagService#replaceExternal}: bag ids now live, dropped, and kept by another owner. */
    public record ExternalSync(List<String> active, List<String> removed, List<String> skipped) {
    }
}
