// Stand-in for the LevelingCore plug-in's API (not the real API): written from this plug-in's calls; called members only.
package com.azuredoom.levelingcore;

import standin.PluginVerbs;

import java.util.Optional;

public final class LevelingCoreApi {
    private LevelingCoreApi() {}

    public static Optional<LevelService> getLevelServiceIfPresent() {
        return PluginVerbs.present("leveling") ? Optional.of(PluginVerbs.state(LevelService.class, LevelService::new)) : Optional.empty();
    }
}
