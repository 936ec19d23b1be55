/*
 * Stand-in for Paper's GlobalRegionScheduler: not Paper, only what Heroic Map calls. One thread
 * plays the server's main thread; console lines run on it too.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.bukkit.plugin.Plugin;

public final class GlobalRegionScheduler {

    private final ScheduledExecutorService hauptfaden = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Server thread");
        t.setDaemon(true);
        return t;
    });

    public void execute(Plugin plugin, Runnable was) {
        hauptfaden.execute(() -> {
            try {
                was.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    /** For the runner: runs on the main thread and waits for it. */
    public void warte(Runnable was) throws Exception {
        hauptfaden.submit(was).get();
    }
}
