/*
 * Lists the map trees stored under the download root and offers delete, move and copy for each,
 * one page at a time. The static karten walks the root for folders whose names start with "welt-"
 * and turns each non-hidden subfolder into a row with its Satz (null when incomplete) and its
 * size. Each init reads the disk again and builds the buttons for the current page, and
 * extractRenderState draws the text for the same page slice. Deletes and copies run off the game
 * thread, and they report back by setting meldung and calling rebuildWidgets, which reruns init.
 */
package com.caltetor.heroicmap;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

/**
 * Die Karten auf der Platte, je Baum eine Zeile mit Ort, Satz und Größe: löschen (über
 * {@link AlteKarte}), umziehen ({@link OrtFenster}) und eigene kopieren ({@link Kopie}).
 */
final class Kartenliste extends Screen {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Row height in pixels. Both init and extractRenderState work out rows per page with the same
     * formula, so the buttons and their text stay aligned.
     */
    private static final int ZEILE = 24;
    private final Screen zurueck;
    private List<Laden.AufPlatte> karten = List.of();
    private Component meldung;
    /**
     * Survives rebuildWidgets, so paging and refreshes keep the current page. init clamps it.
     */
    private int seite;

    Kartenliste(Screen zurueck) {
        super(Component.translatable("heroicmap.liste.titel"));
        this.zurueck = zurueck;
    }

    /** Alle Bäume unter der Wurzel, nach Pfad. */
    static List<Laden.AufPlatte> karten(Path wurzel) {
        List<Laden.AufPlatte> aus = new ArrayList<>();
        // A missing root yields an empty list rather than an error.
        if (!Files.isDirectory(wurzel)) return aus;
        // A depth of 3 bounds how far below the root a "welt-" folder is found. Symbolic links are
        // not counted as folders.
        try (Stream<Path> alle = Files.walk(wurzel, 3)) {
            for (Path welt : alle.filter(p -> p.getFileName().toString().startsWith("welt-")
                    && Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)).sorted().toList()) {
                try (Stream<Path> baeume = Files.list(welt)) {
                    for (Path b : baeume.filter(p -> Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)
                            && !p.getFileName().toString().startsWith(".")).sorted(Comparator.comparing(Path::toString)).toList()) {
                        // A negative result from AlteKarte.bytes is stored as 0.
                        aus.add(new Laden.AufPlatte(b, Satz.lies(b), Math.max(0, AlteKarte.bytes(b))));
                    }
                }
            }
        } catch (IOException e) {
            // Any IOException ends the whole walk, and the rows gathered so far are still
            // returned.
            LOGGER.warn("Heroic Map: {} nicht gelesen", wurzel, e);
        }
        return aus;
    }

    /** Löscht einen Baum nebenher; {@code ok} bekommt auf dem Spiel-Thread, ob es gelang. */
    static void loescheBaum(Path baum, Consumer<Boolean> ok) {
        Selbst.INSTANZ.loesche(baum, ok);
    }

    @Override
    protected void init() {
        karten = karten(Downloads.wurzel());
        // For example, a height of 240 gives (240 - 70) / 24 = 7 rows. Very small screens still
        // get 1 row.
        int jeSeite = Math.max(1, (height - 70) / ZEILE);
        // Keeps the page valid after the list shrinks. With 0 maps, (0 - 1) / 7 is 0 in integer
        // division, so the page becomes 0.
        seite = Math.clamp(seite, 0, Math.max(0, (karten.size() - 1) / jeSeite));
        int y = 30;
        for (Laden.AufPlatte k : karten.subList(Math.min(karten.size(), seite * jeSeite), Math.min(karten.size(), (seite + 1) * jeSeite))) {
            // Three 60-pixel buttons, 64 pixels apart, are right-aligned with a 4-pixel margin.
            int x = width - 4 - 3 * 64;
            addRenderableWidget(Button.builder(Component.translatable("heroicmap.liste.loeschen"), b -> loesche(k))
                    .bounds(x, y, 60, 20).build());
            Ort.Teile t = Ort.teile(Downloads.wurzel(), k.ordner().getParent());
            Button umziehen = addRenderableWidget(Button.builder(Component.translatable("heroicmap.liste.umziehen"),
                    b -> minecraft.gui.setScreen(new OrtFenster(this, k, t))).bounds(x + 64, y, 60, 20).build());
            // Moving is only offered when Ort.teile can split the tree's parent path.
            umziehen.active = t != null;
            Button kopie = addRenderableWidget(Button.builder(Component.translatable("heroicmap.liste.kopieren"), b -> kopiere(k))
                    .bounds(x + 128, y, 60, 20).build());
            // Copying needs a complete map whose folder passes Selbst.selbst.
            kopie.active = k.satz() != null && Selbst.selbst(k.ordner());
            y += ZEILE;
        }
        addRenderableWidget(Button.builder(Component.literal("<"), b -> {
            seite--;
            rebuildWidgets();
        }).bounds(4, height - 28, 20, 20).build()).active = seite > 0;
        addRenderableWidget(Button.builder(Component.literal(">"), b -> {
            seite++;
            rebuildWidgets();
        }).bounds(28, height - 28, 20, 20).build()).active = (seite + 1) * jeSeite < karten.size();
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose()).bounds(width / 2 - 50, height - 28, 100, 20).build());
    }

    private void loesche(Laden.AufPlatte k) {
        if (k.satz() == null) {
            // An incomplete tree must first be reserved through halte. If that fails, it is busy
            // and nothing is deleted.
            if (!Downloads.INSTANZ.halte(k.ordner())) {
                meldung = Component.translatable("heroicmap.liste.belegt");
                return;
            }
            loescheBaum(k.ordner(), ok -> {
                // The reservation is released whether or not the delete succeeded.
                Downloads.INSTANZ.gibFrei(k.ordner());
                meldung = Component.translatable(ok ? "heroicmap.liste.geloescht" : "heroicmap.liste.fehler");
                // Rerunning init rereads the disk, so a deleted row disappears.
                rebuildWidgets();
            });
            return;
        }
        // A complete map is handled by the AlteKarte dialog, and only the LOESCHEN choice sets a
        // message here.
        minecraft.gui.setScreen(new AlteKarte(this, k.satz(), null, Component.translatable("heroicmap.liste.danach"), wahl -> {
            if (wahl == AlteKarte.Wahl.LOESCHEN) meldung = Component.translatable("heroicmap.liste.geloescht");
        }));
    }

    private void kopiere(Laden.AufPlatte k) {
        // For example, "welt-a/karte" is copied to "welt-a/karte-kopie" beside it.
        Path ziel = k.ordner().resolveSibling(k.ordner().getFileName() + "-kopie");
        // Read on the calling thread before the work is handed off.
        String wer = Downloads.INSTANZ.wer();
        Selbst.INSTANZ.nachArbeit(() -> {
            boolean ok;
            try {
                Kopie.kopiere(k.ordner(), ziel, wer, Kopie.hartMoeglich(k.ordner().getParent()));
                ok = true;
            } catch (IOException e) {
                LOGGER.warn("Heroic Map: {} nicht kopiert", k.ordner(), e);
                ok = false;
            }
            // The lambda below needs a final copy of ok.
            boolean fertig = ok;
            // The message and the rebuild happen back on the client thread.
            minecraft.execute(() -> {
                meldung = Component.translatable(fertig ? "heroicmap.liste.kopiert" : "heroicmap.liste.fehler");
                rebuildWidgets();
            });
        });
    }

    /** Ein Umzug aus dem {@link OrtFenster} ist fertig. */
    void umgezogen(boolean ok) {
        // Only sets the message. The row list refreshes on the next init.
        meldung = Component.translatable(ok ? "heroicmap.liste.umgezogen" : "heroicmap.liste.fehler");
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mausX, int mausY, float delta) {
        g.fill(0, 0, width, height, 0xFF101010);
        g.centeredText(font, title, width / 2, 10, 0xFFFFFFFF);
        int jeSeite = Math.max(1, (height - 70) / ZEILE);
        int y = 36;
        Path wurzel = Downloads.wurzel();
        for (Laden.AufPlatte k : karten.subList(Math.min(karten.size(), seite * jeSeite), Math.min(karten.size(), (seite + 1) * jeSeite))) {
            Satz s = k.satz();
            String was = s == null ? Component.translatable("heroicmap.liste.unvollstaendig").getString() : s.name() + " · " + s.dimension();
            // The path relative to the root uses forward slashes. Ort.kurz fits it into the width
            // left after 220 pixels and the description.
            String pfad = wurzel.relativize(k.ordner()).toString().replace('\\', '/');
            g.text(font, Ort.kurz(pfad, width - 220 - font.width(was), font::width) + " · " + was + " · " + Downloads.groesse(k.bytes()),
                    6, y, Downloads.INSTANZ.belegt(k.ordner()) ? 0xFFA0A0A0 : 0xFFFFFFFF, true);
            y += ZEILE;
        }
        if (karten.isEmpty()) g.centeredText(font, Component.translatable("heroicmap.liste.leer"), width / 2, 40, 0xFFA0A0A0);
        if (meldung != null) g.centeredText(font, meldung, width / 2, height - 42, 0xFFFFFF80);
        // Called last so the buttons are drawn over the background and the text.
        super.extractRenderState(g, mausX, mausY, delta);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(zurueck);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
