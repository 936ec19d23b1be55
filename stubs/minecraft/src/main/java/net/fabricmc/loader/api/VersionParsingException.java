/* Stand-in for Fabric Loader's VersionParsingException: not the real thing, only what Heroic Map calls. */
package net.fabricmc.loader.api;

public class VersionParsingException extends Exception {
    public VersionParsingException(String grund) {
        super(grund);
    }
}
