package com.caltetor.heroicmap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Erkennt, ob eine Welt seit dem letzten {@link Ausweis} zurückgesetzt wurde,
 * und findet die davon betroffenen Verzeichnisse.
 */
final class Reset {

  enum Art {
    /** Keine Änderung erkannt. */
    GLEICH,
    /** Die Welt-UID hat sich geändert. */
    SICHER,
    /** Das Weltalter ist zurückgefallen, ohne Bestätigung durch eine UID. */
    UNSICHER,
    /** Das Weltalter ist zurückgefallen. */
    RUNDE;
  }

  /** Eine Stunde in Ticks. */
  static final long STUNDE = 72_000;

  /** Markierungsdatei eines ruhenden Baums. */
  static final String RUHT = "ruht.txt";
  /** Ein Rückfall liegt nur vor, wenn das Alter unter diesen Teil des letzten fällt. */
  static final int TEIL = 4;

  private static final Pattern UID = Pattern
      .compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
  private static final DateTimeFormatter TAG = DateTimeFormatter.BASIC_ISO_DATE;
  /** Höchstlänge eines Ruhenamens. */
  private static final int MAX_NAME = 64;

  private Reset() {
  }

  /** Ob die Zeichenkette eine UUID in Kleinschreibung ist. */
  static boolean uid(String uid) {
    return uid != null && UID.matcher(uid).matches();
  }

  static Art pruefe(Ausweis.Welt alt, String uid, long alter) {
    if (alt == null) {
      return Art.GLEICH;
    }

    if (uid != null && alt.uid() != null && !alt.uid().equals(uid)) {
      return Art.SICHER;
    }

    if (!rueckfall(alt, alter)) {
      return Art.GLEICH;
    }

    return uid == null && (alt.rueckfaelle() < 1 || Math
        .abs(alter - alt.alterErstes()) > STUNDE) ? Art.UNSICHER : Art.RUNDE;
  }

  /** Ein Rückfall: Das Alter liegt deutlich unter dem zuletzt gesehenen. */
  static boolean rueckfall(Ausweis.Welt alt, long alter) {
    long zuletzt = alt.alterZuletzt();
    return alter >= 0 && zuletzt > 0 && alter < zuletzt / TEIL && zuletzt - alter > STUNDE;
  }

  static Art pruefe(Ausweis vorher, String schluessel, String netz, String uid, long alter) {
    if (vorher == null || !vorher.netz().equals(netz)) {
      return Art.GLEICH;
    }

    return pruefe(vorher.welten().get(schluessel), uid, alter);
  }

  /**
   * Die Geschwisterverzeichnisse von {@code welt} desselben Netzes und Servers
   * mit anderem Hash, deren Eintrag für {@code schluessel} zuletzt vor dem
   * ersten Eintrag des aktuellen Ausweises gesehen wurde.
   */
  static List<Path> veraltet(Path welt, Ausweis jetzt, String schluessel) {
    Ausweis.Welt neu = jetzt.welten().get(schluessel);
    Path oben = welt.getParent();
    if (neu == null || jetzt.netz().isEmpty() || jetzt.server().isEmpty() || oben == null
        || !oben.getFileName().toString().equals(Ort.KARTE + jetzt.server())) {
      return List.of();
    }

    List<Path> aus = new ArrayList<>();
    try (Stream<Path> geschwister = Files.list(oben)) {
      for (Path g : geschwister.sorted(Comparator.comparing(p -> p.getFileName().toString()))
          .toList()) {
        Ausweis a = g.equals(welt) ? null : Ausweis.lies(g);
        Ausweis.Welt w = a == null ? null : a.welten().get(schluessel);
        if (w != null && a.netz().equals(jetzt.netz()) && a.server().equals(jetzt.server())
            && !a.hash().equals(jetzt.hash()) && w.zuletzt().isBefore(neu.erste())) {
          aus.add(g);
        }
      }
    } catch (IOException e) {
      return List.of();
    }

    return aus;
  }

  /**
   * Die nicht ruhenden Satzbäume der Welt für die gegebene Dimension, nach
   * Namen sortiert.
   */
  static List<Path> baeume(Path welt, String schluessel) {
    try (Stream<Path> alle = Files.list(welt)) {
      return alle
          .filter(b -> Files.isDirectory(b, LinkOption.NOFOLLOW_LINKS)
              && !Files.exists(b.resolve(RUHT)))
          .filter(b -> {
            Satz s = Satz.lies(b);
            return s != null && schluessel.equals(s.dimension());
          })
          .sorted(Comparator.comparing(p -> p.getFileName().toString()))
          .toList();
    } catch (IOException e) {
      return List.of();
    }
  }

  /** Ein freier Name für den ruhenden Baum: der gekürzte Baumname mit
      angehängtem Datum, bei Belegung mit fortlaufender Nummer. */
  static String ruhename(String baum, LocalDate tag, Set<String> belegt) {
    for (int n = 1;; n++) {
      String ende = "-bis-" + TAG.format(tag) + (n == 1 ? "" : "-" + n);
      String name = baum.substring(0, Math.min(baum.length(), MAX_NAME - ende.length())) + ende;
      if (!belegt.contains(name)) {
        return name;
      }
    }
  }
}
