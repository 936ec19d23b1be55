package com.caltetor.heroicmap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * heroicmap/<adresse>/<welt>/zeiger.txt nennt die Karte, auf die die Welt zeigt. Namen mit "@" davor zeigen auf Karten unter
 * anderen Adressen derselben Wurzel.
 */
final class Zeiger {
    private Zeiger() {
    }

    static final String DATEI = "zeiger.txt";
    // "@" steht für die "heroicmap"-Wurzel, dahinter kommt eine Adresse
    static final String DORT = "@";

    static String name(Path welt) {
        Path datei = welt.resolve(DATEI);
        try {
            if (!Files.isRegularFile(datei, LinkOption.NOFOLLOW_LINKS)) {
                return null;
            }
            String name = Files.readString(datei, StandardCharsets.UTF_8).strip();
            // ein ungültiger Zeiger zählt wie keiner
            return !"-".equals(name) && Kartenname.gueltig(name) == null && !fremd(welt, name) ? null : name;
        } catch (IOException e) {
            return null;
        }
    }

    /** Der Adressordner über der Welt, auch wenn sie in einem karte-Ordner liegt. */
    private static Path adresse(Path welt) {
        Path eltern = welt.getParent();
        String name = eltern.getFileName() == null ? "" : eltern.getFileName().toString();
        return name.startsWith(Ort.KARTE) && Kartenname.gueltig(name.substring(Ort.KARTE.length())) != null
                ? eltern.getParent() : eltern;
    }

    /** Der Ordner über den Adressen, oder null, wenn er nicht "heroicmap" heißt. */
    private static Path wurzel(Path welt) {
        Path w = adresse(welt).getParent();
        return w != null && w.getFileName() != null && "heroicmap".equals(w.getFileName().toString()) ? w : null;
    }

    // Host_25565 und Host sind derselbe Rechner
    private static String host(String adresse) {
        return adresse.endsWith(Downloads.STANDARD)
                ? adresse.substring(0, adresse.length() - Downloads.STANDARD.length()) : adresse;
    }

    /** Ob name auf eine Karte unter einer anderen Adresse zeigt: "@<Adresse>" oder "@<Adresse>/karte-<Name>". */
    static boolean fremd(Path welt, String name) {
        if (!name.startsWith(DORT) || wurzel(welt) == null) {
            return false;
        }
        String[] teile = name.substring(DORT.length()).split("/", -1);
        String adresse = teile[0];
        return teile.length <= 2 && Downloads.name(adresse).equals(adresse)
                && !adresse.startsWith(Ort.EINZELSPIELER)
                // die eigene Adresse zählt nicht, auch nicht mit oder ohne Standardport
                && !host(adresse).equals(host(adresse(welt).getFileName().toString()))
                && (teile.length == 1
                || teile[1].startsWith(Ort.KARTE) && Kartenname.gueltig(teile[1].substring(Ort.KARTE.length())) != null);
    }

    static Path ordner(Path welt, String name) {
        if (name.startsWith(DORT)) {
            return wurzel(welt).resolve(name.substring(DORT.length())).resolve(welt.getFileName().toString());
        }
        Path a = adresse(welt);
        return ("-".equals(name) ? a : a.resolve(Ort.KARTE + name)).resolve(welt.getFileName().toString());
    }

    /** Der Ordner der verlinkten Karte, oder null ohne Zeiger oder wenn das Ziel nicht taugt. */
    static Path ziel(Path welt) {
        String name = name(welt);
        if (name == null) {
            return null;
        }
        Path ziel = ordner(welt, name);
        return taugt(welt, ziel) ? ziel : null;
    }

    /** Wie ziel(welt), ein Zeiger mit "@" gilt aber nur, wenn die Ausweise nicht verschiedene Welten nennen. */
    static Path ziel(Path welt, String schluessel) {
        Path ziel = ziel(welt);
        return ziel != null && name(welt).startsWith(DORT)
                && !gleicheWelt(Ausweis.lies(welt), Ausweis.lies(ziel), schluessel) ? null : ziel;
    }

    /** Verschieden nur, wenn beide Ausweise eine UID der Welt nennen und sie abweichen. */
    static boolean gleicheWelt(Ausweis a, Ausweis b, String schluessel) {
        Ausweis.Welt e = a == null ? null : a.welten().get(schluessel);
        Ausweis.Welt d = b == null ? null : b.welten().get(schluessel);
        return e == null || d == null || e.uid() == null || d.uid() == null || e.uid().equals(d.uid());
    }

    /** Löst einen "@"-Zeiger nach einem Reset; true, wenn einer gelöst wurde. */
    static boolean loeseNachReset(Path welt) throws IOException {
        String name = name(welt);
        if (name == null || !name.startsWith(DORT)) {
            return false;
        }
        loese(welt);
        return true;
    }

    // ein Ordner, nicht die Welt selbst, und ohne Verknüpfungen unterhalb der Basis
    private static boolean taugt(Path welt, Path ziel) {
        try {
            if (ziel.equals(welt) || !Files.isDirectory(ziel, LinkOption.NOFOLLOW_LINKS)) {
                return false;
            }
            Path a = adresse(welt);
            Path basis = ziel.startsWith(a) ? a : a.getParent();
            return ziel.toRealPath().equals(basis.toRealPath().resolve(basis.relativize(ziel)));
        } catch (IOException e) {
            return false;
        }
    }

    /** "-" für den Adressordner selbst, dann die eigenen karte-Ordner, sofern sie taugen. */
    static List<String> kandidaten(Path welt) {
        Path a = adresse(welt);
        String hash = welt.getFileName().toString();
        List<String> namen = new ArrayList<>();
        if (taugt(welt, a.resolve(hash))) {
            namen.add("-");
        }
        try (Stream<Path> ordner = Files.list(a)) {
            for (Path k : ordner.sorted(Comparator.comparing(p -> p.getFileName().toString())).toList()) {
                String n = k.getFileName().toString();
                if (n.startsWith(Ort.KARTE) && Kartenname.gueltig(n.substring(Ort.KARTE.length())) != null
                        && taugt(welt, k.resolve(hash))) {
                    namen.add(n.substring(Ort.KARTE.length()));
                }
            }
        } catch (IOException ignoriert) {
        }
        return namen;
    }

    /** Karten unter anderen Adressen, die laut Ausweis zur eigenen Welt passen. */
    static List<String> fremde(Path welt, String schluessel) {
        Path w = wurzel(welt);
        List<String> namen = new ArrayList<>();
        if (w == null) {
            return namen;
        }
        Ausweis eigen = Ausweis.lies(welt);
        for (Path a : unterordner(w)) {
            String n = DORT + a.getFileName();
            // die Adresse selbst und ihre direkten Unterordner
            List<String> ziele = new ArrayList<>(List.of(n));
            for (Path k : unterordner(a)) {
                ziele.add(n + "/" + k.getFileName());
            }
            for (String z : ziele) {
                if (fremd(welt, z) && passt(welt, ordner(welt, z), eigen, schluessel)) {
                    namen.add(z);
                }
            }
        }
        return namen;
    }

    private static List<Path> unterordner(Path ordner) {
        try (Stream<Path> alle = Files.list(ordner)) {
            return alle.filter(p -> Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString())).toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /** Das Ziel taugt, hat nicht nur eigene Bäume und passt laut Ausweis zur eigenen Welt. */
    private static boolean passt(Path welt, Path ziel, Ausweis eigen, String schluessel) {
        if (!taugt(welt, ziel) || Reset.baeume(ziel, schluessel).stream().allMatch(Selbst::selbst)) {
            return false;
        }
        Ausweis dort = Ausweis.lies(ziel);
        // ein gleiches, nicht leeres netz schließt das Ziel aus
        return (eigen == null || dort == null || eigen.netz().isEmpty() || !eigen.netz().equals(dort.netz()))
                && gleicheWelt(eigen, dort, schluessel);
    }

    static void setze(Path welt, String name) throws IOException {
        Files.createDirectories(welt);
        Files.writeString(welt.resolve(DATEI), name + "\n", StandardCharsets.UTF_8);
    }

    static void loese(Path welt) throws IOException {
        Files.deleteIfExists(welt.resolve(DATEI));
    }
}
