// Stand-in for the RPGLeveling plug-in's API (not the real API): written from this plug-in's calls; called members only.
package org.zuxaw.plugin.api;

public interface LevelUpListener {
    void onLevelUp(LevelUpEvent event);
}
