package com.caltetor.heroicmap;

import com.google.gson.Gson;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.slf4j.Logger;

/**
 * Die Minimap im HUD: in ihrem Rahmen die Kacheln um den Spieler, Todespunkte und der Schleier,
 * darunter, darüber oder frei die Anzeigen ({@link Widgets}). Hier liegen auch alle ihre
 * Einstellungen, in einer Datei ({@link HeroicMap#einstellungen()}).
 */
final class Minimap {

    static final Minimap INSTANZ = new Minimap();
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new Gson();

    /** Was die Minimap tut, während F3 offen ist. */
    enum BeiF3 {
        VERSTECKEN, ZEIGEN
    }

    /** Wie ein Todespunkt seine Zeit zeigt; {@code schluessel} nennt die Vorlage, {@code fest} eine Uhrzeit. */
    enum TodZeit {
        AUS("heroicmap.tod_zeit.aus.vorlage", false),
        UHRZEIT("heroicmap.tod_zeit.uhrzeit.vorlage", true),
        DATUM("heroicmap.tod_zeit.datum.vorlage", true),
        VERGANGEN("heroicmap.tod_zeit.vergangen.vorlage", false);

        final String schluessel;
        final boolean fest;

        TodZeit(String schluessel, boolean fest) {
            this.schluessel = schluessel;
            this.fest = fest;
        }

        TodZeit naechste() {
            return values()[(ordinal() + 1) % values().length];
        }
    }

    /** Das Quadrat der Karte im Rahmen. */
    record Rahmen(int x, int y, int seite) {
    }

    /** Ein Ornament des Rahmens: welches Teil, an welcher Ecke (0 bis 3, -1 an einer Seite), wo und gedreht. */
    record Ornament(String teil, int ecke, int x, int y, float winkel) {
    }

    /** Seitenlänge der Minimap im HUD und ihr Abstand zum Rand. */
    static final int SEITE = 64;
    static final int RAND = 4;

    /** Die Einstellungen, wie sie in der Datei stehen. */
    private static final class Stand {
        String skin = "klar";
        Map<String, String> varianten = new HashMap<>();
        String biomFest;
        boolean rund;
        Downloads.Ablage ablage = Downloads.Ablage.ADRESSE;
        boolean technikOffen;
        BeiF3 beiF3 = BeiF3.VERSTECKEN;
        boolean neueVersion = true;
        int schleier = 8;
        int todespunkte = 4;
        TodZeit todZeit = TodZeit.VERGANGEN;
        String widgets;
        String koordinaten;
        List<String> ausMarken = new ArrayList<>();
        List<String> hdMarken = new ArrayList<>();
        String relief = "slope";
        boolean effekte = true;
    }

    private Stand s = new Stand();
    private List<Widgets.Widget> widgets = new ArrayList<>(Widgets.ausKoordinaten(null));
    private int hervor = -1;
    private boolean warTot;

    private Minimap() {}

    /** Liest die Einstellungen; eine alte Koordinaten-Einstellung wird zu Anzeigen. */
    void lies(Path datei) {
        Stand neu = new Stand();
        try {
            if (Files.isRegularFile(datei)) neu = GSON.fromJson(Files.readString(datei, StandardCharsets.UTF_8), Stand.class);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Heroic Map: {} nicht lesbar, es gelten die Vorgaben", datei);
        }
        s = neu;
        widgets = new ArrayList<>(s.widgets != null ? Widgets.lies(s.widgets) : Widgets.ausKoordinaten(s.koordinaten));
        s.koordinaten = null;
    }

    /** Schreibt alle Einstellungen in die Datei. */
    void schreibe(Path datei) {
        s.widgets = Widgets.schreibe(widgets);
        try {
            Files.createDirectories(datei.getParent());
            Files.writeString(datei, GSON.toJson(s), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("Heroic Map: {} nicht geschrieben", datei, e);
        }
    }

    // ---- Einstellungen
    Downloads.Ablage ablage() { return s.ablage; }
    void setzeAblage(Downloads.Ablage a) { s.ablage = a; }
    boolean technikOffen() { return s.technikOffen; }
    void setzeTechnikOffen(boolean an) { s.technikOffen = an; }
    BeiF3 beiF3() { return s.beiF3; }
    void setzeBeiF3(BeiF3 f) { s.beiF3 = f; }
    boolean neueVersion() { return s.neueVersion; }
    void setzeNeueVersion(boolean an) { s.neueVersion = an; }
    int schleier() { return s.schleier; }
    void setzeSchleier(int h) { s.schleier = Math.clamp(h, 4, 16); }
    int todespunkte() { return s.todespunkte; }
    void setzeTodespunkte(int n) { s.todespunkte = Math.clamp(n, 0, 16); }
    TodZeit todZeit() { return s.todZeit; }
    void setzeTodZeit(TodZeit t) { s.todZeit = t; }
    String skin() { return s.skin; }
    void setzeSkin(String familie) { s.skin = familie; }
    String variante(String familie) { return s.varianten.get(familie); }
    void setzeVariante(String familie, String variante) { s.varianten.put(familie, variante); }
    String biomFest() { return s.biomFest; }
    void setzeBiomFest(String k) { s.biomFest = k; }
    boolean rund() { return s.rund; }
    void setzeRund(boolean rund) { s.rund = rund; }
    Set<String> ausMarken() { return Set.copyOf(s.ausMarken); }
    Set<String> hdMarken() { return Set.copyOf(s.hdMarken); }
    Relief.Art relief() { return Relief.Art.von(s.relief, Relief.Art.SLOPE); }
    void setzeRelief(Relief.Art a) { s.relief = a.name; }
    boolean effekte() { return s.effekte; }
    void setzeEffekte(boolean an) { s.effekte = an; }
    List<Widgets.Widget> widgets() { return List.copyOf(widgets); }
    void setzeWidgets(List<Widgets.Widget> neu) { widgets = new ArrayList<>(neu); }

    /** Hebt die Anzeige mit diesem Index hervor; -1 keine. */
    void hervor(int i) {
        hervor = i;
    }

    /** Die Biom-Kategorie unter dem Spieler. */
    String kategorieAutomatisch() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null || mc.player == null ? Biom.KATEGORIEN.getFirst()
                : Biom.kategorie(mc.level.getBiome(mc.player.blockPosition()).getRegisteredName());
    }

    /** Der Skin, wie er gezeichnet wird: beim Biom-Rahmen der der festen oder erkannten Kategorie. */
    Skin skinJetzt() {
        String f = "biom".equals(s.skin) ? Biom.ORDNER.get(s.biomFest != null ? s.biomFest : kategorieAutomatisch()) : s.skin;
        return Skin.von(f, variante(f));
    }

    /** Ob die Minimap gezeigt wird: in einer Welt, und bei offenem F3 nur, wenn sie bleiben soll. */
    boolean sichtbar() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.player != null && (s.beiF3 == BeiF3.ZEIGEN || !DebugBildschirm.offen(mc));
    }

    /** Verwirft geladene Kacheln, etwa bevor Bäume umbenannt werden. */
    void leeren() {
        Karte.KACHELN.leeren();
    }

    /** Die Lage der Minimap im HUD. */
    Rahmen rahmen(int breite) {
        return new Rahmen(breite - SEITE - RAND, RAND, SEITE);
    }

    /** Merkt einen Todespunkt, sobald der Spieler stirbt. */
    void tick(Minecraft mc) {
        boolean tot = mc.player != null && mc.player.isDeadOrDying();
        if (tot && !warTot && s.todespunkte > 0 && mc.level != null) {
            Wegpunkte.INSTANZ.todespunkt(mc.level.dimension().identifier().toString(), mc.player.blockPosition().getX(),
                    mc.player.blockPosition().getZ(), System.currentTimeMillis(), s.todespunkte);
        }
        warTot = tot;
    }

    void zeichneHud(GuiGraphicsExtractor g, DeltaTracker tick) {
        if (sichtbar()) zeichne(g, Minecraft.getInstance().font, rahmen(g.guiWidth()), g.guiWidth(), g.guiHeight());
    }

    /** Zeichnet Karte, Rahmen, Todespunkte und Anzeigen; gibt die Kästen der Anzeigen zurück. */
    List<int[]> zeichne(GuiGraphicsExtractor g, Font font, Rahmen r, int breite, int hoehe) {
        Minecraft mc = Minecraft.getInstance();
        for (int j = 0; j < r.seite(); j++) {
            int[] z = zeile(r, j, s.rund);
            g.fill(z[0], r.y() + j, z[1], r.y() + j + 1, 0xFF202020);
        }
        if (mc.player != null && mc.level != null) {
            Karte.zeichneKacheln(g, mc, r.x(), r.y(), r.seite(), r.seite(), mc.player.getX(), mc.player.getZ(), 1.0, s.rund);
            schleier(g, mc, r);
            zeichneTode(g, mc, r);
            g.fill(r.x() + r.seite() / 2 - 1, r.y() + r.seite() / 2 - 1, r.x() + r.seite() / 2 + 1, r.y() + r.seite() / 2 + 1, 0xFFFFFFFF);
        }
        Skin skin = skinJetzt();
        if (skin != null) {
            int massstab = mc.getWindow().getGuiScale();
            skin.baender(g, r.x(), r.y(), r.seite(), massstab, s.rund, 1);
            for (Ornament o : ornamente(r, skin.baender(), s.rund, skin.marken, null, 1, ausMarken(), -1, false, -1)) {
                skin.ornament(g, o.teil(), o.ecke(), o.x(), o.y(), 1, o.winkel(), hd(o, hdMarken()));
            }
        }
        List<int[]> kaesten = zeichneWidgets(g, font, r, breite, hoehe);
        if (s.effekte && mc.player != null) zeichneEffekte(g, font, r, kaesten);
        return kaesten;
    }

    /** Von wo bis wo die Zeile j der Karte reicht: beim runden Rahmen die Sehne des Kreises. */
    static int[] zeile(Rahmen r, int j, boolean rund) {
        if (!rund) return new int[] {r.x(), r.x() + r.seite()};
        double halb = r.seite() / 2.0;
        double dy = j + 0.5 - halb;
        int w = (int) Math.round(Math.sqrt(Math.max(0, halb * halb - dy * dy)));
        return new int[] {r.x() + r.seite() / 2 - w, r.x() + r.seite() / 2 + w};
    }

    /** Verschleiert jede Spalte nach dem Abstand ihrer Höhe von der des Spielers ({@link Schleier}). */
    private void schleier(GuiGraphicsExtractor g, Minecraft mc, Rahmen r) {
        int links = (int) Math.floor(mc.player.getX() - r.seite() / 2.0);
        int oben = (int) Math.floor(mc.player.getZ() - r.seite() / 2.0);
        int spieler = mc.player.blockPosition().getY();
        for (int j = 0; j < r.seite(); j++) {
            int[] z = zeile(r, j, s.rund);
            int von = z[0];
            int farbe = 0;
            for (int x = z[0]; x <= z[1]; x++) {
                int f = 0;
                if (x < z[1]) {
                    int bx = links + x - r.x();
                    int bz = oben + j;
                    LevelChunk c = mc.level.getChunkSource().getChunk(bx >> 4, bz >> 4, ChunkStatus.FULL, false);
                    f = c == null ? 0 : Schleier.farbe(Selbst.hoehe(mc.level, c, bx, bz) + 1 - spieler, s.schleier);
                }
                if (f != farbe || x == z[1]) {
                    if (farbe != 0) g.fill(von, r.y() + j, x, r.y() + j + 1, farbe);
                    von = x;
                    farbe = f;
                }
            }
        }
    }

    /** Die Effekte des Spielers links neben der Minimap, unter den Anzeigen dort. */
    private void zeichneEffekte(GuiGraphicsExtractor g, Font font, Rahmen r, List<int[]> kaesten) {
        int y = r.y();
        for (int i = 0; i < widgets.size(); i++) {
            if (widgets.get(i).anker() == Widgets.Anker.OBEN) y = Math.max(y, kaesten.get(i)[1] + kaesten.get(i)[3] + 1);
        }
        for (MobEffectInstance e : Minecraft.getInstance().player.getActiveEffects()) {
            int sek = e.getDuration() / 20;
            String text = Component.translatable(e.getDescriptionId()).getString() + (e.getAmplifier() > 0 ? " " + (e.getAmplifier() + 1) : "")
                    + " " + (e.isInfiniteDuration() ? "∞" : sek / 60 + ":" + String.format("%02d", sek % 60));
            int b = font.width(text) + 4;
            g.fill(r.x() - b - 4, y, r.x() - 4, y + font.lineHeight + 2, 0x80000000);
            g.text(font, text, r.x() - b - 2, y + 1, 0xFFFFFFFF, true);
            y += font.lineHeight + 3;
        }
    }

    private void zeichneTode(GuiGraphicsExtractor g, Minecraft mc, Rahmen r) {
        if (s.todespunkte == 0) return;
        String dimension = mc.level.dimension().identifier().toString();
        for (Wegpunkte.Punkt p : Wegpunkte.INSTANZ.punkte()) {
            double dx = p.x() + 0.5 - mc.player.getX();
            double dz = p.z() + 0.5 - mc.player.getZ();
            if (!p.tod() || !p.dimension().equals(dimension) || Math.abs(dx) > r.seite() / 2.0 || Math.abs(dz) > r.seite() / 2.0) continue;
            // Die runde Karte zeigt nur, was im Kreis liegt.
            if (s.rund && dx * dx + dz * dz > r.seite() * r.seite() / 4.0) continue;
            float x = (float) (r.x() + r.seite() / 2.0 + dx);
            float y = (float) (r.y() + r.seite() / 2.0 + dz);
            todespunkt(g, x, y, 8);
            if (s.todZeit != TodZeit.AUS) {
                g.pose().pushMatrix();
                g.pose().translate(x, y + (float) (6 * Math.sqrt(2) * 8 / 16));
                Ebenen.name(g, mc.font, Wegpunkte.todZeit(p.zeit(), java.time.ZoneId.systemDefault(),
                        Component.translatable(s.todZeit.schluessel).getString(), s.todZeit.fest));
                g.pose().popMatrix();
            }
        }
    }

    /** Zeichnet die Anzeigen an ihren Plätzen; ihre Kästen {x, y, Breite, Höhe} in der Reihenfolge der Liste. */
    private List<int[]> zeichneWidgets(GuiGraphicsExtractor g, Font font, Rahmen r, int breite, int hoehe) {
        List<int[]> kaesten = new ArrayList<>();
        int unten = r.y() + r.seite() + 4;
        int oben = r.y();
        int gs = Minecraft.getInstance().getWindow().getGuiScale();
        for (int i = 0; i < widgets.size(); i++) {
            Widgets.Widget w = widgets.get(i);
            String text = text(w);
            // Die Größe zählt Bildpunkte je Punkt der Schrift; ohne eigene gilt die der Oberfläche.
            float f = w.pixel(gs) / (float) gs;
            int b = Math.round((font.width(text) + 4) * f);
            int h = Math.round((font.lineHeight + 2) * f);
            int x;
            int y;
            switch (w.anker()) {
                case UNTEN -> {
                    x = r.x() + r.seite() - b;
                    y = unten;
                    unten += h + 1;
                }
                case OBEN -> {
                    x = r.x() - b - 4;
                    y = oben;
                    oben += h + 1;
                }
                default -> {
                    x = RAND + Math.round(w.x() * (breite - b - 2 * RAND));
                    y = RAND + Math.round(w.y() * (hoehe - h - 2 * RAND));
                }
            }
            g.fill(x, y, x + b, y + h, i == hervor ? 0xA0606060 : 0x80000000);
            g.pose().pushMatrix();
            g.pose().translate(x, y);
            g.pose().scale(f, f);
            g.text(font, text, 2, 1, 0xFFFFFFFF, true);
            g.pose().popMatrix();
            kaesten.add(new int[] {x, y, b, h});
        }
        return kaesten;
    }

    /** Der Text einer Anzeige. */
    static String text(Widgets.Widget w) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return w.art().name;
        var p = mc.player.blockPosition();
        return switch (w.art()) {
            case KOORDINATEN -> w.version() == 0 ? p.getX() + ", " + p.getZ() : p.getX() + ", " + p.getY() + ", " + p.getZ();
            case ZEIT -> switch (w.versionName()) {
                case "24h" -> Widgets.uhr(mc.level.getGameTime(), false);
                case "12h" -> Widgets.uhr(mc.level.getGameTime(), true);
                case "tag" -> Component.translatable("heroicmap.widget.tag", Widgets.tag(mc.level.getGameTime())).getString();
                default -> LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
            };
            case BIOM -> {
                String name = mc.level.getBiome(p).getRegisteredName();
                String kurz = name.substring(name.indexOf(':') + 1);
                yield w.version() == 0 ? kurz : "● " + Component.translatable("heroicmap.rahmen.biom." + Biom.kategorie(name)).getString();
            }
        };
    }

    /**
     * Die Ornamente eines Rahmens: eines je Ecke (nicht beim runden), mit der Marke „seiten“ auch
     * oben und unten, mit {@code lage=innen} im Rahmen, sonst vor ihm; was in {@code aus} steht,
     * fällt weg. {@code massstab} vergrößert ihren Abstand vom Rahmen. Die übrigen Werte sind für
     * Varianten, die hier nichts ändern.
     */
    static List<Ornament> ornamente(Rahmen r, List<Skin.Band> baender, boolean rund, List<String> marken, String richtung,
                                    int massstab, Set<String> aus, int hervor, boolean bewegt, int hoehe) {
        int rand = baender.stream().mapToInt(b -> b.ab() + b.breite()).max().orElse(0);
        List<Ornament> o = new ArrayList<>();
        int[][] ecken = {{r.x() - rand, r.y() - rand}, {r.x() + r.seite() + rand, r.y() - rand},
                {r.x() + r.seite() + rand, r.y() + r.seite() + rand}, {r.x() - rand, r.y() + r.seite() + rand}};
        if (marken.contains("ecken") && !aus.contains("ecken") && !rund) {
            for (int e = 0; e < 4; e++) o.add(new Ornament("ecke", e, ecken[e][0], ecken[e][1], e * 90f));
        }
        if (marken.contains("seiten") && !aus.contains("seiten")) {
            int ab = marken.contains("lage=innen") ? -3 * massstab : rand + massstab;
            o.add(new Ornament("seite", -1, r.x() + r.seite() / 2, r.y() - ab, 0f));
            o.add(new Ornament("seite", -1, r.x() + r.seite() / 2, r.y() + r.seite() + ab, 180f));
        }
        return o;
    }

    /** Ob das Ornament fein gezeichnet wird. */
    static boolean hd(Ornament o, Set<String> hd) {
        return hd.contains(o.teil());
    }

    /** Das Zeichen eines Todespunkts, ein auf die Spitze gestelltes Quadrat; seine Spitze liegt 6·√2·groesse/16 unter der Mitte. */
    static void todespunkt(GuiGraphicsExtractor g, float x, float y, float groesse) {
        int h = Math.max(1, Math.round(groesse / 4));
        int mx = Math.round(x);
        int my = Math.round(y);
        for (int i = -h; i <= h; i++) g.fill(mx - (h - Math.abs(i)), my + i, mx + (h - Math.abs(i)) + 1, my + i + 1, 0xFF202020);
    }
}
