/* Stand-in for Paper's ScheduledTask: not Paper, only what Heroic Map calls. */
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
