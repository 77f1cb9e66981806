// Stand-in console verbs (not part of the plug-in): registered with the stand-in server when it starts.
package standin;

import com.hypixel.hytale.server.core.HytaleServer;

public final class CoreVerbs {
    static {
    }

    private CoreVerbs() {}
}
