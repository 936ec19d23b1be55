/*
 * Full-screen map. It draws the tiles of the current tile set centred on mitteX and mitteZ at zoom
 * pixels per block, then server-layer objects and own regions, shapes and waypoints in layer
 * order, the player, title, message, widgets and the management panel. Kacheln is a static cache
 * that the minimap also draws from; Lage reads how a set lays out its tiles from map.json. A click
 * goes first to an open colour picker, then to widgets and the panel, and only then, in teleport
 * mode, becomes a teleport. Scrolling zooms. The class acts as host for VerwaltungsPanel through
 * the Gastgeber callbacks.
 */
package com.caltetor.heroicmap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;

/**
 * Die Karte: die Kacheln des Satzes, den zeigt.txt für Server und Dimension nennt (sonst die
 * eigene Zeichnung), darauf Spieler, Wegpunkte, Formen und Rechtecke der eigenen Ebenen in der Reihe
 * von {@link Ebenenreihe}. Rechts das Panel „Karte verwalten“; ein Klick auf die Karte springt im
 * Teleport-Modus dorthin; ein Knopf öffnet die Webkarte.
 */
final class Karte extends Screen implements VerwaltungsPanel.Gastgeber {

    private static final Logger LOGGER = LogUtils.getLogger();
    /** Die Beschriftung je Stufe aus {@link Wegpunkte#SCHRIFTEN}. */
    static final String[] SCHRIFT_TEXTE = {"½", "¾", "1", "1½", "2"};
    /** Die geladenen Kacheln, für Karte und Minimap. */
    static final Kacheln KACHELN = new Kacheln();

    /**
     * Panel state lives in this screen, so it survives each rebuildWidgets.
     */
    private final VerwaltungsPanel.Stand panel = new VerwaltungsPanel.Stand();
    /**
     * World coordinates at the screen centre; they start at the player's position when a player
     * exists, and zentriere moves them.
     */
    private double mitteX;
    private double mitteZ;
    /**
     * Pixels per block, changed only by scrolling in powers of two between 0.125 and 8.
     */
    private double zoom = 1.0;
    /**
     * When on, a click on the map outside the widgets teleports there.
     */
    private boolean teleport;
    private Component meldung;
    /**
     * System time in milliseconds until which meldung is drawn.
     */
    private long meldungBis;
    /** Die Form, deren Farbwahl offen ist, und wo sie steht; null ohne. */
    private Long farbwahl;
    private int farbwahlX;
    private int farbwahlY;
    /** Ihre Felder und ihr Knopf; sie liegen über den Zeilen des Panels. */
    private final java.util.List<AbstractWidget> wahl = new java.util.ArrayList<>();

    Karte() {
        super(Component.translatable("heroicmap.karte.titel"));
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mitteX = mc.player.getX();
            mitteZ = mc.player.getZ();
        }
        // Tells Selbst that the map was opened.
        Selbst.INSTANZ.geoeffnet();
    }

    /**
     * Wie ein Satz seine Kacheln legt, nach seiner {@code map.json}: Blöcke je Kachel
     * ({@code tileSize} durch {@code scale}) und die Vorlagen der Pfade von Kacheln und Reliefschicht;
     * gezeigt wird die Stufe 0.
     */
    record Lage(int bloecke, String kacheln, String relief) {

        /** Die Formen der Kacheln, die auch {@link Kopie} kennt. */
        private static final java.util.Set<String> FORMEN = java.util.Set.of("{z}/{x}/{y}.png", "{z}/{x}/{y}.webp");

        static Lage von(Satz s) {
            JsonObject k;
            try {
                // A missing or unreadable map.json becomes an empty object, so every value below
                // falls back to its default.
                k = JsonParser.parseString(Files.readString(s.ordner().resolve("map.json"))).getAsJsonObject();
            } catch (IOException | RuntimeException e) {
                k = new JsonObject();
            }
            // Only a positive number is accepted, otherwise the set's own massstab is used. For
            // example, tileSize 256 and scale 4 give 64 blocks per tile.
            int scale = k.get("scale") instanceof JsonPrimitive p && p.isNumber() && p.getAsInt() > 0 ? p.getAsInt() : s.massstab();
            int seite = k.get("tileSize") instanceof JsonPrimitive p && p.isNumber() && p.getAsInt() > 0 ? p.getAsInt() : 256;
            // Only the two templates in FORMEN are accepted; anything else falls back to PNG.
            String kacheln = k.get("tiles") instanceof JsonPrimitive p && FORMEN.contains(p.getAsString()) ? p.getAsString() : "{z}/{x}/{y}.png";
            // Die eigene Reliefschicht ist PNG, die eines Servers die aus reliefTiles (Relief.von prüft sie).
            String relief = Selbst.selbst(s.ordner().getParent()) ? "relief/{z}/{x}/{y}.png" : Relief.SCHICHT;
            // Math.max keeps at least one block per tile; for example, seite 256 with scale 512
            // would give 0, which floorDiv in zeichneKacheln cannot divide by.
            return new Lage(Math.max(1, seite / scale), kacheln, relief);
        }

        Path pfad(Path ordner, String vorlage, int x, int y) {
            // Always fills in level 0; for example, "{z}/{x}/{y}.png" with x = -2 and y = 3
            // becomes "0/-2/3.png" under the set folder.
            return ordner.resolve(vorlage.replace("{z}", "0").replace("{x}", Integer.toString(x)).replace("{y}", Integer.toString(y)));
        }
    }

    /** Kacheln als Texturen, je Datei eine; umgefärbt nach dem gewählten Relief. */
    static final class Kacheln {
        /**
         * Maps each tile file to its texture id. It also stores null for a missing or unreadable
         * file, so that file is not tried again until leeren.
         */
        private final Map<Path, Identifier> je = new HashMap<>();
        /**
         * One layout per set folder, read once.
         */
        private final Map<Path, Lage> lagen = new HashMap<>();
        /**
         * Never reset, so ids stay unique even after leeren.
         */
        private int zaehler;

        /** Wie der Satz seine Kacheln legt, einmal gelesen. */
        synchronized Lage lage(Satz s) {
            // Synchronised like the other methods, because the map and the minimap share this
            // cache.
            return lagen.computeIfAbsent(s.ordner(), o -> Lage.von(s));
        }

        /** Die Textur der Kachel, oder null, wenn es die Datei nicht gibt. */
        synchronized Identifier kachel(Path datei, Relief.Satzrelief relief, Path schicht) {
            Identifier id = je.get(datei);
            // containsKey tells a cached null (no file) apart from a file not yet loaded.
            if (id != null || je.containsKey(datei)) return id;
            try {
                // A missing file leaves b null, so null is cached.
                BufferedImage b = Files.isRegularFile(datei) ? ImageIO.read(datei.toFile()) : null;
                if (b != null) {
                    // Pixels as ARGB ints, row after row.
                    int[] pixel = b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth());
                    Relief.Art gewaehlt = Minimap.INSTANZ.relief();
                    // Recolours only when the set's relief says that the chosen style needs it.
                    if (relief.noetig(gewaehlt)) {
                        BufferedImage s = null;
                        // Als Strom ohne Länge gelesen: eine ebene Schicht packt sich dichter, als der WebP-Leser es
                        // einer Datei bekannter Größe glaubt.
                        if (schicht != null && Files.isRegularFile(schicht)) {
                            try (var in = Files.newInputStream(schicht)) {
                                s = ImageIO.read(in);
                            }
                        }
                        // The relief layer is used only when it has the tile's width; otherwise
                        // rechne gets null codes.
                        int[] codes = s == null || s.getWidth() != b.getWidth() ? null
                                : s.getRGB(0, 0, s.getWidth(), s.getHeight(), null, 0, s.getWidth());
                        Relief.rechne(pixel, codes, null, relief.gebacken(), gewaehlt);
                    }
                    NativeImage bild = new NativeImage(b.getWidth(), b.getHeight(), false);
                    // Index i maps to column i % width and row i / width; for example, width 256
                    // and i = 300 give (44, 1).
                    for (int i = 0; i < pixel.length; i++) bild.setPixel(i % b.getWidth(), i / b.getWidth(), pixel[i]);
                    // Each loaded tile gets the next number, e.g. kachel/0, kachel/1.
                    id = Identifier.fromNamespaceAndPath("heroicmap", "kachel/" + zaehler++);
                    Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, bild));
                }
            } catch (IOException e) {
                // id stays null here, so the failure is cached like a missing file.
                LOGGER.warn("Heroic Map: {} nicht lesbar", datei);
            }
            je.put(datei, id);
            return id;
        }

        /** Gibt alle Texturen frei; sie werden beim nächsten Zeichnen neu geladen. */
        synchronized void leeren() {
            lagen.clear();
            // Frees only real textures; null entries stand for missing files.
            je.values().stream().filter(java.util.Objects::nonNull).forEach(Minecraft.getInstance().getTextureManager()::release);
            je.clear();
        }
    }

    /** Der Satz, den die Karte zeigt; null, wenn es keinen gibt. */
    static Satz satz(Minecraft mc) {
        // Null without a world folder or a loaded level; the set is chosen by world folder,
        // dimension and Downloads.INSTANZ.wer().
        Path welt = Downloads.weltOrdner();
        if (welt == null || mc.level == null) return null;
        return Satz.fuer(welt, mc.level.dimension().identifier().toString(), Downloads.INSTANZ.wer());
    }

    /**
     * Zeichnet die Kacheln in das Rechteck, die Mitte bei der Weltstelle, {@code zoom} Pixel je Block;
     * {@code rund} nur in den Kreis darin ({@link Minimap#zeile}).
     */
    static void zeichneKacheln(GuiGraphicsExtractor g, Minecraft mc, int x, int y, int b, int h, double mx, double mz, double zoom,
                               boolean rund) {
        Satz s = satz(mc);
        if (s == null) return;
        // Both looked up from the set folder each frame; Lage is cached in KACHELN.
        Relief.Satzrelief relief = Relief.von(s.ordner());
        Lage lage = KACHELN.lage(s);
        int bloecke = lage.bloecke();
        // World coordinates of the rectangle's left and top edges; for example, mx = 100, b = 400
        // and zoom = 2 give links = 0.
        double links = mx - b / 2.0 / zoom;
        double oben = mz - h / 2.0 / zoom;
        // Starts at the tile that holds the left edge and goes on while a tile starts before the
        // right edge. For example, with 64 blocks per tile and links = -10, floorDiv gives tile
        // -1, which covers blocks -64 to -1.
        for (int tx = Math.floorDiv((int) Math.floor(links), bloecke); tx * bloecke < links + b / zoom; tx++) {
            for (int tz = Math.floorDiv((int) Math.floor(oben), bloecke); tz * bloecke < oben + h / zoom; tz++) {
                Path datei = lage.pfad(s.ordner(), lage.kacheln(), tx, tz);
                Path schicht = lage.pfad(s.ordner(), lage.relief(), tx, tz);
                // Null means no tile file here, so nothing is drawn.
                Identifier id = KACHELN.kachel(datei, relief, schicht);
                if (id == null) continue;
                int px = x + (int) Math.round(Projektion.zuPixel(tx * bloecke - links, zoom));
                int py = y + (int) Math.round(Projektion.zuPixel(tz * bloecke - oben, zoom));
                // Side length on screen; for example, 64 blocks at zoom 2 give 128 pixels.
                int seite = (int) Math.round(bloecke * zoom);
                // Nur ins Rechteck, beim runden Zeile für Zeile nur in den Kreis.
                if (!rund) {
                    g.enableScissor(x, y, x + b, y + h);
                    g.blit(RenderPipelines.GUI_TEXTURED, id, px, py, 0, 0, seite, seite, seite, seite);
                    g.disableScissor();
                    continue;
                }
                // Only the tile's rows that fall inside the rectangle, each clipped to the span
                // that Minimap.zeile gives for that row.
                for (int j = Math.max(0, py - y); j < Math.min(h, py + seite - y); j++) {
                    int[] z = Minimap.zeile(new Minimap.Rahmen(x, y, b), j, true);
                    g.enableScissor(z[0], y + j, z[1], y + j + 1);
                    g.blit(RenderPipelines.GUI_TEXTURED, id, px, py, 0, 0, seite, seite, seite, seite);
                    g.disableScissor();
                }
            }
        }
    }

    @Override
    protected void init() {
        // rebuildWidgets has dropped the old picker widgets, so the list starts empty before they
        // are added again.
        wahl.clear();
        Minecraft mc = minecraft;
        // The bottom bar has five 70-pixel buttons at x = 4, 78, 152, 226 and 300, 4 pixels apart.
        addRenderableWidget(Button.builder(Component.translatable("heroicmap.karte.verwalten"), b -> {
            panel.offen = !panel.offen;
            rebuildWidgets();
        }).bounds(4, height - 24, 70, 20).build());
        Button web = addRenderableWidget(Button.builder(Component.translatable("heroicmap.karte.web"),
                b -> zeige(Webkarte.INSTANZ.klick(Symbole.INSTANZ.basis(), System.currentTimeMillis()))).bounds(78, height - 24, 70, 20).build());
        // The web map button works only with a player in the world.
        web.active = mc.player != null;
        Button tp = addRenderableWidget(Button.builder(Component.translatable(teleport ? "heroicmap.karte.teleport.an" : "heroicmap.karte.teleport"), b -> {
            teleport = !teleport;
            rebuildWidgets();
        }).bounds(152, height - 24, 70, 20).build());
        // Teleport is offered only with a connection whose command tree Teleport.erlaubt accepts.
        tp.active = mc.getConnection() != null && Teleport.erlaubt(mc.getConnection().getCommands().getRoot());
        addRenderableWidget(Button.builder(Component.translatable("heroicmap.liste.titel"),
                b -> mc.gui.setScreen(new Kartenliste(this))).bounds(226, height - 24, 70, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("heroicmap.einstellungen.titel"),
                b -> mc.gui.setScreen(new Einstellungen(this))).bounds(300, height - 24, 70, 20).build());
        if (panel.offen && mc.level != null) {
            // Keeps the previous delete state for the build, and clears neuBauen so tick does not
            // rebuild again until the panel asks.
            panel.loeschenVorher = panel.loeschen;
            panel.neuBauen = false;
            VerwaltungsPanel.baue(panel, this, font, width - 4, 4, height, mc.level.dimension().identifier().toString(),
                    new double[] {mitteX, mitteZ});
            // Added after the panel, so the picker lies over the panel's rows.
            if (farbwahl != null) farbwahl();
        }
    }

    @Override
    public void tick() {
        // Rebuilds when the panel asks, or when Wegpunkte's stand no longer matches the one the
        // panel was built from.
        if (panel.offen && (panel.neuBauen || panel.wegpunkte != Wegpunkte.INSTANZ.stand())) rebuildWidgets();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mausX, int mausY, float delta) {
        // Opaque fill, so places without tiles show as the background.
        g.fill(0, 0, width, height, 0xFF000000);
        Minecraft mc = minecraft;
        zeichneKacheln(g, mc, 0, 0, width, height, mitteX, mitteZ, zoom, false);
        if (mc.level != null) zeichneEintraege(g, mc.level.dimension().identifier().toString());
        if (mc.player != null) {
            int[] p = punkt(mc.player.getX(), mc.player.getZ());
            g.fill(p[0] - 2, p[1] - 2, p[0] + 2, p[1] + 2, 0xFFFFFFFF);
        }
        g.centeredText(font, title, width / 2, 4, 0xFFFFFFFF);
        if (meldung != null && System.currentTimeMillis() < meldungBis) g.centeredText(font, meldung, width / 2, 16, 0xFFFFFF80);
        super.extractRenderState(g, mausX, mausY, delta);
        // The panel is drawn last, over widgets and map.
        VerwaltungsPanel.zeichne(panel, g, font);
    }

    /**
     * Die Objekte der Ebenen des Servers und Wegpunkte, Formen und Rechtecke der eigenen, in der
     * wirksamen Reihe; ausgeblendete fallen weg.
     */
    private void zeichneEintraege(GuiGraphicsExtractor g, String dimension) {
        var eigene = Wegpunkte.INSTANZ.ebenen().stream().map(Wegpunkte.EigeneEbene::id).toList();
        // Reversed, so the first entry of the order is drawn last and lies on top.
        for (Ebenenreihe.Schicht schicht : Ebenenreihe.INSTANZ.wirksam(Ebenen.server(), eigene).reversed()) {
            if (!Ebenenreihe.INSTANZ.gezeigt(schicht)) continue;
            if (schicht.server() != null) {
                for (Ebenen.Objekt o : Ebenen.objekte(schicht.server())) {
                    // An object without a dimension is shown in every dimension.
                    if (o.dimension() != null && !o.dimension().equals(dimension)) continue;
                    int[] p = punkt(o.x(), o.z());
                    g.fill(p[0] - 2, p[1] - 2, p[0] + 2, p[1] + 2, 0xFFFFFFFF);
                    if (o.name() != null) g.centeredText(font, Component.literal(o.name()), p[0], p[1] + 4, 0xFFFFFFFF);
                }
                continue;
            }
            int ebene = schicht.eigen();
            for (Wegpunkte.Region r : Wegpunkte.INSTANZ.regionen()) {
                if (r.ebene() != ebene || !r.dimension().equals(dimension)) continue;
                int[] a = punkt(r.x0(), r.z0());
                // The far corner is one past the last block, so the outline covers it; x0 = 0 and
                // x1 = 9 give 10 blocks.
                int[] b = punkt(r.x1() + 1, r.z1() + 1);
                // FARBEN holds RGB; ORing in the alpha makes it opaque.
                g.outline(a[0], a[1], b[0] - a[0], b[1] - a[1], 0xFF000000 | Wegpunkte.FARBEN[r.farbe()]);
            }
            for (Wegpunkte.EigeneForm f : Wegpunkte.INSTANZ.eigeneFormen()) {
                if (f.ebene() != ebene || !f.dimension().equals(dimension)) continue;
                double[] m = Verwaltung.mitte(f);
                int[] p = punkt(m[0], m[1]);
                for (Wegpunkte.Ecke e : f.ecken()) {
                    // Corners and waypoints are placed at the middle of their block.
                    int[] q = punkt(e.x() + 0.5, e.z() + 0.5);
                    g.fill(q[0] - 1, q[1] - 1, q[0] + 1, q[1] + 1, 0xFF000000 | f.argb());
                }
                if (f.name() != null) g.centeredText(font, Component.literal(f.name()), p[0], p[1], 0xFFFFFFFF);
            }
            for (Wegpunkte.Punkt w : Wegpunkte.INSTANZ.punkte()) {
                if (w.ebene() != ebene || !w.dimension().equals(dimension)) continue;
                int[] p = punkt(w.x() + 0.5, w.z() + 0.5);
                if (w.tod()) {
                    Minimap.todespunkt(g, p[0], p[1], 12);
                    // The label is drawn under a translation 6 pixels below the icon and popped
                    // again, so later drawing is not shifted.
                    g.pose().pushMatrix();
                    g.pose().translate(p[0], p[1] + 6);
                    Ebenen.name(g, font, tod(w).getString());
                    g.pose().popMatrix();
                    continue;
                }
                g.fill(p[0] - 2, p[1] - 2, p[0] + 2, p[1] + 2, 0xFF000000 | Wegpunkte.FARBEN[w.farbe()]);
                if (w.name() != null) g.centeredText(font, Component.literal(w.name()), p[0], p[1] + 4, 0xFFFFFFFF);
            }
        }
    }

    /** Die Stelle eines Weltpunkts auf dem Schirm. */
    private int[] punkt(double x, double z) {
        // Screen centre plus the offset from mitte converted by Projektion.zuPixel.
        return new int[] {(int) Math.round(width / 2.0 + Projektion.zuPixel(x - mitteX, zoom)),
                (int) Math.round(height / 2.0 + Projektion.zuPixel(z - mitteZ, zoom))};
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doppelt) {
        // Die offene Farbwahl nimmt die Klicks auf ihre Felder vor den Zeilen darunter.
        var oben = farbwahl == null ? null : wahl.stream().filter(w -> w.isMouseOver(e.x(), e.y())).findFirst().orElse(null);
        if (oben != null) {
            setFocused(oben);
            // Rebuilds after a picker button or swatch, but not after a click into the hex field,
            // which would lose its focus.
            if (oben.mouseClicked(e, doppelt) && !(oben instanceof EditBox)) rebuildWidgets();
            return true;
        }
        // Widgets, including the panel's, get the click before any teleport.
        boolean genommen = super.mouseClicked(e, doppelt);
        if (panel.offen && panel.drin(e.x(), e.y())) {
            // Nach jedem Knopf neu bauen, damit das Panel den Stand zeigt; ein Feld behält seinen Fokus.
            if (genommen && !(getFocused() instanceof net.minecraft.client.gui.components.EditBox)) rebuildWidgets();
            return true;
        }
        if (genommen) return true;
        // Clicks in the bottom 28 pixels, where the button bar lies, never teleport.
        if (teleport && minecraft.level != null && e.y() < height - 28) {
            // Turns the click into a block; for example, width 400, click x 250, zoom 2 and mitteX
            // 100 give floor(100 + 50 / 2) = 125.
            int x = (int) Math.floor(mitteX + (e.x() - width / 2.0) / zoom);
            int z = (int) Math.floor(mitteZ + (e.y() - height / 2.0) / zoom);
            Teleport.los(minecraft, satz(minecraft), minecraft.level.dimension().identifier().toString(), x, z);
            onClose();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        // Up doubles and any other scroll halves, clamped to 0.125 to 8; starting at 1, three
        // steps reach either end.
        zoom = Math.clamp(zoom * (dy > 0 ? 2 : 0.5), 0.125, 8);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // Escape in a panel input discards the edit and drops focus instead of closing the map.
        if (e.isEscape() && getFocused() instanceof VerwaltungsPanel.Eingabe eingabe) {
            eingabe.verwerfen();
            setFocused(null);
            return true;
        }
        return super.keyPressed(e);
    }

    /** Zeigt eine Meldung ein paar Sekunden über der Karte. */
    void zeige(Component text) {
        meldung = text;
        // Shown for 5000 ms.
        meldungBis = System.currentTimeMillis() + 5000;
    }

    @Override
    public <T extends AbstractWidget> T dazu(T widget) {
        return addRenderableWidget(widget);
    }

    @Override
    public void fokus(AbstractWidget widget) {
        setFocused(widget);
    }

    @Override
    public void zentriere(double x, double z) {
        mitteX = x;
        mitteZ = z;
    }

    /** Öffnet die Farbwahl der Form an der Stelle; das Panel baut danach neu. */
    @Override
    public void faerben(Wegpunkte.EigeneForm form, int x, int y) {
        // Only remembers the form and place; init calls farbwahl() when the panel rebuilds.
        farbwahl = form.id();
        farbwahlX = x;
        farbwahlY = y;
    }

    /**
     * Die Farbwahl einer eigenen Form: die Farben der Reihe als Felder, ein Feld für jede Farbe als
     * RRGGBB und ↺ zurück zur Farbe aus der Reihe. Ein Feld oder ↺ schließt sie.
     */
    private void farbwahl() {
        // Reached only from init with farbwahl set, so the unboxing is not given null.
        long id = farbwahl;
        // Die Form neu suchen: jede Änderung ersetzt sie in Wegpunkte.
        java.util.function.IntConsumer faerbe = hex -> Wegpunkte.INSTANZ.eigeneFormen().stream().filter(f -> f.id() == id)
                .findFirst().ifPresent(f -> Wegpunkte.INSTANZ.faerbe(f, hex));
        // If the form is gone, the picker closes and draws nothing.
        var form = Wegpunkte.INSTANZ.eigeneFormen().stream().filter(f -> f.id() == id).findFirst().orElse(null);
        if (form == null) {
            farbwahl = null;
            return;
        }
        // A swatch or ↺ colours the form and closes the picker; the hex field uses faerbe alone
        // and stays open.
        java.util.function.IntConsumer setze = hex -> {
            faerbe.accept(hex);
            farbwahl = null;
        };
        Component name = Component.translatable("heroicmap.verwaltung.farbe_feld");
        // Keeps the swatch row, 12 pixels per colour, 4 pixels from the right edge; with eight
        // colours on a width of 400, x is at most 300.
        int x = Math.min(farbwahlX, width - Wegpunkte.FARBEN.length * 12 - 4);
        for (int i = 0; i < Wegpunkte.FARBEN.length; i++) {
            int rgb = Wegpunkte.FARBEN[i];
            wahl.add(addRenderableWidget(new VerwaltungsPanel.Feld(x + i * 12, farbwahlY, 12, 0xFF000000 | rgb, name, f -> setze.accept(rgb))));
        }
        EditBox hex = new EditBox(font, x, farbwahlY + 22, 60, 16, name);
        hex.setMaxLength(6);
        // The form's colour as six hex digits, with alpha masked off.
        hex.setValue(String.format("%06X", form.argb() & 0xFFFFFF));
        hex.setResponder(t -> {
            // Applied only at exactly six hex digits, so partial input changes nothing.
            if (t.matches("[0-9a-fA-F]{6}")) faerbe.accept(Integer.parseInt(t, 16));
        });
        wahl.add(addRenderableWidget(hex));
        // ↺ passes -1 to faerbe.
        wahl.add(addRenderableWidget(Button.builder(Component.literal("↺"), b -> setze.accept(-1)).bounds(x + 64, farbwahlY + 20, 20, 20).build()));
    }

    @Override
    public void angeheftet(boolean an) {
        // Shows the pinned or released message over the map.
        zeige(Component.translatable(an ? "heroicmap.karte.angeheftet" : "heroicmap.karte.geloest"));
    }

    @Override
    public Component tod(Wegpunkte.Punkt punkt) {
        // The AUS setting is shown as VERGANGEN, so death points on the map always carry a time.
        Minimap.TodZeit stil = Minimap.INSTANZ.todZeit() == Minimap.TodZeit.AUS ? Minimap.TodZeit.VERGANGEN : Minimap.INSTANZ.todZeit();
        return Component.literal("† " + Wegpunkte.todZeit(punkt.zeit(), java.time.ZoneId.systemDefault(),
                Component.translatable(stil.schluessel).getString(), stil.fest));
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the map is open.
        return false;
    }
}
