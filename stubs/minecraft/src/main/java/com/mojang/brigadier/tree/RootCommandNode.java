/* Stand-in for Brigadier's RootCommandNode: not the real thing, only what Heroic Map calls. */
package com.mojang.brigadier.tree;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super("");
    }
}
