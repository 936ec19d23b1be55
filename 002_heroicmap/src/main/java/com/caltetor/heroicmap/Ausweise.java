package com.caltetor.heroicmap;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

/**
 * Führt den Ausweis des gespielten Weltordners: liest ihn beim Betreten,
 * schreibt ihn mit der Spielzeit fort und erkennt zurückgesetzte Welten an
 * einer neuen UID oder an einer gefallenen Spielzeit.
 */
final class Ausweise {

    static final Ausweise INSTANZ = new Ausweise();
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Laufender Ordner und Schlüssel der gespielten Welt. */
    private Path ordner;
    private String schluessel;
    /** Was bisher gelernt wurde; null außerhalb einer gespielten Welt. */
    private Ausweis ausweis;
    /** Spielzeit beim letzten Tick; -1, solange sie unbekannt ist. */
    private long alter = -1;
    /** Schon einmal geschrieben? Beim Verlassen wird noch einmal geschrieben. */
    private boolean geschrieben;
    /** Stand beim Betreten, für die Frage nach einem neuen Seed. */
    private Ausweis vorher;
    /** Wurde dieser Besuch schon gegen eine UID geprüft? */
    private boolean geprueft;
    /** Wurde die Spielzeit dieses Besuchs schon geprüft? */
    private boolean zeitGeprueft;
    /** Wurde in diesem Besuch schon über die UID zurückgesetzt? */
    private boolean zurueckgesetzt;
    /** Ticks seit dem Betreten oder einem aufgehaltenen Reset, bis die Spielzeit geprüft wird. */
    private int ticks;

    private Ausweise() {
    }

    /**
     * Liest den Ausweis beim Betreten, räumt Karten veralteter Ordner dieser
     * Welt und prüft gegen eine schon bekannte UID.
     */
    void betreten(Minecraft mc) {
        verlassen();
        Path o = Downloads.weltOrdner();
        if (o == null || mc.level == null) {
            return;
        }
        ordner = o;
        schluessel = mc.level.dimension().identifier().toString();
        Ausweis a = Ausweis.lies(o);
        vorher = a;
        // Ohne Ausweis dient der Ordnername ohne "welt-" als Name
        ausweis = (a != null ? a : Ausweis.neu(o.getFileName().toString()
                        .replaceFirst("^welt-", "")))
                .mit(netz(), server()).besucht(schluessel, Instant.now(), ZoneId.systemDefault());
        alter = -1;
        geschrieben = false;
        geprueft = false;
        zeitGeprueft = false;
        zurueckgesetzt = false;
        ticks = 0;
        // Karten aus veralteten Ordnern dieses Schlüssels löschen
        int geloescht = 0;
        for (Path f : Reset.veraltet(o, ausweis, schluessel)) {
            geloescht += Math.max(0, loesche(mc, f, schluessel, false));
        }
        if (geloescht > 0) {
            melde(mc, "heroicmap.reset.sicher",
                    "Heroic Map: neuer Seed für {}, alte Karten gelöscht: {}",
                    List.of(schluessel, geloescht));
        }
        // Eine schon bekannte UID sofort prüfen
        pruefeUid(mc);
        Selbst.INSTANZ.weiter(mc);
    }

    /** Nimmt ein angekommenes UID-Ergebnis auf, falls der Ausweis schon da ist. */
    void uidsGekommen(Minecraft mc) {
        if (ausweis != null) {
            pruefeUid(mc);
        }
    }

    /**
     * Prüft den Ausweis gegen die UID der Welt, sobald sie bekannt ist. Bei
     * einem sicheren Reset werden die alten Karten gelöscht und eine neue
     * Generation beginnt.
     */
    private void pruefeUid(Minecraft mc) {
        String uid = Downloads.uids().get(schluessel);
        if (uid == null || geprueft) return;
        geprueft = true;
        if (Reset.pruefe(vorher, schluessel, ausweis.netz(), uid, -1) != Reset.Art.SICHER) {
            ausweis = ausweis.uid(schluessel, uid);
            return;
        }
        int geloescht = loesche(mc, ordner, schluessel, true);
        if (geloescht >= 0) {
            ausweis = ausweis.neueGeneration(schluessel, alter, uid);
            zurueckgesetzt = true;
            loeseZeiger(mc);
        } else {
            // Ein Download hält einen Baum: pruefeZeit versucht es nach einer Weile wieder.
            zeitGeprueft = false;
            ticks = 0;
        }
        if (geloescht > 0) {
            melde(mc, "heroicmap.reset.sicher",
                    "Heroic Map: {} in {} mit neuer UID, alte Karten gelöscht: {}",
                    List.of(schluessel, ordner, geloescht));
        }
    }

    /**
     * Löscht die Kartenbäume des Schlüssels in der Welt, wenn sich alle halten
     * lassen; gibt ihre Zahl zurück oder -1, wenn ein Download läuft.
     */
    private int loesche(Minecraft mc, Path welt, String schluessel, boolean hier) {
        List<Path> baeume = Reset.baeume(welt, schluessel);
        if (!halte(baeume)) return -1;
        Path eigene = welt.resolve(Selbst.baum(schluessel, Downloads.INSTANZ.wer()));
        Satz satz = hier ? Satz.lies(eigene) : null;
        boolean ohneKlick = satz != null
                && Files.exists(eigene.resolve(Selbst.OHNE_KLICK));
        for (Path b : baeume) {
            Kartenliste.loescheBaum(b, ok -> {
                Downloads.INSTANZ.gibFrei(b);
                if (!ok) {
                    LOGGER.warn("Heroic Map: {} nach dem Reset nicht ganz gelöscht", b);
                }
                if (satz != null && b.equals(eigene)) {
                    Selbst.INSTANZ.waehle(mc, satz.massstab(), ohneKlick);
                }
            });
        }
        return baeume.size();
    }

    /**
     * Prüft nach dem Betreten, ob die Spielzeit gegen den Ausweis gefallen
     * ist, und wieder, solange ein Download den Reset aufhält. Bei einem
     * unsicheren Reset werden die alten Bäume unter einem neuen Namen ruhend
     * abgelegt statt gelöscht.
     */
    private void pruefeZeit(Minecraft mc) {
        zeitGeprueft = true;
        String uid = geprueft ? Downloads.uids().get(schluessel) : null;
        geprueft = true;
        Reset.Art art = zurueckgesetzt
                ? Reset.Art.GLEICH
                : Reset.pruefe(vorher, schluessel, ausweis.netz(), uid, alter);
        if (art == Reset.Art.SICHER) {
            // Der Reset über die UID wartete auf einen Download.
            geprueft = false;
            pruefeUid(mc);
            return;
        }
        if (art == Reset.Art.RUNDE) {
            ausweis = ausweis.neueGeneration(schluessel, alter,
                    ausweis.welten().get(schluessel).uid());
            LOGGER.info("Heroic Map: {} in {} beginnt eine neue Runde, Spielzeit {}",
                    schluessel, ordner, alter);
            return;
        }
        if (art != Reset.Art.UNSICHER) return;
        loeseZeiger(mc);
        List<Path> baeume = Reset.baeume(ordner, schluessel);
        if (baeume.isEmpty()) {
            // Nichts abzulegen: nur die neue Generation merken
            ausweis = ausweis.neueGeneration(schluessel, alter, null);
            return;
        }
        if (!halte(baeume)) {
            // Nach einer Weile noch einmal, wenn der Download durch ist.
            zeitGeprueft = false;
            ticks = 0;
            return;
        }
        Path welt = ordner;
        Path eigene = welt.resolve(Selbst.baum(schluessel, Downloads.INSTANZ.wer()));
        Satz satz = Satz.lies(eigene);
        boolean ohneKlick = satz != null && Files.exists(eigene.resolve(Selbst.OHNE_KLICK));
        long von = vorher.welten().get(schluessel).alterZuletzt();
        long bis = alter;
        Set<String> belegt =
                new HashSet<>();
        Downloads.INSTANZ.baeume().forEach(b -> belegt.add(b.id()));
        ausweis = ausweis.neueGeneration(schluessel, alter, null);
        // Geladene Kacheln verwerfen, bevor die Bäume umbenannt werden
        Minimap.INSTANZ.leeren();
        Selbst.INSTANZ.leeren();
        Selbst.INSTANZ.nachArbeit(() -> {
            List<String> geruht = new ArrayList<>();
            try (Stream<Path> namen = Files.list(welt)) {
                namen.forEach(p -> belegt.add(p.getFileName().toString()));
                for (Path b : baeume) {
                    String name = Reset.ruhename(b.getFileName().toString(), LocalDate.now(), belegt);
                    belegt.add(name);
                    Path neu = b.resolveSibling(name);
                    Files.move(b, neu, StandardCopyOption.ATOMIC_MOVE);
                    Files.writeString(neu.resolve(Reset.RUHT),
                            "Heroic Map: ruht seit " + LocalDate.now()
                                    + ", Spielzeit fiel von " + von + " auf " + bis + "\n",
                            StandardCharsets.UTF_8);
                    geruht.add(name);
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Heroic Map: Bäume in {} nach dem Reset nicht ganz ruhend", welt, e);
            }
            mc.execute(() -> {
                baeume.forEach(Downloads.INSTANZ::gibFrei);
                if (satz != null) {
                    Selbst.INSTANZ.waehle(mc, satz.massstab(), ohneKlick);
                }
                Selbst.INSTANZ.neuGewaehlt(mc);
                HeroicMap.weltOrdnerGewechselt();
                melde(mc, "heroicmap.reset.unsicher",
                        "Heroic Map: {} wohl zurückgesetzt, ruhen: {}", List.of(welt, geruht));
            });
        });
    }

    /** Löst nach einem Reset den Zeiger, der auf den Ordner lenkt, sonst den des Ordners. */
    private void loeseZeiger(Minecraft mc) {
        Path zeigend = Downloads.zeigerOrdner() != null ? Downloads.zeigerOrdner() : ordner;
        try {
            if (Zeiger.loeseNachReset(zeigend)) {
                LOGGER.info("Heroic Map: Zeiger in {} nach dem Reset gelöst", zeigend);
                Selbst.INSTANZ.neuGewaehlt(mc);
            }
        } catch (IOException e) {
            LOGGER.warn("Heroic Map: Zeiger in {} nach dem Reset nicht gelöst", zeigend, e);
        }
    }

    private static boolean halte(List<Path> baeume) {
        List<Path> gehalten = new ArrayList<>();
        for (Path b : baeume) {
            if (!Downloads.INSTANZ.halte(b)) {
                gehalten.forEach(Downloads.INSTANZ::gibFrei);
                LOGGER.info("Heroic Map: Reset in {} wartet, ein Download läuft", b);
                return false;
            }
            gehalten.add(b);
        }
        return true;
    }

    private static void melde(Minecraft mc, String schluessel, String log, List<?> was) {
        LOGGER.info(log, was.toArray());
        if (mc.player != null) {
            mc.player.sendSystemMessage(Component.translatable(schluessel));
        }
    }

    /** Ändert den jetzigen Ausweis, für Tests. */
    void fuerTest(UnaryOperator<Ausweis> aenderung) {
        ausweis = aenderung.apply(ausweis);
    }

    /**
     * Folgt einem neuen Weltordner derselben Welt und frischt Netz und Server
     * im Ausweis auf.
     */
    void ordnerGewechselt() {
        Path o = Downloads.weltOrdner();
        if (ausweis == null || o == null) return;
        ordner = o;
        ausweis = ausweis.mit(netz(), server());
        Selbst.INSTANZ.weiter(Minecraft.getInstance());
    }

    /** Merkt sich jeden Tick die Spielzeit, prüft sie nach einer Weile und schreibt den Ausweis. */
    void tick(Minecraft mc) {
        if (ausweis == null || mc.level == null || mc.level.getGameTime() <= 0) {
            return;
        }
        alter = mc.level.getGameTime();
        if (!zeitGeprueft && ++ticks >= PRUEFABSTAND) {
            pruefeZeit(mc);
        }
        if (!geschrieben && schreibe()) {
            LOGGER.info("Heroic Map: Ausweis {}, {}, Spielzeit {}", ordner.getFileName(),
                    schluessel, alter);
        }
    }

    void verlassen() {
        schreibe();
        ausweis = null;
        ordner = null;
    }

    /** Schreibt den Ausweis mit der letzten Spielzeit; true, wenn es gelang. */
    private boolean schreibe() {
        if (ausweis == null || ordner == null || !Files.isDirectory(ordner)) {
            return false;
        }
        if (alter > 0) {
            ausweis = ausweis.alter(schluessel, alter);
        }
        try {
            ausweis.schreibe(ordner);
            geschrieben = true;
            return true;
        } catch (IOException e) {
            LOGGER.warn("Heroic Map: Ausweis in {} nicht geschrieben", ordner, e);
            return false;
        }
    }

    /** Der Stand, der gerade gilt; null außerhalb einer gespielten Welt. */
    Ausweis jetzt() {
        return ausweis;
    }

    /** Kanonischer Netzschlüssel; leer ohne Server. */
    static String netz() {
        ServerData s = Downloads.server();
        return s == null ? "" : Servername.schluessel(s.ip);
    }

    /** Name des Servers; leer statt "-". */
    private static String server() {
        String wer = Downloads.INSTANZ.wer();
        return "-".equals(wer) ? "" : wer;
    }

    /** Wie viele Ticks nach dem Betreten die Spielzeit geprüft wird. */
    private static final int PRUEFABSTAND = 10 * 20;
}
