/* Stand-in for Bukkit's Command: not Bukkit, only what Heroic Map calls. */
package org.bukkit.command;

public final class Command {

    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
