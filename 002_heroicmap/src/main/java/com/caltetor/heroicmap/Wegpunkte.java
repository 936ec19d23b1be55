package com.caltetor.heroicmap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;

/**
 * Die eigenen Wegpunkte, Formen, Rechtecke, Todespunkte und eigenen Ebenen einer Welt, in
 * {@code wegpunkte.json} ihres Ordners. Jede Änderung zählt {@link #stand()} hoch und wird
 * geschrieben.
 */
final class Wegpunkte {

    static final Wegpunkte INSTANZ = new Wegpunkte();
    private static final Logger LOGGER = LogUtils.getLogger();
    static final String DATEI = "wegpunkte.json";

    /** Die Farben der Punkte, RGB. */
    static final int[] FARBEN = {0xFF5555, 0x55FFFF, 0x55FF55, 0xFFFF55, 0xFF55FF, 0xFFAA00, 0x5555FF, 0xFFFFFF};
    /** Die Schriftgrößen, aufsteigend. */
    static final double[] SCHRIFTEN = {0.5, 0.75, 1.0, 1.5, 2.0};
    /** Die Gewichte einer Form, von dünn bis kräftig. */
    static final int GEWICHT = 3;

    record Ecke(int x, int z) {
    }

    record EigeneEbene(int id, String name) {
    }

    /** Ein Punkt; ein Todespunkt hat {@code tod} und seine Zeit. */
    record Punkt(long id, String dimension, int x, int z, int farbe, String name, double schrift,
                 boolean minecraft, int ebene, boolean tod, long zeit, boolean angeheftet) {
    }

    /** Eine eigene Form: eine Region (geschlossen) oder eine Linie; hex -1 heißt Farbe aus der Reihe. */
    record EigeneForm(long id, String dimension, List<Ecke> ecken, boolean region, int farbe, int hex, String name,
                      double schrift, int biegung, int gewicht, boolean minecraft, int ebene, boolean angeheftet) {
        int argb() {
            return hex != -1 ? hex : FARBEN[farbe];
        }
    }

    /** Ein Rechteck, die Ecken eingeschlossen. */
    record Region(long id, String dimension, int x0, int z0, int x1, int z1, int farbe, int ebene, boolean angeheftet) {
    }

    /** Der ganze Bestand, wie er in der Datei steht. */
    private record Bestand(List<Punkt> punkte, List<EigeneForm> formen, List<Region> regionen, List<EigeneEbene> ebenen,
                           long naechste) {
    }

    private static final Gson GSON = new GsonBuilder().create();

    private List<Punkt> punkte = new ArrayList<>();
    private List<EigeneForm> formen = new ArrayList<>();
    private List<Region> regionen = new ArrayList<>();
    private List<EigeneEbene> ebenen = new ArrayList<>(List.of(new EigeneEbene(0, "Wegpunkte")));
    private long naechste = 1;
    private int stand;
    private Path datei;

    private Wegpunkte() {}

    /** Liest den Bestand der Welt; null vergisst ihn. */
    synchronized void wechsel(Path welt) {
        datei = welt == null ? null : welt.resolve(DATEI);
        punkte = new ArrayList<>();
        formen = new ArrayList<>();
        regionen = new ArrayList<>();
        ebenen = new ArrayList<>(List.of(new EigeneEbene(0, "Wegpunkte")));
        naechste = 1;
        if (datei != null && Files.isRegularFile(datei)) {
            try {
                Bestand b = GSON.fromJson(Files.readString(datei, StandardCharsets.UTF_8), Bestand.class);
                punkte = new ArrayList<>(b.punkte());
                formen = new ArrayList<>(b.formen());
                regionen = new ArrayList<>(b.regionen());
                if (!b.ebenen().isEmpty()) ebenen = new ArrayList<>(b.ebenen());
                naechste = b.naechste();
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Heroic Map: {} nicht lesbar", datei);
            }
        }
        stand++;
    }

    synchronized int stand() {
        return stand;
    }

    synchronized List<EigeneEbene> ebenen() {
        return List.copyOf(ebenen);
    }

    synchronized EigeneEbene ebene(int id) {
        return ebenen.stream().filter(e -> e.id() == id).findFirst().orElse(null);
    }

    synchronized List<Punkt> punkte() {
        return List.copyOf(punkte);
    }

    synchronized List<EigeneForm> eigeneFormen() {
        return List.copyOf(formen);
    }

    synchronized List<Region> regionen() {
        return List.copyOf(regionen);
    }

    /** Schreibt den Bestand und zählt den Stand hoch. */
    synchronized void speichere() {
        stand++;
        if (datei == null) return;
        try {
            Files.createDirectories(datei.getParent());
            Path tmp = datei.resolveSibling(DATEI + ".tmp");
            Files.writeString(tmp, GSON.toJson(new Bestand(punkte, formen, regionen, ebenen, naechste)), StandardCharsets.UTF_8);
            Files.move(tmp, datei, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            LOGGER.warn("Heroic Map: {} nicht geschrieben", datei, e);
        }
    }

    private synchronized <T> void ersetze(List<T> liste, T alt, T neu) {
        int i = liste.indexOf(alt);
        if (i < 0) return;
        if (neu == null) liste.remove(i);
        else liste.set(i, neu);
        speichere();
    }

    private static <T> void aendere(List<T> liste, T alt, UnaryOperator<T> wie) {
        INSTANZ.ersetze(liste, alt, wie.apply(alt));
    }

    // ---- Punkte
    void faerbe(Punkt p, int farbe) {
        aendere(punkte, p, q -> new Punkt(q.id(), q.dimension(), q.x(), q.z(), Math.floorMod(farbe, FARBEN.length), q.name(),
                q.schrift(), q.minecraft(), q.ebene(), q.tod(), q.zeit(), q.angeheftet()));
    }

    void stil(Punkt p, double schrift, boolean minecraft) {
        aendere(punkte, p, q -> new Punkt(q.id(), q.dimension(), q.x(), q.z(), q.farbe(), q.name(), schrift(schrift),
                minecraft, q.ebene(), q.tod(), q.zeit(), q.angeheftet()));
    }

    void ordne(Punkt p, int ebene) {
        aendere(punkte, p, q -> new Punkt(q.id(), q.dimension(), q.x(), q.z(), q.farbe(), q.name(), q.schrift(),
                q.minecraft(), ebene, q.tod(), q.zeit(), q.angeheftet()));
    }

    void umschalten(Punkt p) {
        aendere(punkte, p, q -> new Punkt(q.id(), q.dimension(), q.x(), q.z(), q.farbe(), q.name(), q.schrift(),
                q.minecraft(), q.ebene(), q.tod(), q.zeit(), !q.angeheftet()));
    }

    void benenne(Punkt p, String name) {
        aendere(punkte, p, q -> new Punkt(q.id(), q.dimension(), q.x(), q.z(), q.farbe(), name(name), q.schrift(),
                q.minecraft(), q.ebene(), q.tod(), q.zeit(), q.angeheftet()));
    }

    void loesche(Punkt p) {
        ersetze(punkte, p, null);
    }

    /** Ein Todespunkt an der Stelle; die ältesten über {@code max} fallen weg. */
    synchronized void todespunkt(String dimension, int x, int z, long zeit, int max) {
        punkte.add(new Punkt(naechste++, dimension, x, z, 0, null, 1.0, false, 0, true, zeit, false));
        kappeTode(max);
    }

    /** Behält höchstens {@code max} Todespunkte, die neuesten. */
    synchronized void kappeTode(int max) {
        List<Punkt> tode = punkte.stream().filter(Punkt::tod).sorted(Comparator.comparingLong(Punkt::zeit).reversed()).toList();
        if (tode.size() <= max) {
            speichere();
            return;
        }
        punkte.removeAll(tode.subList(max, tode.size()));
        speichere();
    }

    // ---- Formen
    void stil(EigeneForm f, double schrift, int biegung, int gewicht) {
        aendere(formen, f, g -> new EigeneForm(g.id(), g.dimension(), g.ecken(), g.region(), g.farbe(), g.hex(), g.name(),
                schrift(schrift), biegung(biegung), gewicht, g.minecraft(), g.ebene(), g.angeheftet()));
    }

    void schriftart(EigeneForm f, boolean minecraft) {
        aendere(formen, f, g -> new EigeneForm(g.id(), g.dimension(), g.ecken(), g.region(), g.farbe(), g.hex(), g.name(),
                g.schrift(), g.biegung(), g.gewicht(), minecraft, g.ebene(), g.angeheftet()));
    }

    /** Die Farbe einer Form als RGB; -1 nimmt wieder die Farbe aus der Reihe. */
    void faerbe(EigeneForm f, int hex) {
        aendere(formen, f, g -> new EigeneForm(g.id(), g.dimension(), g.ecken(), g.region(), g.farbe(), hex, g.name(),
                g.schrift(), g.biegung(), g.gewicht(), g.minecraft(), g.ebene(), g.angeheftet()));
    }

    void ordne(EigeneForm f, int ebene) {
        aendere(formen, f, g -> new EigeneForm(g.id(), g.dimension(), g.ecken(), g.region(), g.farbe(), g.hex(), g.name(),
                g.schrift(), g.biegung(), g.gewicht(), g.minecraft(), ebene, g.angeheftet()));
    }

    /** Schaltet das Anheften um; true, wenn sie danach angeheftet ist. */
    boolean umschalten(EigeneForm f) {
        aendere(formen, f, g -> new EigeneForm(g.id(), g.dimension(), g.ecken(), g.region(), g.farbe(), g.hex(), g.name(),
                g.schrift(), g.biegung(), g.gewicht(), g.minecraft(), g.ebene(), !g.angeheftet()));
        return !f.angeheftet();
    }

    void benenne(EigeneForm f, String name) {
        aendere(formen, f, g -> new EigeneForm(g.id(), g.dimension(), g.ecken(), g.region(), g.farbe(), g.hex(), name(name),
                g.schrift(), g.biegung(), g.gewicht(), g.minecraft(), g.ebene(), g.angeheftet()));
    }

    void loesche(EigeneForm f) {
        ersetze(formen, f, null);
    }

    // ---- Rechtecke
    void faerbe(Region r, int farbe) {
        aendere(regionen, r, q -> new Region(q.id(), q.dimension(), q.x0(), q.z0(), q.x1(), q.z1(),
                Math.floorMod(farbe, FARBEN.length), q.ebene(), q.angeheftet()));
    }

    void ordne(Region r, int ebene) {
        aendere(regionen, r, q -> new Region(q.id(), q.dimension(), q.x0(), q.z0(), q.x1(), q.z1(), q.farbe(), ebene, q.angeheftet()));
    }

    boolean umschalten(Region r) {
        aendere(regionen, r, q -> new Region(q.id(), q.dimension(), q.x0(), q.z0(), q.x1(), q.z1(), q.farbe(), q.ebene(), !q.angeheftet()));
        return !r.angeheftet();
    }

    void loesche(Region r) {
        ersetze(regionen, r, null);
    }

    // ---- Ebenen
    /** Eine neue eigene Ebene mit dem Inhalt eines Codes; ihre id. */
    synchronized int fuegeEin(EbenenCode.Inhalt inhalt) {
        int id = ebenen.stream().mapToInt(EigeneEbene::id).max().orElse(0) + 1;
        ebenen.add(new EigeneEbene(id, inhalt.name()));
        for (EbenenCode.Ort o : inhalt.orte()) {
            punkte.add(new Punkt(naechste++, o.dimension(), o.x(), o.z(), o.farbe(), o.name(), o.schrift(), o.minecraft(),
                    id, false, 0, false));
        }
        for (EbenenCode.Form f : inhalt.formen()) {
            formen.add(new EigeneForm(naechste++, f.dimension(), f.ecken(), f.ecken().size() > 2, f.farbe(), f.hex(), f.name(),
                    f.schrift(), f.biegung(), f.gewicht(), f.minecraft(), id, false));
        }
        speichere();
        return id;
    }

    // ---- Prüfen
    /** Sechs Hexziffern, klein. */
    static String hex(int rgb) {
        return String.format("%06x", rgb & 0xFFFFFF);
    }

    /** RGB aus sechs Hexziffern, mit oder ohne #; -1, wenn es keine sind. */
    static int hex(String s) {
        String t = s.startsWith("#") ? s.substring(1) : s;
        if (!t.matches("[0-9a-fA-F]{6}")) return -1;
        return Integer.parseInt(t, 16);
    }

    /** Ein Name ohne Steuerzeichen, höchstens 32 Zeichen; leer oder null gibt null. */
    static String name(String roh) {
        if (roh == null) return null;
        String s = roh.strip().replaceAll("[\\p{Cntrl}§]", "");
        if (s.isEmpty()) return null;
        return s.length() > 32 ? s.substring(0, 32) : s;
    }

    /** Die Ecken ohne direkt wiederholte Punkte; null, wenn keine zwei verschiedenen bleiben. */
    static List<Ecke> gueltig(List<Ecke> ecken) {
        List<Ecke> aus = new ArrayList<>();
        for (Ecke e : ecken) {
            if (aus.isEmpty() || !aus.getLast().equals(e)) aus.add(e);
        }
        return aus.size() < 2 || aus.size() > 64 ? null : List.copyOf(aus);
    }

    /** Die Biegung auf 15 Grad gerastet, höchstens 180 nach jeder Seite. */
    static int biegung(int b) {
        return Math.clamp(Math.round(b / 15f) * 15, -180, 180);
    }

    static boolean gewichtGilt(int g) {
        return g >= -GEWICHT && g <= GEWICHT;
    }

    static boolean schriftGilt(double s) {
        return s >= SCHRIFTEN[0] && s <= SCHRIFTEN[SCHRIFTEN.length - 1];
    }

    /** Die nächste Stufe aus {@link #SCHRIFTEN}. */
    static double schrift(double s) {
        double best = SCHRIFTEN[0];
        for (double f : SCHRIFTEN) {
            if (Math.abs(f - s) < Math.abs(best - s)) best = f;
        }
        return best;
    }

    /**
     * Die Zeitangabe eines Todespunkts: fest als Uhrzeit nach der Vorlage, sonst wie lange es her
     * ist, eingesetzt in die Vorlage.
     */
    static String todZeit(long millis, ZoneId zone, String vorlage, boolean fest) {
        if (fest) {
            return DateTimeFormatter.ofPattern(vorlage).format(Instant.ofEpochMilli(millis).atZone(zone));
        }
        Duration her = Duration.ofMillis(Math.max(0, System.currentTimeMillis() - millis));
        String dauer = her.toDays() > 0 ? her.toDays() + " d" : her.toHours() > 0 ? her.toHours() + " h" : her.toMinutes() + " min";
        return vorlage.replace("%s", dauer);
    }
}
