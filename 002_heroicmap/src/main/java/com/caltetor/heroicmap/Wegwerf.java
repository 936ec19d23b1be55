package com.caltetor.heroicmap;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

/** Wegwerfkarten: selbst gezeichnete Karten von Welten, die höchstens einen Tag besucht wurden oder
 *  wiederholt zurückfielen. Sie werden nach einer Frist ohne Besuch oder über einer Größengrenze
 *  gelöscht, die ältesten zuerst. Einzelspieler-Welten bleiben unberührt. */
final class Wegwerf {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Wegwerfkarten, die so lange nicht besucht wurden, werden gelöscht. */
    static final Duration FRIST = Duration.ofDays(7);

    /** Bytes, die alle übrigen Wegwerfkarten zusammen belegen dürfen; darüber gehen die ältesten. */
    static final long GRENZE = 500_000_000L;

    /** Ab so vielen Rückfällen gilt eine Welt als Wegwerfwelt. */
    static final int RUNDE = 2;

    private static final String WELT = "welt-";

    /** Eine gefundene Wegwerfkarte, siehe {@link #sammle}. */
    record Karte(Path baum, Instant zuletzt, long bytes) {}

    private Wegwerf() {
    }

    /** Gilt diese Welt als Wegwerfwelt? Ohne Ausweis nie. */
    static boolean wegwerf(Ausweis.Welt w) {
        return w != null && (w.tage() <= 1 || w.rueckfaelle() >= RUNDE);
    }

    /** Alle Wegwerfkarten unter der Wurzel, ohne Einzelspieler-Welten. */
    static List<Karte> sammle(Path wurzel) throws IOException {
        List<Karte> aus = new ArrayList<>();
        List<Path> welten;
        try (Stream<Path> alle = Files.walk(wurzel, 3)) {
            welten = alle.filter(p -> p.getFileName().toString().startsWith(WELT)
                    && Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)
                    && !einzelspieler(wurzel, p)).toList();
        }
        for (Path welt : welten) {
            List<Path> baeume;
            try (Stream<Path> alle = Files.list(welt)) {
                baeume = alle.filter(b -> b.getFileName().toString().startsWith(Selbst.VORSILBE)
                        && Files.exists(b.resolve(Selbst.OHNE_KLICK))).toList();
            }
            // der Ausweis wird nur gelesen, wenn es Kandidaten gibt
            Ausweis a = baeume.isEmpty() ? null : Ausweis.lies(welt);
            for (Path baum : baeume) {
                Satz satz = Satz.lies(baum);
                Ausweis.Welt w = a != null && satz != null ? a.welten().get(satz.dimension()) : null;
                if (wegwerf(w)) aus.add(new Karte(baum, w.zuletzt(), bytes(baum)));
            }
        }
        return aus;
    }

    /** Die Summe der Dateigrößen eines Baums. */
    private static long bytes(Path baum) throws IOException {
        try (Stream<Path> alle = Files.walk(baum)) {
            return alle.filter(datei -> Files.isRegularFile(datei)).mapToLong(p -> p.toFile().length()).sum();
        }
    }

    /** Liegt die Welt unter einem Einzelspieler-Ordner? */
    private static boolean einzelspieler(Path wurzel, Path welt) {
        Path rel = wurzel.relativize(welt);
        return rel.getNameCount() > 0 && rel.getName(0).toString().startsWith(Ort.EINZELSPIELER);
    }

    /** Was gelöscht wird: zuerst alles über der Frist, dann die ältesten der übrigen, bis die
     *  Grenze eingehalten ist. */
    static List<Path> weg(List<Karte> karten, Instant jetzt) {
        List<Path> weg = new ArrayList<>();
        List<Karte> bleiben = new ArrayList<>();
        for (Karte k : karten) {
            if (k.zuletzt().isBefore(jetzt.minus(FRIST))) weg.add(k.baum());
            else bleiben.add(k);
        }
        bleiben.sort(Comparator.comparing(Karte::zuletzt));
        long summe = bleiben.stream().mapToLong(Karte::bytes).sum();
        for (Karte k : bleiben) {
            if (summe <= GRENZE) break;
            weg.add(k.baum());
            summe -= k.bytes();
        }
        return weg;
    }

    /** Sucht die zu löschenden Wegwerfkarten und löscht sie vom Spiel-Thread aus. */
    static void raeume() {
        Path wurzel = Downloads.wurzel();
        List<Path> weg;
        try {
            weg = Files.isDirectory(wurzel) ? weg(sammle(wurzel), Instant.now()) : List.of();
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Heroic Map: Wegwerfkarten nicht gezählt", e);
            return;
        }
        if (weg.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            int n = 0;
            for (Path baum : weg) {
                // in eine Welt, in die gerade gezeichnet wird, wird nicht gelöscht
                if (Selbst.INSTANZ.zeichnetIn(baum.getParent())) continue;
                n++;
                Selbst.INSTANZ.loesche(baum, ok -> {
                    if (!ok) LOGGER.warn("Heroic Map: Wegwerfkarte {} nicht ganz gelöscht", baum);
                });
            }
            LOGGER.info("Heroic Map: Wegwerfkarten gelöscht: {}", n);
        });
    }
}
