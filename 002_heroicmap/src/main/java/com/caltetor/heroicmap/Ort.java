package com.caltetor.heroicmap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;

/** Wo die Karte liegt: {@code Adresse/karte-Server/welt-Hash}. Adresse und
 *  Server dürfen fehlen. */
final class Ort {

    /** @param adresse Ordner im Datenverzeichnis, leer wo die Welt unter
     *  {@code heroicmap/} direkt liegt
     *  @param server Kartenname, leer wo es keinen gibt */
    record Teile(String adresse, String server, String hash) {
        /** Wie man den Server zeigt: als {@code -}, wenn es keinen gibt.
         *  So steht es auch in {@code zeigt.txt}. */
        String wer() {
            return server.isEmpty() ? "-" : server;
        }

        boolean einzelspieler() {
            return adresse.startsWith(EINZELSPIELER);
        }

        /** Der Speicherstandordner; leer auf dem Server. */
        String speicherstand() {
            return einzelspieler() ? adresse.substring(EINZELSPIELER.length()) : "";
        }
    }

    static final Pattern HASH = Pattern.compile("[0-9a-f]{16}");

    private static final String WELT = "welt-";
    static final String KARTE = "karte-";
    /** Präfix der Adresse eines Einzelspieler-Speicherstands. */
    static final String EINZELSPIELER = "einzelspieler_";

    private Ort() {}

    /**
     * Zerlegt den Pfad eines {@code welt-}-Ordners unter der Wurzel in seine
     * Teile.
     * 
     * @param wurzel    {@code heroicmap/}
     * @param welt      der {@code welt-}-Ordner
     * 
     * @return Adresse, Server und Hash, oder null wo der Pfad nicht passt
     */
    static Teile teile(Path wurzel, Path welt) {
        Path rel;
        try {
            rel = wurzel.relativize(welt);
        } catch (IllegalArgumentException e) {
            return null;
        }
        List<String> n = new ArrayList<>();
        rel.forEach(p -> n.add(p.toString()));
        if (n.isEmpty() || n.size() > 3 || n.contains("..")
                || !n.getLast().startsWith(WELT)) {
            return null;
        }
        String hash = n.getLast().substring(WELT.length());
        if (!HASH.matcher(hash).matches()) {
            return null;
        }
        String server = "";
        String adresse = "";
        int i = n.size() - 2;
        if (i >= 0 && n.get(i).startsWith(KARTE)) {
            server = n.get(i).substring(KARTE.length());
            if (Kartenname.gueltig(server) == null) {
                return null;
            }
            i--;
        }
        if (i >= 0) {
            adresse = n.get(i);
            boolean einzel = adresse.startsWith(EINZELSPIELER);
            // Der Behälter allein ist keine Adresse, und ein Server zwischen
            // ihm und der Welt ist unsinnig.
            if (einzel && (!server.isEmpty() || adresse.length() == EINZELSPIELER.length())
                    // Eine Karte und eine Welt gehören in einen Adressordner,
                    // nicht an seine Stelle.
                    || adresse.startsWith(KARTE) || adresse.startsWith(WELT)) {
                return null;
            }
            i--;
        }
        return i < 0 ? new Teile(adresse, server, hash) : null;
    }

    /**
     * Macht aus den Eingabefeldern einen Ort.
     * 
     * @param adresse   Adresse, roh, leer wo es keine gibt
     * @param server    Kartenname, roh, leer wo es ihn nicht gibt
     * @param hash      16 hex
     * @param fehler    Schlüssel des Befunds bei null
     * 
     * @return der Ort, oder null mit fehler[0]
     */
    static Teile eingabe(String adresse, String server, String hash, String[] fehler) {
        String a = adresse.strip();
        String s = server.strip();
        String h = hash.strip();
        if (!HASH.matcher(h).matches()) {
            fehler[0] = "heroicmap.ort.fehler.hash";
            return null;
        }
        if (!s.isEmpty() && Kartenname.gueltig(s) == null) {
            fehler[0] = "heroicmap.ort.fehler.server";
            return null;
        }
        String ordner = a.isEmpty() ? "" : Downloads.name(a);
        // Der Adressordner darf nicht wie ein Einzelspieler-, Karten- oder
        // Weltordner heißen und nicht auf einen Punkt enden.
        if (ordner.startsWith(EINZELSPIELER) || ordner.startsWith(KARTE)
                || ordner.startsWith(WELT) || ordner.endsWith(".")) {
            fehler[0] = "heroicmap.ort.fehler.adresse";
            return null;
        }
        return new Teile(ordner, s, h);
    }

    /**
     * Macht aus einem Speicherstand und einem Hash einen Einzelspieler-Ort.
     * 
     * @param speicherstand Ordnername der gewählten Welt, roh
     * @param hash          16 hex
     * @param fehler        Schlüssel des Befunds bei null
     * 
     * @return der Ort, oder null mit fehler[0]
     */
    static Teile einzelspieler(String speicherstand, String hash, String[] fehler) {
        String s = speicherstand.strip();
        String h = hash.strip();
        if (!HASH.matcher(h).matches()) {
            fehler[0] = "heroicmap.ort.fehler.hash";
            return null;
        }
        // Ein leerer Name oder ein Ordner, der auf einen Punkt endet, taugt
        // nicht.
        String ordner = speicherordner(s);
        if (s.isEmpty() || ordner.endsWith(".")) {
            fehler[0] = "heroicmap.ort.fehler.speicherstand";
            return null;
        }
        return new Teile(ordner, "", h);
    }

    /**
     * Der Ordnername eines Speicherstands im Datenordner.
     * 
     * @param speicherstand Ordnername der Welt, roh
     * 
     * @return der Ordnername, wie er im Datenordner liegt
     */
    static String speicherordner(String speicherstand) {
        return Downloads.name(EINZELSPIELER + speicherstand);
    }

    /**
     * Kürzt einen Pfad mit … so weit, dass er in die Breite passt; die
     * letzten zwei Teile bleiben dabei möglichst stehen.
     * 
     * @param pfad  Ort mit /, wie er in der Oberfläche steht
     * @param breite verfügbare Breite
     * @param mass  wie breit ein Text gezeichnet wird
     * 
     * @return der Pfad, höchstens so breit wie verfügbar
     */
    static String kurz(String pfad, int breite, ToIntFunction<String> mass) {
        if (mass.applyAsInt(pfad) <= breite) {
            return pfad;
        }
        int hinten = pfad.lastIndexOf('/', pfad.lastIndexOf('/') - 1) + 1;
        String ende = pfad.substring(hinten);
        // Erst vorn kürzen, dann auch das Ende.
        for (int vorn = hinten - 1; vorn >= 0; vorn--) {
            String s = pfad.substring(0, vorn) + "…" + ende;
            if (mass.applyAsInt(s) <= breite) {
                return s;
            }
        }
        for (int ab = hinten + 1; ab < pfad.length(); ab++) {
            String s = "…" + pfad.substring(ab);
            if (mass.applyAsInt(s) <= breite) {
                return s;
            }
        }
        return "…";
    }

    /** Der Kartenordner, wie der Ort ihn bezeichnet — Einzelspielerwelt wie
     *  Serverwelt. */
    static Path ordner(Path wurzel, Teile t) {
        Path p = t.adresse().isEmpty() ? wurzel : wurzel.resolve(t.adresse());
        if (!t.server().isEmpty()) {
            p = p.resolve(KARTE + t.server());
        }
        return p.resolve(WELT + t.hash());
    }

    /**
     * Warum sich eine Welt oder ein Baum nicht verschieben lässt.
     * 
     * @param belegt ob die Quelle anderweitig belegt ist
     * 
     * @return der Schlüssel des Grundes für den Dialog, oder null
     */
    static String grund(Path welt, Path quelle, Path neuWelt, Path ziel,
                        Path hier, Predicate<Path> zeichnet, Path gezeigt,
                        boolean belegt) {
        boolean ganz = quelle.equals(welt);
        if (neuWelt.equals(welt)) {
            return "heroicmap.ort.gleich";
        }
        if (Files.exists(ziel, LinkOption.NOFOLLOW_LINKS)) {
            return "heroicmap.ort.da";
        }
        if (ganz && (welt.equals(hier) || neuWelt.equals(hier))) {
            return "heroicmap.ort.hier";
        }
        if (zeichnet.test(welt) || zeichnet.test(neuWelt)) {
            return "heroicmap.ort.selbst";
        }
        if (gezeigt != null && gezeigt.startsWith(quelle)) {
            return "heroicmap.ort.gezeigt";
        }
        return belegt ? "heroicmap.ort.belegt" : null;
    }

    /**
     * Verschiebt einen {@code welt-}-Ordner, benennt die eigenen Bäume für den
     * neuen Server um und passt {@code zeigt.txt} an. Geht etwas schief, wird
     * alles zurückgenommen.
     * 
     * @param wurzel    {@code heroicmap/}, bis wohin aufgeräumt wird
     * @param alt       der Ordner, wie er da ist
     * @param neu       der Ordner, wie er kommen soll
     * @param werAlt    Server, unter dem die Bäume bisher leben, {@code -} für keinen
     * @param werNeu    Server, unter dem sie künftig leben
     */
    static void zieheOrdner(Path wurzel, Path alt, Path neu,
                            String werAlt, String werNeu)
            throws IOException {
        if (alt.equals(neu) || !Files.isDirectory(alt, LinkOption.NOFOLLOW_LINKS)
                || Files.exists(neu, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Ort: " + alt + " nach " + neu + " geht nicht");
        }
        List<Schritt> getan = new ArrayList<>();
        try {
            legeAn(neu.getParent(), getan);
            Files.move(alt, neu, StandardCopyOption.ATOMIC_MOVE);
            getan.add(() -> Files.move(neu, alt, StandardCopyOption.ATOMIC_MOVE));
            Map<String, String> namen = new HashMap<>();
            if (!werAlt.equals(werNeu)) {
                try (Stream<Path> baeume = Files.list(neu)) {
                    for (Path baum : baeume.toList()) {
                        if (Selbst.gehoert(baum, werAlt)) {
                            namen.put(baum.getFileName().toString(),
                                    uebergib(baum, werNeu, getan));
                        }
                    }
                }
            }
            schreibeZeigt(neu, werAlt, werNeu, namen, null, getan);
        } catch (IOException | RuntimeException e) {
            IOException fehler = e instanceof IOException io ? io : new IOException(e);
            zurueck(getan, fehler);
            throw fehler;
        }
        raeumeAuf(wurzel, alt.getParent());
    }

    /**
     * Zieht die Welten mit diesem Namen aus anderen Adressen in die
     * Ziel-Adresse, die direkten wie die unter jeder Karte.
     * 
     * @param wurzel    {@code heroicmap/}, bis wohin aufgeräumt wird
     * @param ziel      die Adresse, in die sie ziehen sollen
     * @param andere    die Adressen, aus denen sie stammen
     * @param hash      wie ihr Ordner heißt
     * @param belegt    welche Welten nicht umziehen dürfen
     * 
     * @return die neuen Orte der umgezogenen Welten
     */
    static List<Path> zieheAblagen(Path wurzel, Path ziel, List<Path> andere,
                                   String hash,
                                   Predicate<Path> belegt) {
        List<Path> neu = new ArrayList<>();
        for (Path adresse : andere) {
            List<Path> welten = new ArrayList<>();
            welten.add(adresse.resolve(hash));
            try (Stream<Path> karten = Files.list(adresse)) {
                karten.filter(k -> k.getFileName().toString().startsWith(KARTE))
                        .forEach(k -> welten.add(k.resolve(hash)));
            } catch (IOException e) {
                continue;
            }
            for (Path alt : welten) {
                Path hin = ziel.resolve(adresse.relativize(alt));
                if (!Files.isDirectory(alt, LinkOption.NOFOLLOW_LINKS)
                        || Files.exists(hin, LinkOption.NOFOLLOW_LINKS)
                        || belegt.test(alt)) {
                    continue;
                }
                try {
                    zieheOrdner(wurzel, alt, hin, "-", "-");
                    neu.add(hin);
                    LOGGER.info("Heroic Map: {} nach {} umgezogen, andere Ablage",
                            alt, hin);
                } catch (IOException e) {
                    LOGGER.warn("Heroic Map: {} nicht nach {} umgezogen",
                            alt, hin, e);
                }
            }
        }
        return neu;
    }

    /**
     * Findet Bäume mit gleichem Server, Hash und Namen, die unter derselben
     * Adresse (ohne Standardport) oder ohne Adresse liegen. Einzelspieler
     * zählen nicht.
     * 
     * @param wurzel    {@code heroicmap/}
     * @param baeume    die bekannten Bäume
     * 
     * @return zu jedem Baum die übrigen, die ihm gleichen
     */
    static Map<Path, List<Path>> doppelt(Path wurzel, List<Path> baeume) {
        Map<String, List<Path>> gruppen = new HashMap<>();
        for (Path b : baeume) {
            Teile t = teile(wurzel, b.getParent());
            if (t != null && !t.einzelspieler()) {
                gruppen.computeIfAbsent(t.server() + "/" + t.hash() + "/"
                        + b.getFileName(), k -> new ArrayList<>()).add(b);
            }
        }
        Map<Path, List<Path>> aus = new HashMap<>();
        for (List<Path> gruppe : gruppen.values()) {
            for (Path a : gruppe) {
                for (Path b : gruppe) {
                    String ha = host(wurzel, a);
                    String hb = host(wurzel, b);
                    if (!a.equals(b)
                            && (ha.isEmpty() || hb.isEmpty() || ha.equals(hb))) {
                        aus.computeIfAbsent(a, k -> new ArrayList<>()).add(b);
                    }
                }
            }
        }
        return aus;
    }

    /** Die Adresse eines Baums ohne den Standardport. */
    private static String host(Path wurzel, Path baum) {
        String a = Ort.teile(wurzel, baum.getParent()).adresse();
        return a.endsWith(STANDARD)
                ? a.substring(0, a.length() - STANDARD.length()) : a;
    }

    /**
     * Ob ein Baum schon dort liegt, wohin die Ablage ihn will: bei
     * {@code HASH} ohne Adresse, sonst unter einer Adresse ohne Standardport.
     *
     * @param wurzel    {@code heroicmap/}
     * @param baum      der Baum, wie er liegt
     * @param ablage    die gewählte Ablage
     *
     * @return der Baum liegt schon dort, wohin die Ablage will
     */
    static boolean genutzt(Path wurzel, Path baum, Downloads.Ablage ablage) {
        Teile t = teile(wurzel, baum.getParent());
        return t != null && (ablage == Downloads.Ablage.HASH
                ? t.adresse().isEmpty()
                : !t.adresse().isEmpty()
                        && !t.adresse().endsWith(STANDARD));
    }

    /**
     * Schreibt den Ausweis der Welt nach einem Umzug mit leerer Adresse und
     * dem neuen Server neu, falls es ihn gibt.
     * 
     * @param welt  der Ordner der Welt
     * @param neu   der neue Ort
     */
    static void ausweisNachUmzug(Path welt, Teile neu) throws IOException {
        Ausweis a = Ausweis.lies(welt);
        if (a != null) {
            a.mit("", neu.server()).schreibe(welt);
        }
    }

    /** Ein getaner Schritt, der sich zurücknehmen lässt. */
    private interface Schritt {
        void zurueck() throws IOException;
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String STANDARD = "_25565";

    /**
     * Verschiebt einen Baum in eine andere Welt; ein eigener Baum bekommt
     * dabei Namen und Server von {@code werNeu}. Geht etwas schief, wird alles
     * zurückgenommen.
     */
    static void zieheBaum(Path baum, Path neuWelt, String werNeu)
            throws IOException {
        Path altWelt = baum.getParent();
        String name = baum.getFileName().toString();
        boolean selbst = Selbst.selbst(baum);
        Satz satz = selbst ? Satz.lies(baum) : null;
        String neuName = selbst && satz != null
                ? Selbst.baum(satz.dimension(), werNeu) : name;
        Path ziel = neuWelt.resolve(neuName);
        if (altWelt.equals(neuWelt)
                || !Files.isDirectory(baum, LinkOption.NOFOLLOW_LINKS)
                || Files.exists(ziel, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Ort: " + baum + " nach " + ziel + " geht nicht");
        }
        List<Schritt> getan = new ArrayList<>();
        try {
            legeAn(neuWelt, getan);
            Files.move(baum, ziel, StandardCopyOption.ATOMIC_MOVE);
            getan.add(() -> Files.move(ziel, baum, StandardCopyOption.ATOMIC_MOVE));
            if (selbst && satz != null) {
                schreibeServer(ziel, werNeu, getan);
            }
            // Den Baum aus zeigt.txt der alten Welt streichen
            schreibeZeigt(altWelt, null, null, Map.of(), name, getan);
        } catch (IOException | RuntimeException e) {
            IOException fehler = e instanceof IOException io
                    ? io : new IOException(e);
            zurueck(getan, fehler);
            throw fehler;
        }
    }

    /** Benennt einen eigenen Baum für einen anderen Server um und trägt den
     *  Server in {@code satz.json} ein.
     *  @return der neue Name des Baums */
    private static String uebergib(Path baum, String wer, List<Schritt> getan)
            throws IOException {
        Satz satz = Satz.lies(baum);
        if (satz == null) {
            throw new IOException("Ort: " + baum + " ohne satz.json");
        }
        Path neu = baum.resolveSibling(Selbst.baum(satz.dimension(), wer));
        if (!neu.equals(baum)) {
            if (Files.exists(neu, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("Ort: " + neu + " gibt es schon");
            }
            Files.move(baum, neu, StandardCopyOption.ATOMIC_MOVE);
            getan.add(() -> Files.move(neu, baum, StandardCopyOption.ATOMIC_MOVE));
        }
        schreibeServer(neu, wer, getan);
        return neu.getFileName().toString();
    }

    private static void schreibeServer(Path baum, String wer, List<Schritt> getan)
            throws IOException {
        Path datei = baum.resolve(Satz.DATEI);
        byte[] vorher = Files.readAllBytes(datei);
        JsonObject json = JsonParser.parseString(
                new String(vorher, StandardCharsets.UTF_8)).getAsJsonObject();
        // {@code -} heißt: kein Server.
        if ("-".equals(wer)) {
            json.remove("server");
        } else {
            json.addProperty("server", wer);
        }
        ersetze(datei, json.toString().getBytes(StandardCharsets.UTF_8), vorher, getan);
    }

    /** Passt {@code zeigt.txt} einer Welt an: der Server {@code werAlt} wird
     *  {@code werNeu}, umbenannte Bäume bekommen ihren neuen Namen.
     *  @param minus der versetzte Baum, dessen Zeilen wegfallen */
    private static void schreibeZeigt(Path welt, String werAlt, String werNeu,
                                      Map<String, String> namen, String minus,
                                      List<Schritt> getan)
            throws IOException {
        Path datei = welt.resolve(Zeigt.DATEI);
        if (!Files.exists(datei, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        byte[] vorher = Files.readAllBytes(datei);
        List<String> neu = new ArrayList<>();
        for (String zeile : new String(vorher, StandardCharsets.UTF_8).split("\n")) {
            String[] t = zeile.strip().split(" ");
            if (t.length != 3) {
                if (!zeile.isBlank()) {
                    neu.add(zeile.strip());
                }
                continue;
            }
            if (t[2].equals(minus)) {
                continue;
            }
            String server = t[0].equals(werAlt) ? werNeu : t[0];
            neu.add(server + " " + t[1] + " " + namen.getOrDefault(t[2], t[2]));
        }
        ersetze(datei, (String.join("\n", neu) + (neu.isEmpty() ? "" : "\n"))
                .getBytes(StandardCharsets.UTF_8), vorher, getan);
    }

    private static void ersetze(Path datei, byte[] neu, byte[] vorher, List<Schritt> getan)
            throws IOException {
        Path tmp = datei.resolveSibling(datei.getFileName() + ".tmp");
        Files.write(tmp, neu);
        Files.move(tmp, datei, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        getan.add(() -> Files.write(datei, vorher));
    }

    private static void legeAn(Path ordner, List<Schritt> getan) throws IOException {
        List<Path> neu = new ArrayList<>();
        for (Path p = ordner; p != null && !Files.exists(p, LinkOption.NOFOLLOW_LINKS);
             p = p.getParent()) {
            neu.add(p);
        }
        Files.createDirectories(ordner);
        // Oberster zuerst eingetragen, damit beim Zurücknehmen der tiefste
        // zuerst fortkommt
        for (Path p : neu.reversed()) {
            getan.add(() -> Files.deleteIfExists(p));
        }
    }

    private static void zurueck(List<Schritt> getan, IOException fehler) {
        for (int i = getan.size() - 1; i >= 0; i--) {
            try {
                getan.get(i).zurueck();
            } catch (IOException | RuntimeException e) {
                fehler.addSuppressed(e);
            }
        }
    }

    /**
     * Entfernt nach oben mit, was leer liegt, bis zur Wurzel {@code heroicmap/}.
     * 
     * @param wurzel    {@code heroicmap/}, die selbst bleibt
     * @param ordner    der Ordner, ab dem aufgeräumt wird
     */
    private static void raeumeAuf(Path wurzel, Path ordner) {
        for (Path p = ordner; p != null && p.startsWith(wurzel) && !p.equals(wurzel);
             p = p.getParent()) {
            try {
                try (Stream<Path> rest = Files.list(p)) {
                    if (rest.findAny().isPresent()) {
                        return;
                    }
                    Files.delete(p);
                }
            } catch (IOException | RuntimeException e) {
                return;
            }
        }
    }
}
