/* Stand-in for Brigadier's CommandNode: not the real thing, only what Heroic Map calls. */
package com.mojang.brigadier.tree;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandNode<S> {
    private final String name;
    private final Map<String, CommandNode<S>> kinder = new LinkedHashMap<>();

    public CommandNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public CommandNode<S> getChild(String name) {
        return kinder.get(name);
    }

    public void addChild(CommandNode<S> kind) {
        kinder.put(kind.getName(), kind);
    }
}
