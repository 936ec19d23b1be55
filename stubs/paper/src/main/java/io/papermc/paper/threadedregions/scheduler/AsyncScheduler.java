/* Stand-in for Paper's AsyncScheduler: not Paper, only what Heroic Map calls. Tasks run on real threads. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on four daemon threads and ignores the plugin argument, so unlike Paper it neither
 * refuses a disabled plugin nor cancels its tasks when it disables.
 */
public final class AsyncScheduler {

    private final ScheduledExecutorService faeden = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "async");
        t.setDaemon(true);
        return t;
    });

    /** As on the server: a task that throws is reported, and a repeating one goes on. */
    private static Runnable gefangen(Consumer<ScheduledTask> was, ScheduledTask t) {
        return () -> {
            try {
                was.accept(t);
            } catch (RuntimeException | Error e) {
                e.printStackTrace();
            }
        };
    }

    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> was) {
        var f = new java.util.concurrent.atomic.AtomicReference<java.util.concurrent.Future<?>>();
        ScheduledTask t = () -> f.get().cancel(false);
        f.set(faeden.submit(gefangen(was, t)));
        return t;
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> was, long verzug, TimeUnit einheit) {
        var f = new java.util.concurrent.atomic.AtomicReference<java.util.concurrent.Future<?>>();
        ScheduledTask t = () -> f.get().cancel(false);
        f.set(faeden.schedule(gefangen(was, t), verzug, einheit));
        return t;
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> was, long verzug, long abstand, TimeUnit einheit) {
        var f = new java.util.concurrent.atomic.AtomicReference<java.util.concurrent.Future<?>>();
        ScheduledTask t = () -> f.get().cancel(false);
        f.set(faeden.scheduleAtFixedRate(gefangen(was, t), verzug, abstand, einheit));
        return t;
    }
}
