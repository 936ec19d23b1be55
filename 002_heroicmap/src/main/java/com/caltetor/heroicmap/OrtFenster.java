package com.caltetor.heroicmap;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.slf4j.Logger;

/** Der Bildschirm, mit dem eine heruntergeladene Karte oder ihr ganzer Weltordner an einen
 * anderen Ort umzieht -- an einen anderen Server oder einen Einzelspieler-Spielstand.
 *
 * <p>Der Umzug selbst läuft erst über {@link Selbst#nachArbeit}; solange halten wir die
 * betroffenen Ordner über {@link Downloads#halte}. */
final class OrtFenster extends Screen {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final int TEXT = 0xFFFFFFFF, GRAU = 0xFFB0B0B0;
    private static final int GRUEN = 0xFF55FF55, ROT = 0xFFFF5555;
    private static final int FELD = 220, NAMEN = 90, HINWEISE = 86, OBEN = 94, ZEILE = 22;

    /** Die Kartenliste, zu der das Fenster zurückkehrt. */
    private final Kartenliste zurueck;
    /** Die Karte, die umzieht. */
    private final Laden.AufPlatte karte;
    /** Die Wurzel aller Downloads. */
    private final Path wurzel = Downloads.wurzel();
    /** Der Weltordner, in dem die Karte jetzt liegt. */
    private final Path welt;
    /** Der bisherige Ort. */
    private final Ort.Teile jetzt;
    /** Die Kartenordner im jetzigen Weltordner. */
    private final List<Path> baeume;
    /** Ob einer dieser Kartenordner unser eigener ist. */
    private final boolean eigene;
    /** Die Namen der Spielstände, nach ihrem Speicherordnernamen ({@link Ort#speicherordner}). */
    private final Map<String, String> spielstaende = new HashMap<>();

    /** Den ganzen Weltordner ziehen oder nur diese Karte? */
    private boolean ganz = true;
    /** An einen eigenen Spielstand oder an einen Spielserver? */
    private boolean einzel;
    /** Die Eingabefelder; jede Zielart benutzt nur ihre eigenen. */
    private String adresse, server, hash, speicherstand;

    /** Der eingegebene Ort; {@code null}, wenn die Eingabe nicht gilt. */
    private Ort.Teile neu;
    /** Der Übersetzungsschlüssel des Grundes, der den Umzug verhindert; {@code null}, wenn der Ort annehmbar ist. */
    private String grund;
    /** Was beim Umzug mitzieht oder zurückbleibt. */
    private Component mit;
    /** Ob unter dem eingetragenen Namen ein Spielstand gefunden wurde. */
    private Component fund;
    /** Der Ordner, in den es ginge. */
    private Path ziel;
    /** Der Weltordner der Karte, die Minecraft gerade zeigt ({@link #gezeigt()}), oder {@code null}. */
    private Path gezeigt;
    private Button umziehen, abbrechen;
    private boolean laeuft;

    OrtFenster(Kartenliste zurueck, Laden.AufPlatte karte, Ort.Teile jetzt) {
        super(Component.translatable("heroicmap.ort.titel"));
        this.zurueck = zurueck;
        this.karte = karte;
        this.welt = karte.ordner().getParent();
        this.jetzt = jetzt;
        this.einzel = jetzt.einzelspieler();
        this.adresse = einzel ? "" : jetzt.adresse();
        this.server = jetzt.server();
        this.hash = jetzt.hash();
        this.speicherstand = jetzt.speicherstand();
        try (Stream<Path> alle = Files.list(Minecraft.getInstance().getLevelSource().getBaseDir())) {
            alle.filter(Files::isDirectory).forEach(p -> spielstaende.put(
                Ort.speicherordner(p.getFileName().toString()), p.getFileName().toString()));
        } catch (IOException ignorieren) {}
        List<Path> b = List.of();
        try (Stream<Path> alle = Files.list(welt)) {
            b = alle.filter(p -> Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)).toList();
        } catch (IOException e) {
            LOGGER.warn("Heroic Map: {} nicht gelesen", welt, e);
        }
        this.baeume = b;
        this.eigene = baeume.stream().anyMatch(p -> Selbst.gehoert(p, jetzt.wer()));
    }

    @Override
    protected void init() {
        int mitte = width / 2;
        wahl("heroicmap.ort.ganz", ganz, mitte - 4 - 150, 48, () -> ganz = true);
        wahl("heroicmap.ort.karte", !ganz, mitte + 4, 48, () -> ganz = false);
        wahl("heroicmap.ort.ziel.server", !einzel, mitte - 4 - 150, 70, () -> einzel = false);
        wahl("heroicmap.ort.ziel.einzelspieler", einzel, mitte + 4, 70, () -> einzel = true);

        if (einzel) {
            feld(0, "heroicmap.ort.speicherstand", speicherstand, 255, s -> speicherstand = s);
            feld(1, "heroicmap.ort.hash", hash, 16, h -> hash = h);
        } else { // Adresse, Server und Hash
            feld(0, "heroicmap.ort.adresse", adresse, 253, a -> adresse = a);
            feld(1, "heroicmap.ort.server", server, 64, n -> server = n);
            feld(2, "heroicmap.ort.hash", hash, 16, h -> hash = h);
        }

        umziehen = addRenderableWidget(Button.builder(Component.translatable("heroicmap.ort.umziehen"), b -> umziehe())
            .bounds(mitte - 4 - 100, height - 28, 100, 20).build());
        this.gezeigt = gezeigt();
        abbrechen = addRenderableWidget(
            Button.builder(Component.translatable("gui.cancel"), b -> onClose())
                .bounds(mitte + 4, height - 28, 100, 20).build());
        pruefe();
    }

    /** Ein Wahlknopf; der gewählte ist grün und gesperrt. */
    private void wahl(String schluessel, boolean steht, int x, int y, Runnable waehle) {
        var b = Button.builder(Component.translatable(schluessel).withStyle(
                steht ? ChatFormatting.GREEN : ChatFormatting.WHITE), k -> {
            waehle.run();
            rebuildWidgets();
        }).bounds(x, y, 150, 20).build();
        b.active = !steht;
        addRenderableWidget(b);
    }

    private void feld(int i, String schluessel, String wert, int laenge, Consumer<String> speichern) {
        var feld = addRenderableWidget(
            new EditBox(font, links() + NAMEN, OBEN + i * ZEILE, feld(), 20, Component.translatable(schluessel)));
        feld.setMaxLength(laenge);
        feld.setValue(wert);
        feld.setResponder(t -> {
            speichern.accept(t);
            pruefe();
        });
    }

    @Override
    public void tick() {
        if (!laeuft) {
            pruefe();
        }
    }

    private int links() {
        return Math.max(8, width / 2 - 200);
    }

    private int feld() {
        return Math.min(FELD, width - links() - NAMEN - HINWEISE);
    }

    /** Der Ordnername der Karte im Ziel; eigene Karten bekommen den Namen für den neuen Besitzer. */
    private String baumName(Ort.Teile t) {
        Path baum = karte.ordner();
        return Selbst.selbst(baum) && karte.satz() != null
            ? Selbst.baum(karte.satz().dimension(), t.wer()) : baum.getFileName().toString();
    }

    /** Übersetzt die Eingabe, prüft das Ziel und setzt Grund und Hinweise neu. */
    private void pruefe() {
        var fehler = new String[1];
        neu = einzel ? Ort.einzelspieler(speicherstand, hash, fehler)
            : Ort.eingabe(adresse, server, hash, fehler);
        ziel = null;
        grund = null;
        mit = null;
        fund = null;
        if (neu == null) {
            grund = fehler[0];
        } else {
            if (einzel) {
                String name = spielstaende.get(neu.adresse());
                fund = name == null ? Component.translatable("heroicmap.ort.nicht_gefunden")
                    : Component.translatable("heroicmap.ort.gefunden", name).withStyle(ChatFormatting.GREEN);
            }
            Path neuWelt = Ort.ordner(wurzel, neu);
            ziel = ganz ? neuWelt : neuWelt.resolve(baumName(neu));
            grund = Ort.grund(welt, ganz ? welt : karte.ordner(), neuWelt, ziel,
                Downloads.weltOrdner(), Selbst.INSTANZ::zeichnetIn, gezeigt,
                halten().stream().anyMatch(Downloads.INSTANZ::belegt));
            boolean eigen = ganz ? eigene : Selbst.selbst(karte.ordner());
            Component wem = eigen && !neu.wer().equals(jetzt.wer())
                ? Component.literal(" ").append(neu.einzelspieler()
                    ? Component.translatable("heroicmap.ort.eigene.einzelspieler")
                    : "-".equals(neu.wer())
                        ? Component.translatable("heroicmap.ort.eigene.ohne")
                        : Component.translatable("heroicmap.ort.eigene", neu.wer()))
                : Component.empty();
            mit = Component.translatable(ganz ? "heroicmap.ort.mit" : "heroicmap.ort.bleiben",
                baeume.size()).append(wem);
        }
        if (umziehen != null) {
            umziehen.active = grund == null && !laeuft;
        }
    }

    String grund() {
        return grund;
    }

    /** Der Weltordner der Karte, die Minecraft in der aktuellen Welt und Dimension zeigt, oder {@code null}. */
    private Path gezeigt() {
        Path hier = Downloads.weltOrdner();
        Satz s = hier != null && minecraft.level != null
            ? Satz.fuer(hier, minecraft.level.dimension().identifier().toString(), Downloads.INSTANZ.wer())
            : null;
        return s == null ? null : s.ordner().getParent();
    }

    /** Die Ordner, die während des Umzugs gehalten werden. */
    private List<Path> halten() {
        return ganz ? baeume : List.of(karte.ordner(), ziel);
    }

    /** Prüft noch einmal, hält die betroffenen Ordner und zieht über {@link Selbst#nachArbeit} um. */
    private void umziehe() {
        gezeigt = gezeigt();
        pruefe();
        if (grund != null || laeuft) {
            return;
        }
        List<Path> gehalten = new ArrayList<>();
        for (Path p : halten()) {
            if (!Downloads.INSTANZ.halte(p)) {
                gehalten.forEach(Downloads.INSTANZ::gibFrei);
                grund = "heroicmap.ort.belegt";
                umziehen.active = false;
                return;
            }
            gehalten.add(p);
        }
        laeuft = true;
        umziehen.active = false;
        abbrechen.active = false;
        boolean ganzerOrdner = ganz;
        Path baum = karte.ordner(), neuWelt = Ort.ordner(wurzel, neu);
        String werAlt = jetzt.wer(), werNeu = neu.wer();
        Ort.Teile teile = neu;
        Selbst.INSTANZ.nachArbeit(() -> {
            boolean ok = true;
            try {
                if (ganzerOrdner) {
                    Ort.zieheOrdner(wurzel, welt, neuWelt, werAlt, werNeu);
                    Ort.ausweisNachUmzug(neuWelt, teile);
                } else
                    Ort.zieheBaum(baum, neuWelt, werNeu);
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Heroic Map: {} nicht umgezogen", ganzerOrdner ? welt : baum, e);
                ok = false;
            }
            boolean fertig = ok;
            Minecraft.getInstance().execute(() -> {
                gehalten.forEach(Downloads.INSTANZ::gibFrei);
                Selbst.INSTANZ.neuGewaehlt(Minecraft.getInstance());
                zurueck.umgezogen(fertig);
                if (minecraft.gui.screen() == this) {
                    minecraft.gui.setScreen(zurueck);
                }
            });
        });
    }

    /** Ein Ordner zum Anzeigen, relativ zur Wurzel der Downloads. */
    private String zeige(Path p) {
        return String.join(" / ", wurzel.relativize(p).toString().replace('\\', '/').split("/"));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mausX, int mausY, float delta) {
        g.fill(0, 0, width, height, 0xFF101010);
        int mitte = width / 2;

        g.centeredText(font, title, mitte, 12, TEXT);

        // Worum es geht.
        Satz s = karte.satz();
        String was = s == null ? Component.translatable("heroicmap.liste.unvollstaendig").getString()
            : s.name() + " · " + s.dimension() + " · " + s.massstab() + " px";
        g.centeredText(font, font.plainSubstrByWidth(was + " · " + Downloads.groesse(karte.bytes()), width - 16),
            mitte, 24, GRAU);

        // Der Ort, von dem es wegzieht.
        g.centeredText(font, font.plainSubstrByWidth(Component.translatable("heroicmap.ort.jetzt",
            zeige(ganz ? welt : karte.ordner())).getString(), width - 16), mitte, 36, GRAU);

        String[] namen = einzel
            ? new String[] {"heroicmap.ort.speicherstand", "heroicmap.ort.hash"}
            : new String[] {"heroicmap.ort.adresse", "heroicmap.ort.server", "heroicmap.ort.hash"};
        String[] hinweise = einzel
            ? new String[] {"heroicmap.ort.speicherstand.hinweis", "heroicmap.ort.hash.hinweis"}
            : new String[] {null, "heroicmap.ort.server.hinweis", "heroicmap.ort.hash.hinweis"};
        for (int i = 0; i < namen.length; i++) {
            int y = OBEN + i * ZEILE + 6;
            g.text(font, Component.translatable(namen[i]), links(), y, TEXT);
            if (hinweise[i] != null) {
                g.text(font, Component.translatable(hinweise[i]), links() + NAMEN + feld() + 6, y, GRAU);
            }
        }

        // Unter den Feldern: der Fund, dann der Grund oder das Ziel mit dem, was mitkommt.
        int y = OBEN + namen.length * ZEILE + 4;
        if (fund != null) {
            y = zeilen(g, fund, y, GRAU);
        }
        if (grund != null) {
            zeilen(g, Component.translatable(grund), y,
                neu != null && Ort.ordner(wurzel, neu).equals(welt) ? GRAU : ROT);
        } else if (ziel != null) {
            y = zeilen(g, Component.translatable("heroicmap.ort.neu", zeige(ziel)), y, GRUEN);
            zeilen(g, mit, y, GRAU);
        }

        super.extractRenderState(g, mausX, mausY, delta);
    }

    private int zeilen(GuiGraphicsExtractor g, Component text, int y, int farbe) {
        for (FormattedCharSequence zeile : font.split(text, width - 16)) {
            g.centeredText(font, zeile, width / 2, y, farbe);
            y += font.lineHeight + 2;
        }
        return y;
    }

    /** Solange der Umzug läuft, schließt Escape das Fenster nicht. */
    @Override
    public boolean shouldCloseOnEsc() {
        return !laeuft;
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
