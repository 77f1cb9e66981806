// Stand-in for the game server's ECS query (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;

public interface Query<ECS_TYPE> {
    boolean matches(Store<ECS_TYPE> store, Ref<ECS_TYPE> ref);
}
