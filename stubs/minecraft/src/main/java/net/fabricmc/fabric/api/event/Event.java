/* Stand-in for Fabric API's Event: not the real thing, only what Heroic Map calls. */
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Listeners of one kind; invoker() calls them all. */
public final class Event<T> {
    private final List<T> hoerer = new CopyOnWriteArrayList<>();

    public void register(T h) {
        hoerer.add(h);
    }

    public List<T> alle() {
        return hoerer;
    }
}
