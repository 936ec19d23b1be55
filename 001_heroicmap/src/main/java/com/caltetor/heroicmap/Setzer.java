/*
 * Changes single values in a YAML configuration text line by line, so that comments, order and
 * layout stay as they are. Each request is a record of the sealed Wunsch type. The file-level
 * setze reads the text, and the list-level setze passes it through the single-request setze one
 * request at a time. That method parses the text, splits it into lines and hands the lines to
 * skalar, mod or aussehen, which rewrite lines in place and record descriptions of what changed.
 * pruefe then reparses the result and rejects anything beyond the intended change. Finally, the
 * caller's validator sees the end result and the file is replaced only when something changed;
 * every refusal is an Abgelehnt that may carry lines to write by hand.
 */
package com.caltetor.heroicmap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Aendert bei {@code /heroicmap set} einzelne Werte der {@code config.yml} Zeile fuer Zeile, sodass
 * Kommentare und alles Uebrige stehen bleiben. Jeder Wunsch wird im Speicher angewandt und geprueft,
 * bevor die Datei geschrieben wird.
 */
final class Setzer {

    private Setzer() {}

    /** Was {@code /heroicmap set} aendern soll. */
    sealed interface Wunsch {
        record Web(boolean an) implements Wunsch {}
        record Port(int port) implements Wunsch {}
        record Mod(boolean an) implements Wunsch {}
        /**
         * Carries no data; it only ever sets renderer.download-client-jar to true.
         */
        record Texturen() implements Wunsch {}
        /**
         * Kamera, {@code cinematic} und {@code scale} des ersten Baums in {@code trees}.
         *
         * @param kamera eine von {@link #KAMERAS}
         * @param scale  {@code null} laesst den vorhandenen Wert stehen
         */
        record Aussehen(String kamera, boolean cinematic, Integer scale) implements Wunsch {}
    }

    /** Die Kameras, die ein Baum stellen darf. */
    static final List<String> KAMERAS = List.of("2:1", "4:3", "top-north");

    /** Der Text, der geschrieben werden soll, mit dem, was er aendern wuerde. Leer heisst: so ist es schon. */
    record Ergebnis(String text, List<String> aenderungen) {}

    /**
     * Ein Wunsch, der sich nicht sicher erfuellen laesst. {@code vonHand} nennt die Zeilen, die man
     * stattdessen selbst in die {@code config.yml} schreiben kann.
     */
    static final class Abgelehnt extends Exception {
        private static final long serialVersionUID = 1L;
        /**
         * Marked transient, so the list is left out when the exception is serialized.
         */
        private final transient List<String> vonHand;
        Abgelehnt(String grund, List<String> vonHand) {
            super(grund);
            // Copied so that later changes to the caller's list do not show through; List.copyOf
            // also rejects null elements.
            this.vonHand = List.copyOf(vonHand);
        }
        List<String> vonHand() { return vonHand; }
    }

    /** Der Baum, den {@code mod} anlegt, wenn kein vorhandener taugt. */
    private static final List<String> FUER_MOD = List.of(
            "- camera: \"top-north\"",
            "  scale: 4",
            "  download: true",
            "  web: false");

    /**
     * Ein einfacher YAML-Wert. {@link #ZEILE} trennt eine Zeile in (Zeug vor dem Wert, Schluessel, Wert,
     * Rest nach dem Wert), damit die Zeile nach dem Ersetzen sonst gleich bleibt.
     */
    private static final String WERT = "\"[^\"]*\"|'[^']*'|[^\\s#\"'&*!|>\\[\\]{}][^\\s#]*";
    /**
     * Group 1 is the indent, an optional list dash, the key, the colon and the spaces; group 2 is
     * the key; group 3 is the value; group 4 is trailing spaces plus any comment. For `  - camera:
     * "2:1"  # x` that gives `  - camera: `, camera, `"2:1"` and `  # x`. Because matches() must
     * cover the whole line, block scalars, anchors, tags and flow collections never match.
     */
    private static final Pattern ZEILE = Pattern.compile("(\\s*(?:- +)?([A-Za-z0-9_-]+):\\s+)("
            + WERT + ")(\\s*(?:#.*)?)");

    /**
     * Wendet den Wunsch auf die Datei an, laesst {@code gueltig} das Ergebnis pruefen und schreibt es.
     *
     * @throws IOException                 beim Lesen oder Schreiben der Datei
     * @throws Abgelehnt                   wenn der Wunsch nicht sicher zu erfuellen ist
     */
    static Ergebnis setze(Path datei, Wunsch w, Consumer<YamlConfiguration> gueltig)
            throws IOException, Abgelehnt {
        return setze(datei, List.of(w), gueltig);
    }

    /**
     * Alle Wuensche mit EINEM Schreibvorgang, der ueber eine Nachbardatei {@code .neu} atomar ersetzt;
     * {@code gueltig} bekommt das Endergebnis zu lesen, nicht jeden Zwischenstand.
     */
    static Ergebnis setze(Path datei, List<Wunsch> wuensche, Consumer<YamlConfiguration> gueltig)
            throws IOException, Abgelehnt {
        // Everything, including the validator, runs on the text in memory first, so a refusal
        // leaves the file untouched.
        Ergebnis e = setze(Files.readString(datei, StandardCharsets.UTF_8), wuensche, gueltig);
        // Nothing to change means nothing is written, so the file keeps its timestamp.
        if (e.aenderungen().isEmpty()) return e;
        // The new text goes to a sibling file first and is then moved over the original, so a
        // reader sees either the old or the new file, never a half-written one.
        Path neu = datei.resolveSibling(datei.getFileName() + ".neu");
        Files.writeString(neu, e.text(), StandardCharsets.UTF_8);
        Files.move(neu, datei, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        return e;
    }

    /** Wie {@link #setze(Path, List, Consumer)}, aber am Text, ohne Datei. */
    static Ergebnis setze(String text, List<Wunsch> wuensche, Consumer<YamlConfiguration> gueltig)
            throws Abgelehnt {
        Ergebnis e = setze(text, wuensche);
        if (!e.aenderungen().isEmpty()) {
            try {
                // Only IllegalArgumentException from the validator becomes a refusal; any other
                // runtime exception propagates unchanged.
                gueltig.accept(yaml(e.text()));
            } catch (IllegalArgumentException fehler) {
                throw new Abgelehnt("danach wäre config.yml ungültig: " + fehler.getMessage(), List.of());
            }
        }
        return e;
    }

    /** Wendet mehrere Wuensche kettenweise an; jeder sieht den Text, den der Vorgaenger uebrig liess. */
    static Ergebnis setze(String text, List<Wunsch> wuensche) throws Abgelehnt {
        ArrayList<String> aenderungen = new ArrayList<>();
        // One refusal aborts the whole chain and nothing is returned, so a list of requests is
        // applied entirely or not at all.
        for (Wunsch w : wuensche) {
            Ergebnis e = setze(text, w);
            text = e.text();
            aenderungen.addAll(e.aenderungen());
        }
        return new Ergebnis(text, List.copyOf(aenderungen));
    }

    /**
     * Wendet einen Wunsch zeilenweise an und prueft das Ergebnis.
     *
     * Die Zeilenenden bleiben, wie sie sind: enthielt der Text CRLF, wird wieder mit CRLF verbunden.
     */
    static Ergebnis setze(String text, Wunsch w) throws Abgelehnt {
        YamlConfiguration alt = yaml(text);
        // The limit -1 keeps trailing empty strings, so "a\nb\n" splits to a, b and an empty
        // string and joins back with its final newline; the optional \r is dropped here and
        // restored on join.
        ArrayList<String> zeilen = new ArrayList<>(List.of(text.split("\r?\n", -1)));
        ArrayList<String> aenderungen = new ArrayList<>();

        switch (w) {
            case Wunsch.Web web -> {
                // Switching the webserver off is refused while any tree still has download true,
                // because those trees depend on it.
                if (!web.an() && baeume(alt).stream().anyMatch(b -> Boolean.TRUE.equals(b.get("download")))) {
                    throw new Abgelehnt("Die Karte für den Mod braucht den Webserver: erst /heroicmap set mod aus", List.of());
                }
                skalar(zeilen, alt, "webserver.enabled", String.valueOf(web.an()), aenderungen);
            }
            case Wunsch.Port port -> {
                if (port.port() < 1024 || port.port() > 65535) {
                    throw new Abgelehnt("Port " + port.port() + " ist keine Zahl von 1024 bis 65535", List.of());
                }
                String jetzt = alt.getString("webserver.listen", "");
                int doppelpunkt = jetzt.lastIndexOf(':');
                // A result of -1 means there is no colon and 0 means nothing stands before it;
                // both leave no address to keep, so the user gets a full listen line instead.
                if (doppelpunkt <= 0) {
                    throw new Abgelehnt("webserver.listen ist keine Adresse mit Port",
                            List.of("webserver:", "  listen: \"0.0.0.0:" + port.port() + "\""));
                }
                // Nur der Port hinter dem letzten Doppelpunkt wird ersetzt, die Adresse davor bleibt.
                skalar(zeilen, alt, "webserver.listen", "\"" + jetzt.substring(0, doppelpunkt + 1) + port.port() + "\"", aenderungen);
            }
            case Wunsch.Mod mod -> mod(zeilen, alt, mod.an(), aenderungen);
            case Wunsch.Texturen _ ->
                skalar(zeilen, alt, "renderer.download-client-jar", "true", aenderungen);
            case Wunsch.Aussehen aussehen -> aussehen(zeilen, alt, aussehen, aenderungen);
        }

        // When no line changed, the original text is returned as-is and the check is skipped.
        if (aenderungen.isEmpty()) return new Ergebnis(text, List.of());
        // A single CRLF anywhere makes every line end in CRLF, so mixed line endings come out
        // uniform.
        String neu = String.join(text.contains("\r\n") ? "\r\n" : "\n", zeilen);
        pruefe(alt, neu, w);
        return new Ergebnis(neu, List.copyOf(aenderungen));
    }

    private static YamlConfiguration yaml(String text) throws Abgelehnt {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.loadFromString(text);
            return c;
        } catch (InvalidConfigurationException e) {
            throw new Abgelehnt("config.yml ist kein gültiges YAML: " + e.getMessage(), List.of());
        }
    }

    private static List<Map<?, ?>> baeume(YamlConfiguration c) {
        return c.getMapList("trees");
    }

    private static void skalar(List<String> zeilen, YamlConfiguration alt, String pfad, String wert,
                               List<String> aenderungen) throws Abgelehnt {
        Object jetzt = alt.get(pfad);
        if (wert.equals(String.valueOf(jetzt)) || wert.equals("\"" + jetzt + "\"")) return;

        int punkt = pfad.lastIndexOf('.');
        // The fallback splits the path at its last dot: webserver.enabled with true becomes
        // "webserver:" and "  enabled: true".
        List<String> vonHand = List.of(pfad.substring(0, punkt) + ":", "  " + pfad.substring(punkt + 1) + ": " + wert);

        Vorlage.Stelle stelle = Vorlage.stellen(zeilen).get(pfad);
        if (stelle == null) {
            throw new Abgelehnt(pfad + " steht nicht in config.yml", vonHand);
        }
        Matcher m = ZEILE.matcher(zeilen.get(stelle.zeile()));
        if (!m.matches()) {
            throw new Abgelehnt(pfad + " steht nicht als einfacher Wert da", vonHand);
        }
        // Only the value is swapped; the indent, key and trailing comment from groups 1 and 4 stay
        // exactly as written.
        zeilen.set(stelle.zeile(), m.group(1) + wert + m.group(4));
        aenderungen.add(pfad + ": " + m.group(3) + " → " + wert);
    }

    /** Ob ein Baum schon so aussieht, wie der Mod ihn braucht: top-north, scale 4, nicht cinematic, nicht flat. */
    private static boolean taugt(Map<?, ?> baum) {
        // Scale must be exactly the Integer 4, so 4.0 or "4" do not count, while a missing
        // cinematic or flat counts as false.
        return baum.get("camera") instanceof String k
                && k.strip().equals("top-north")
                && Integer.valueOf(4).equals(baum.get("scale"))
                && !Boolean.TRUE.equals(baum.get("cinematic"))
                && !Boolean.TRUE.equals(baum.get("flat"));
    }

    /** Die Baeume, wie sie nach {@link #mod} aussehen sollen. */
    static List<Map<?, ?>> soll(List<Map<?, ?>> alt, boolean an) {
        ArrayList<Map<?, ?>> neu = new ArrayList<>();
        boolean hat = alt.stream().anyMatch(baum -> Boolean.TRUE.equals(baum.get("download")));
        // gesetzt starts true when switching off, or when some tree already downloads; in both
        // cases no tree gets marked and nothing is appended.
        boolean gesetzt = hat || !an;
        for (Map<?, ?> b : alt) {
            LinkedHashMap<Object, Object> k = new LinkedHashMap<>(b);
            // Only the first suitable tree is marked. For trees [2:1, top-north scale 4], the
            // second gets download true.
            if (an && !gesetzt && taugt(b)) {
                k.put("download", true);
                gesetzt = true;
            } else if (!an && Boolean.TRUE.equals(b.get("download"))) {
                // A downloading tree with web false is dropped from the expected list, which
                // matches mod deleting its lines.
                if (Boolean.FALSE.equals(b.get("web"))) continue;
                k.put("download", false);
            }
            neu.add(k);
        }
        // Switching on with no suitable tree appends the same tree that FUER_MOD writes as text,
        // so text and expectation agree.
        if (!gesetzt) {
            LinkedHashMap<Object, Object> eigen = new LinkedHashMap<>();
            eigen.put("camera", "top-north");
            eigen.put("scale", 4);
            eigen.put("download", true);
            eigen.put("web", false);
            neu.add(eigen);
        }
        return neu;
    }

    private static void mod(List<String> zeilen, YamlConfiguration alt, boolean an,
                            List<String> aenderungen) throws Abgelehnt {
        List<Map<?, ?>> baeume = baeume(alt);
        // The expected list from soll is the same target pruefe checks against; when it already
        // equals the current trees, only the webserver step below remains.
        if (!soll(baeume, an).equals(baeume)) {
            // Requiring as many text entries as parsed trees lets index i in liste refer to the
            // same tree as index i in baeume.
            List<Eintrag> liste = liste(zeilen, baeume.size());
            if (an) {
                int ziel = 0;
                while (ziel < baeume.size() && !taugt(baeume.get(ziel))) ziel++;
                if (ziel < baeume.size()) {
                    setze(zeilen, liste.get(ziel), "download", "true");
                    aenderungen.add("trees: download: true am Baum " + baeume.get(ziel).get("camera"));
                } else {
                    // liste never returns an empty list, so getLast is defined; the new tree takes
                    // the indent of the last entry's dash line.
                    String einzug = " ".repeat(einzug(zeilen.get(liste.getLast().start())));
                    zeilen.addAll(liste.getLast().ende() + 1, FUER_MOD.stream().map(z -> einzug + z).toList());
                    aenderungen.add("trees: neuer Baum top-north mit scale 4, download: true und web: false");
                }
            } else {
                // Walks backwards so that deleting a later entry's lines does not shift the
                // recorded line numbers of earlier entries still to be processed.
                for (int i = baeume.size() - 1; i >= 0; i--) {
                    Map<?, ?> b = baeume.get(i);
                    if (!Boolean.TRUE.equals(b.get("download"))) continue;
                    Eintrag e = liste.get(i);
                    if (Boolean.FALSE.equals(b.get("web"))) {
                        // Ein Baum mit web: false war nur fuer den Mod da und faellt ganz weg.
                        zeilen.subList(e.start(), e.ende() + 1).clear();
                        aenderungen.add("trees: Baum " + b.get("camera") + " nur für den Mod entfernt, seine Kacheln bleiben liegen");
                    } else {
                        setze(zeilen, e, "download", "false");
                        aenderungen.add("trees: download: false am Baum " + b.get("camera"));
                    }
                }
            }
        }
        // getBoolean yields false when the key is missing; skalar then refuses with hand-written
        // lines, because a webserver line cannot be inserted.
        if (an && !alt.getBoolean("webserver.enabled")) {
            skalar(zeilen, alt, "webserver.enabled", "true", aenderungen);
        }
    }

    private static void aussehen(List<String> zeilen, YamlConfiguration alt, Wunsch.Aussehen w,
                                 List<String> aenderungen) throws Abgelehnt {
        if (!KAMERAS.contains(w.kamera())) {
            throw new Abgelehnt("Kamera " + w.kamera() + " ist keine von " + String.join(", ", KAMERAS), List.of());
        }
        List<Map<?, ?>> baeume = baeume(alt);
        if (baeume.isEmpty()) {
            throw new Abgelehnt("trees hat keinen Baum",
                    List.of("trees:", "  - camera: \"" + w.kamera() + "\""));
        }
        Map<?, ?> erster = baeume.getFirst();
        Map<?, ?> soll = soll(baeume, w).getFirst();
        // The first tree already matches the request, so no line is touched.
        if (soll.equals(erster)) return;

        // Entries are matched only after the parsed check, so a layout liste cannot read is
        // refused only when a change is really needed.
        Eintrag e = liste(zeilen, baeume.size()).getFirst();
        // Missing keys are inserted after the entry's last line, so the recorded lines of other
        // keys in the entry stay valid between these calls.
        if (!Objects.equals(erster.get("cinematic"), soll.get("cinematic"))) {
            setze(zeilen, e, "cinematic", String.valueOf(w.cinematic()));
            aenderungen.add("trees: cinematic: " + w.cinematic() + " am ersten Baum");
        }
        if (!Objects.equals(erster.get("scale"), soll.get("scale"))) {
            // A null scale leaves the expected scale equal to the current one, so this branch
            // never writes "null".
            setze(zeilen, e, "scale", String.valueOf(w.scale()));
            aenderungen.add("trees: scale: " + w.scale() + " am ersten Baum");
        }
        if (!Objects.equals(erster.get("camera"), soll.get("camera"))) {
            setze(zeilen, e, "camera", "\"" + w.kamera() + "\"");
            aenderungen.add("trees: camera: " + erster.get("camera") + " → " + w.kamera() + " am ersten Baum");
        }
    }

    /** Die Baeume nach dem Wunsch; nur der erste aendert sich. */
    static List<Map<?, ?>> soll(List<Map<?, ?>> alt, Wunsch.Aussehen w) {
        List<Map<?, ?>> neu = new ArrayList<>(alt);
        LinkedHashMap<Object, Object> erster = new LinkedHashMap<>(alt.getFirst());
        erster.put("camera", w.kamera());
        // cinematic is only written when it is wanted true or already present, so a tree without
        // the key does not gain "cinematic: false".
        if (w.cinematic() || erster.containsKey("cinematic")) erster.put("cinematic", w.cinematic());
        if (w.scale() != null) erster.put("scale", w.scale());
        neu.set(0, erster);
        return neu;
    }

    private static void setze(List<String> zeilen, Eintrag e, String schluessel, String wert) {
        Integer zeile = e.zeilen().get(schluessel);
        if (zeile == null) {
            // Der Schluessel fehlt: er kommt als neue Zeile ans Ende des Eintrags.
            zeilen.add(e.ende() + 1, " ".repeat(e.einzug()) + schluessel + ": " + wert);
            return;
        }
        Matcher m = ZEILE.matcher(zeilen.get(zeile));
        // liste matched every entry line just before, so this unchecked exception is not expected
        // from any caller shown here.
        if (!m.matches()) throw new IllegalStateException("Zeile " + zeile + " ist kein einfacher Wert mehr");
        zeilen.set(zeile, m.group(1) + wert + m.group(4));
    }

    /** Zeilenbereich eines Eintrags in {@code trees}, der Einzug seiner Schluessel und die Zeile jedes Schluessels. */
    private record Eintrag(int start, int ende, int einzug, Map<String, Integer> zeilen) {}

    /**
     * Zerlegt die Liste {@code trees} in ihre Eintraege.
     *
     * @param erwartet so viele Eintraege muss die Liste haben, sonst wird abgelehnt
     */
    private static List<Eintrag> liste(List<String> zeilen, int erwartet) throws Abgelehnt {
        ArrayList<String> vonHand = new ArrayList<>(List.of("trees:"));
        FUER_MOD.forEach(z -> vonHand.add("  " + z));
        // Built once and reused, so every kind of layout this method cannot read gives the same
        // refusal with the same lines to write by hand.
        Abgelehnt nicht = new Abgelehnt("trees steht nicht als einfache Liste da", vonHand);

        Vorlage.Stelle stelle = Vorlage.stellen(zeilen).get("trees");
        // trees must be a top-level key; a nested trees section is refused.
        if (stelle == null || stelle.einzug() != 0) throw nicht;

        ArrayList<Eintrag> raus = new ArrayList<>();
        int strich = -1;
        int start = -1;
        int ende = -1;
        int einzug = -1;
        Map<String, Integer> schluessel = null;
        for (int i = stelle.zeile() + 1; i < zeilen.size(); i++) {
            String z = zeilen.get(i);
            String t = z.strip();
            if (t.isEmpty() || t.startsWith("#")) continue;
            int e = einzug(z);
            // Ein Schluessel ohne Einzug beendet die Liste.
            if (e == 0 && !t.startsWith("-")) break;
            Matcher m = ZEILE.matcher(z);
            // Every entry line must be a simple key and value, so nested maps, lists or block
            // values make the whole list unreadable here.
            if (!m.matches()) throw nicht;
            if (t.startsWith("-")) {
                // All dashes must share one column; a dash at a different indent would mean
                // nesting.
                if (strich >= 0 && e != strich) throw nicht;
                if (start >= 0) raus.add(new Eintrag(start, ende, einzug, schluessel));
                strich = e;
                start = i;
                // The key column after the dash becomes the required indent. In `  - camera: x`
                // the dash is at 2 and the key at 4, so following keys must start at column 4.
                einzug = m.start(2);
                schluessel = new LinkedHashMap<>();
            } else if (start < 0 || e != einzug) {
                throw nicht;
            }
            // A key repeated within one entry is refused, since it is unclear which line YAML
            // would read.
            if (schluessel.put(m.group(2), i) != null) throw nicht;
            ende = i;
        }
        if (start >= 0) raus.add(new Eintrag(start, ende, einzug, schluessel));

        // The count check also refuses an empty list, so mod and aussehen never work on a trees
        // list with no entries.
        if (raus.size() != erwartet || raus.isEmpty()) throw nicht;
        return raus;
    }

    private static int einzug(String zeile) {
        // Counts every leading whitespace character, so a tab counts as one column.
        return zeile.length() - zeile.stripLeading().length();
    }

    /** Liest den neuen Text und prueft, dass sich nur die erlaubten Schluessel und diese genau wie gewollt aendern. */
    private static void pruefe(YamlConfiguration alt, String text, Wunsch w) throws Abgelehnt {
        YamlConfiguration neu = yaml(text);
        // Only these keys may differ; every other value must read the same as before.
        Set<String> darf = switch (w) {
            case Wunsch.Web _ -> Set.of("webserver.enabled");
            case Wunsch.Port _ -> Set.of("webserver.listen");
            case Wunsch.Mod _ -> Set.of("trees", "webserver.enabled");
            case Wunsch.Texturen _ -> Set.of("renderer.download-client-jar");
            case Wunsch.Aussehen _ -> Set.of("trees");
        };

        TreeSet<String> alle = new TreeSet<>(alt.getKeys(true));
        alle.addAll(neu.getKeys(true));
        for (String k : alle) {
            // A key that changes between a section and a plain value is refused even when it is
            // allowed to change.
            boolean abschnitt = alt.isConfigurationSection(k);
            if (abschnitt != neu.isConfigurationSection(k)) {
                throw new Abgelehnt("geändert läse sich " + k + " anders als vorher", List.of());
            }
            // Sections are skipped because their leaf keys are compared on their own.
            if (abschnitt || darf.contains(k) || Objects.equals(alt.get(k), neu.get(k))) continue;
            throw new Abgelehnt("geändert läse sich " + k + " anders als vorher", List.of());
        }

        boolean gewollt = switch (w) {
            case Wunsch.Web web -> neu.isBoolean("webserver.enabled") && neu.getBoolean("webserver.enabled") == web.an();
            case Wunsch.Port port -> {
                String adresse = alt.getString("webserver.listen", "");
                // setze already made sure the old address has a colon after its first character,
                // so the index here is at least 1.
                yield (adresse.substring(0, adresse.lastIndexOf(':') + 1) + port.port())
                        .equals(neu.getString("webserver.listen"));
            }
            // When switching on, the webserver must end up enabled; when switching off, it must
            // stay as it was, and the trees must equal soll exactly in both cases.
            case Wunsch.Mod mod -> baeume(neu).equals(soll(baeume(alt), mod.an()))
                    && (!mod.an() || neu.getBoolean("webserver.enabled"))
                    // Beim Abschalten bleibt webserver.enabled, wie es war.
                    && (mod.an() || neu.getBoolean("webserver.enabled") == alt.getBoolean("webserver.enabled"));
            case Wunsch.Texturen _ -> neu.isBoolean("renderer.download-client-jar")
                    && neu.getBoolean("renderer.download-client-jar");
            case Wunsch.Aussehen aussehen -> baeume(neu).equals(soll(baeume(alt), aussehen));
        };
        if (!gewollt) {
            throw new Abgelehnt("geändert läse sich config.yml nicht wie gewollt", List.of());
        }
    }
}
