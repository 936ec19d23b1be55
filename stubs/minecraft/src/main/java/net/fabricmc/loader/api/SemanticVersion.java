/* Stand-in for Fabric Loader's SemanticVersion: not the real thing, only what Heroic Map calls. */
package net.fabricmc.loader.api;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** major.minor.patch[-prerelease][+build], compared by Semantic Versioning. */
public final class SemanticVersion implements Version {
    private static final Pattern FORM = Pattern.compile("(\\d+(?:\\.\\d+)*)(?:-([0-9A-Za-z.-]+))?(?:\\+[0-9A-Za-z.-]+)?");

    private final String text;
    private final int[] teile;
    private final String vor;

    private SemanticVersion(String text, int[] teile, String vor) {
        this.text = text;
        this.teile = teile;
        this.vor = vor;
    }

    public static SemanticVersion parse(String text) throws VersionParsingException {
        Matcher m = FORM.matcher(text);
        if (!m.matches()) throw new VersionParsingException("Could not parse version " + text);
        String[] t = m.group(1).split("\\.");
        int[] teile = new int[t.length];
        try {
            for (int i = 0; i < t.length; i++) teile[i] = Integer.parseInt(t[i]);
        } catch (NumberFormatException e) {
            throw new VersionParsingException("Could not parse version " + text);
        }
        return new SemanticVersion(text, teile, m.group(2));
    }

    public Optional<String> getPrereleaseKey() {
        return Optional.ofNullable(vor);
    }

    @Override
    public String getFriendlyString() {
        return text;
    }

    @Override
    public int compareTo(Version o) {
        if (!(o instanceof SemanticVersion s)) return text.compareTo(o.getFriendlyString());
        for (int i = 0; i < Math.max(teile.length, s.teile.length); i++) {
            int a = i < teile.length ? teile[i] : 0;
            int b = i < s.teile.length ? s.teile[i] : 0;
            if (a != b) return Integer.compare(a, b);
        }
        if (vor == null || s.vor == null) return vor == null ? (s.vor == null ? 0 : 1) : -1;
        // Pre-release keys are compared as whole strings here, so beta.10 sorts before beta.2.
        // Fabric Loader compares their dot-separated parts, and numeric parts by value.
        return vor.compareTo(s.vor);
    }
}
