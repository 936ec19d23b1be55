/* Stand-in for Bukkit's InvalidConfigurationException: not Bukkit, only what Heroic Map calls. */
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String grund) {
        super(grund);
    }
}
