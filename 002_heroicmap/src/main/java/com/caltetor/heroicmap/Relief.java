package com.caltetor.heroicmap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Die Reliefschicht der Karte: für jede Spalte ein Neigungscode (0…17),
 * abgeleitet aus den Höhen der Umgebung, und die Helligkeitsfaktoren, mit
 * denen die Kacheln je nach gewählter {@link Art} abgetönt werden.
 */
final class Relief {

  /** Vorlage der Reliefkacheln; dieselbe Zeichenkette steht in der
      Satzbeschreibung {@code reliefTiles}. */
  static final String SCHICHT = "relief/{z}/{x}/{y}.webp";
  /** Markiert eine Spalte ohne bekannte Höhe. */
  static final int FEHLT = Integer.MIN_VALUE;
  /** Wie weit (in Blöcken) das Umfeld um ein Gebiet reicht. */
  static final int REICHWEITE = 32;
  /** Seitenlänge des Höhennetzes: das Gebiet plus Umfeld. */
  static final int SEITE = 49;

  enum Art {
    /** Keine Abtönung. */
    OHNE("ohne"),
    /** Abtönung nach der Neigung. */
    SLOPE("slope"),
    /** Abtönung nach der Neigung, verschattete Spalten zusätzlich dunkler. */
    SHADOWS("shadows");

    final String name;

    Art(String name) {
      this.name = name;
    }

    /** Die Art zum gegebenen Namen, sonst {@code sonst}. */
    static Art von(String name, Art sonst) {
      for (Art a : values()) {
        if (a.name.equals(name)) {
          return a;
        }
      }
      return sonst;
    }
  }

  /**
   * Was die Satzbeschreibung über das Relief sagt: welche Art in die Kacheln
   * eingebacken ist, ob der Satz unsere Reliefschicht mitbringt und ob der
   * Satz aus unserem eigenen Ausgang stammt.
   */
  record Satzrelief(Art gebacken, boolean schicht, boolean selbst) {
    /** Ob die Kacheln umzurechnen sind: Es gibt eine Schicht und die gewählte
        Art weicht von der eingebackenen ab. */
    boolean noetig(Art gewaehlt) {
      return schicht && gewaehlt != gebacken;
    }
  }

  private Relief() {}

  /** Liest die Reliefangaben aus der {@code map.json} des Satzes; bei
      Lesefehlern gilt der Satz als ohne Relief. */
  static Satzrelief von(Path ordner) {
    // Eigener Ausgang: Schicht vorhanden, nichts eingebacken.
    if (Selbst.selbst(ordner.getParent())) {
      return new Satzrelief(Art.OHNE, true, true);
    }
    try {
      JsonObject karte = JsonParser
          .parseString(Files.readString(ordner.resolve("map.json"), StandardCharsets.UTF_8))
          .getAsJsonObject();
      Art gebacken =
          karte.has("relief") ? Art.von(karte.get("relief").getAsString(), null) : Art.OHNE;
      if (gebacken == null || gebacken == Art.OHNE) {
        return new Satzrelief(Art.OHNE, false, false);
      }
      return new Satzrelief(gebacken,
          karte.has("reliefTiles") && SCHICHT.equals(karte.get("reliefTiles").getAsString()),
          false);
    } catch (IOException | RuntimeException e) {
      return new Satzrelief(Art.OHNE, false, false);
    }
  }

  /** Helligkeitsfaktor eines Codes unter der gegebenen Art; unter
      {@link Art#OHNE} immer 1. */
  static float faktor(int code, Art art) {
    if (art == Art.OHNE) {
      return 1f;
    }

    // Ungültige Codes gelten als eben.
    int c = code > 17 ? 4 : code;
    float f = Math.clamp(1 + 0.12f * ((c % 9 - 4) / 2f), 0.76f, 1.24f);
    // Verschattete Spalten (Code ab 9) werden unter SHADOWS zusätzlich abgedunkelt.
    return art == Art.SHADOWS && c >= 9 ? f * 0.75f : f;
  }

  /**
   * Rechnet eine Kachel, in die {@code gebacken} eingerechnet ist, auf die
   * Art {@code gewaehlt} um. Die Codes stehen im Rotkanal von {@code schicht};
   * wo {@code rest} ein volldeckendes Pixel hat, wird dessen unabgetönter
   * Wert statt der Kachel verwendet.
   */
  static void rechne(int[] kachel, int[] schicht, int[] rest, Art gebacken, Art gewaehlt) {
    // Je Code eine Tafel: aus dem gebackenen Ton zurückgerechnet bzw. aus dem
    // unabgetönten Rest, jeweils mit dem gewählten Faktor.
    int[][] ausKachel = new int[18][256];
    int[][] ausRest = new int[18][256];
    for (int c = 0; c < 18; c++) {
      float fk = faktor(c, gebacken);
      float fg = faktor(c, gewaehlt);
      for (int v = 0; v < 256; v++) {
        ausKachel[c][v] = Math.min(255, Math.round(Math.round(v / fk) * fg));
        ausRest[c][v] = Math.min(255, Math.round(v * fg));
      }
    }

    for (int p = 0; p < kachel.length; p++) {
      int argb = kachel[p];
      if (argb >>> 24 == 0) {
        continue;
      }

      int code = schicht != null && schicht[p] >>> 24 != 0 ? (schicht[p] >> 16) & 0xFF : 4;
      code = code > 17 ? 4 : code;
      boolean mitRest = rest != null && rest[p] >>> 24 == 255;
      int[] tafel = mitRest ? ausRest[code] : ausKachel[code];
      int quelle = mitRest ? rest[p] : argb;
      kachel[p] = argb & 0xFF000000
          | tafel[(quelle >> 16) & 0xFF] << 16
          | tafel[(quelle >> 8) & 0xFF] << 8
          | tafel[quelle & 0xFF];
    }
  }

  /** Ob ein sichtbares Pixel der Kachel in einem Farbkanal den Höchstwert
      255 erreicht. */
  static boolean abgeschnitten(int[] kachel) {
    for (int argb : kachel) {
      if (argb >>> 24 != 0
          && (((argb >> 16) & 0xFF) == 255
          || ((argb >> 8) & 0xFF) == 255
          || (argb & 0xFF) == 255)) {
        return true;
      }
    }
    return false;
  }

  /** Höhe an einer Spalte, oder {@link #FEHLT}. */
  interface Hoehen {
    int an(int x, int z);
  }

  /** Neigungscode einer Spalte: Summe der Höhendifferenzen Ost−West und
      Süd−Nord, auf -4…+4 geklemmt und um 4 versetzt, plus 9 wenn verschattet.
      Fehlende Nachbarn zählen wie die eigene Höhe. */
  static int code(Hoehen h, int x, int z) {
    int h0 = h.an(x, z);
    if (h0 == FEHLT) {
      return 4;
    }
    int w = h.an(x - 1, z);
    int o = h.an(x + 1, z);
    int n = h.an(x, z - 1);
    int s = h.an(x, z + 1);
    int d = (o == FEHLT ? h0 : o)
        - (w == FEHLT ? h0 : w)
        + (s == FEHLT ? h0 : s)
        - (n == FEHLT ? h0 : n);
    return Math.clamp(d, -4, 4) + 4 + (imSchatten(h, x, z, h0) ? 9 : 0);
  }

  /** Ob eine Spalte auf der Diagonale nach Nordwesten, bis {@link #REICHWEITE}
      weit, die Spalte unter einem Winkel von 45 Grad überragt. */
  private static boolean imSchatten(Hoehen h, int x, int z, int h0) {
    for (int k = 1; k <= REICHWEITE; k++) {
      int hk = h.an(x - k, z - k);
      if (hk != FEHLT && hk - h0 > k * Math.sqrt(2)) {
        return true;
      }
    }
    return false;
  }

  /** Die 256 Codes eines Gebiets aus dem {@link #SEITE}×{@link #SEITE}-Höhennetz;
      außerhalb des Netzes gilt {@link #FEHLT}. */
  static byte[] codes(int[] hoehen) {
    Hoehen h = (x, z) -> x >= 0 && z >= 0 && x < SEITE && z < SEITE
        ? hoehen[z * SEITE + x]
        : FEHLT;
    byte[] codes = new byte[256];
    for (int i = 0; i < 256; i++) {
      codes[i] = (byte) code(h, REICHWEITE + (i & 15), REICHWEITE + (i >> 4));
    }

    return codes;
  }

  /** Die eigenen 16×16 aus dem 49×49-Netz herausgeschnitten. */
  static int[] eigene(int[] hoehen) {
    int[] eigene = new int[256];
    for (int z = 0; z < 16; z++) {
      System.arraycopy(hoehen, (REICHWEITE + z) * SEITE + REICHWEITE, eigene, z * 16, 16);
    }

    return eigene;
  }

  /**
   * Welche Nachbargebiete keine Höhen geliefert haben: Bit
   * {@code (dz+2)*4 + dx+2} ist gesetzt, wenn die erste Spalte des Gebiets
   * mit Versatz (dx, dz) {@link #FEHLT} ist.
   */
  static int fehlende(int[] hoehen) {
    int maske = 0;
    for (int dz = -2; dz <= 1; dz++) {
      for (int dx = -2; dx <= 1; dx++) {
        if (hoehen[((dz + 2) * 16) * SEITE + (dx + 2) * 16] == FEHLT) {
          maske |= 1 << (((dz + 2) * 4) + dx + 2);
        }
      }
    }
    return maske;
  }

  static boolean fehlte(int maske, int dx, int dz) {
    return ((maske >> (((dz + 2) * 4) + dx + 2)) & 1) != 0;
  }

  /** Die Schicht als ARGB-Bild: jeder Code als Grauwert in allen drei
      Farbkanälen, je Spalte ein {@code scale}×{@code scale}-Block. */
  static int[] schicht(byte[] codes, int scale) {
    int seite = 16 * scale;
    int[] pixel = new int[seite * seite];
    for (int p = 0; p < pixel.length; p++) {
      pixel[p] = 0xFF000000 | 0x010101 * codes[(p / seite / scale) * 16 + p % seite / scale];
    }

    return pixel;
  }

  /** Tönt ein Bild mit den Faktoren der Codes unter der gegebenen Art ab. */
  static void auf(int[] pixel, int scale, byte[] codes, Art art) {
    int seite = 16 * scale;
    for (int i = 0; i < 256; i++) {
      float f = faktor(codes[i], art);
      if (f == 1) {
        continue;
      }

      int bx = (i & 15) * scale;
      int bz = (i >> 4) * scale;
      for (int y = bz; y < bz + scale; y++) {
        for (int x = bx; x < bx + scale; x++) {
          int p = y * seite + x;
          int argb = pixel[p];
          if (argb >>> 24 == 0) {
            continue;
          }

          // Alpha bleibt, jeder Farbkanal wird skaliert und bei 255 gekappt.
          int neu = argb & 0xFF000000;
          for (int s = 16; s >= 0; s -= 8) {
            neu |= Math.min(255, Math.round(((argb >> s) & 0xFF) * f)) << s;
          }

          pixel[p] = neu;
        }
      }
    }
  }
}
