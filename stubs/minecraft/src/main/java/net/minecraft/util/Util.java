/* Stand-in for Minecraft's Util: not the real thing, only what Heroic Map calls. */
package net.minecraft.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private static final ExecutorService IO = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "IO-Worker");
        t.setDaemon(true);
        return t;
    });

    private Util() {}

    public static ExecutorService nonCriticalIoPool() {
        return IO;
    }
}
