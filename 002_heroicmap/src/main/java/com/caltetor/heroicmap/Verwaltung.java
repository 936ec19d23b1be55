package com.caltetor.heroicmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Liste aller Wegpunkte, Regionen und Linien einer Dimension: Zeilen, Filter, Sortierung und
 * Spaltenlage, ohne Welt und Schirm.
 */
final class Verwaltung {

   /** Ebenenwahl: alle Ebenen. */
   static final int ALLE_EBENEN = -1;

   /** Eine Listenzeile. {@code neu} ordnet nach Frische. */
   record Zeile(Art art, Object objekt, String name, double x, double z, int ebene, long neu) {
   }

   /** Die Spalten einer Zeile in ihrer Folge. */
   enum Spalte {
      ART, FARBE, NAME, SCHRIFT, BIEGUNG, SCHRIFTART, EBENE, ANHEFTEN, HINSPRINGEN, LOESCHEN
   }

   /** Lage einer Spalte in der Zeile. */
   record Lage(int x, int y, int breite) {
   }

   /** Spaltenbreiten und Abstand. */
   static final int NAME = 88, FARBE = 12, ART = 10, SCHRIFT = 32, BIEGUNG = 40, SCHRIFTART = 24;
   static final int EBENE = 48, KNOPF = 14, LUECKE = 2;
   /** Schmalste Breite fuer die einzeilige Anordnung. */
   static final int BREITE = 314;
   /** Breite der zweizeiligen Anordnung. */
   static final int BREITE_ZWEI = 170;
   /** Hoehe einer Zeile. */
   static final int ZEILE = 22;

   /** Art der Zeile. */
   enum Art { WEGPUNKT, REGION, LINIE, RECHTECK, TOD }

   /** Artfilter der Liste. */
   enum Filter { ALLE, WEGPUNKTE, REGIONEN, LINIEN }

   /** Sortierung der Liste; Tode stehen immer am Ende. */
   enum Sortierung { NAME, NAEHE, NEU }

   private Verwaltung() {
   }

   /**
    * Alle Eintraege der Dimension als Zeilen; Punkte stehen mittig im Block, Formen und Rechtecke
    * in der Mitte ihrer Huelle.
    */
   static List<Zeile> zeilen(List<Wegpunkte.Punkt> punkte, List<Wegpunkte.EigeneForm> formen,
         List<Wegpunkte.Region> regionen, String dimension) {
      List<Zeile> aus = new ArrayList<>();
      for (Wegpunkte.Punkt p : punkte) {
         if (p.dimension().equals(dimension)) {
            aus.add(new Zeile(p.tod() ? Art.TOD : Art.WEGPUNKT, p, p.tod() ? null : p.name(),
                  p.x() + 0.5, p.z() + 0.5, p.ebene(), p.tod() ? p.zeit() : p.id()));
         }
      }
      for (int i = 0; i < formen.size(); i++) {
         Wegpunkte.EigeneForm f = formen.get(i);
         if (f.dimension().equals(dimension)) {
            double[] m = mitte(f);
            aus.add(new Zeile(f.region() ? Art.REGION : Art.LINIE, f, f.name(), m[0], m[1], f.ebene(),
                  i));
         }
      }
      for (int i = 0; i < regionen.size(); i++) {
         Wegpunkte.Region r = regionen.get(i);
         if (r.dimension().equals(dimension)) {
            aus.add(new Zeile(Art.RECHTECK, r, null, (r.x0() + r.x1() + 1) / 2.0,
                  (r.z0() + r.z1() + 1) / 2.0, r.ebene(), i));
         }
      }
      return aus;
   }

   /** Mitte der umgebenden Box der Ecken, in Blockmitte. */
   static double[] mitte(Wegpunkte.EigeneForm f) {
      double x0 = Double.MAX_VALUE, z0 = Double.MAX_VALUE;
      double x1 = -Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
      for (Wegpunkte.Ecke e : f.ecken()) {
         x0 = Math.min(x0, e.x());
         z0 = Math.min(z0, e.z());
         x1 = Math.max(x1, e.x());
         z1 = Math.max(z1, e.z());
      }
      return new double[] {(x0 + x1 + 1.0) / 2.0, (z0 + z1 + 1.0) / 2.0};
   }

   /**
    * Suche, Artfilter, Ebenenfilter und Sortierung. Die Tode stehen unter allem anderen,
    * untereinander die neuesten zuerst.
    */
   static List<Zeile> auswahl(List<Zeile> alle, String suche, Filter art, int ebene,
         Sortierung sortierung, double sx, double sz) {
      String s = suche == null ? "" : suche.strip().toLowerCase(java.util.Locale.ROOT);
      // nach Name kommen Namenlose ans Ende
      java.util.Comparator<Zeile> nach = switch (sortierung) {
         case NAME -> java.util.Comparator.<Zeile, Boolean>comparing(z -> z.name() == null)
               .thenComparing(z -> z.name() == null ? "" : z.name().toLowerCase(java.util.Locale.ROOT))
               .thenComparing(Zeile::neu, java.util.Comparator.reverseOrder());
         case NAEHE -> java.util.Comparator
               .comparingDouble((Zeile z) -> Math.hypot(z.x() - sx, z.z() - sz));
         case NEU -> java.util.Comparator
               // Wegpunkte, dann Regionen und Linien, dann Rechtecke; je die neuesten zuerst
               .<Zeile>comparingInt(z -> z.art() == Art.WEGPUNKT ? 0 : z.art() == Art.RECHTECK ? 2 : 1)
               .thenComparing(Zeile::neu, java.util.Comparator.reverseOrder());
      };
      // Spielertode haengen grundsaetzlich unten an
      nach = java.util.Comparator.<Zeile, Boolean>comparing(z -> z.art() == Art.TOD)
            .thenComparing((a, b) -> a.art() == Art.TOD && b.art() == Art.TOD
                  ? Long.compare(b.neu(), a.neu()) : 0)
            .thenComparing(nach);
      return alle.stream()
            .filter(z -> s.isEmpty()
                  || z.name() != null && z.name().toLowerCase(java.util.Locale.ROOT).contains(s))
            .filter(z -> switch (art) {
               case ALLE -> true;
               case WEGPUNKTE -> z.art() == Art.WEGPUNKT || z.art() == Art.TOD;
               case REGIONEN -> z.art() == Art.REGION || z.art() == Art.RECHTECK;
               case LINIEN -> z.art() == Art.LINIE;
            })
            .filter(z -> ebene == ALLE_EBENEN || z.ebene() == ebene)
            .sorted(nach).toList();
   }

   /** Wie viele Zeilen auf eine Seite passen - mindestens eine. */
   static int jeSeite(int hoehe, boolean zwei) {
      return Math.max(1, hoehe / (zwei ? 2 * ZEILE : ZEILE));
   }

   /** Zahl der Seiten - immer mindestens eine, damit die Pfeile nie ins Leere rechnen. */
   static int seiten(int anzahl, int jeSeite) {
      return Math.max(1, (anzahl + jeSeite - 1) / jeSeite);
   }

   /** Eine Seite der Zeilen; eine zu grosse Seitenzahl wird auf die letzte begrenzt. */
   static <T> List<T> seite(List<T> alle, int seite, int jeSeite) {
      int s = Math.clamp(seite, 0, seiten(alle.size(), jeSeite) - 1);
      return alle.subList(Math.min(alle.size(), s * jeSeite), Math.min(alle.size(), (s + 1) * jeSeite));
   }

   /** Ob die Zeilen bei wenig Platz zweizeilig werden. */
   static boolean zweiZeilen(int platz) {
      return platz < BREITE;
   }

   /**
    * Lage der Spalten: einzeilig alle nebeneinander, sonst Art, Farbe, Name und Knoepfe oben und die
    * Eigenschaften eingerueckt in der zweiten Reihe.
    */
   static Lage[] spalten(boolean zwei) {
      Lage[] aus = new Lage[Spalte.values().length];
      if (!zwei) {
         int[] breiten = {ART, FARBE, NAME, SCHRIFT, BIEGUNG, SCHRIFTART, EBENE, KNOPF, KNOPF, KNOPF};
         int x = 0;
         for (int i = 0; i < breiten.length; i++) {
            aus[i] = new Lage(x, 0, breiten[i]);
            x += breiten[i] + LUECKE;
         }
         return aus;
      }
      // breiterer Name in der oberen Reihe
      int name = 96;
      int x = 0;
      int[][] oben = {{Spalte.ART.ordinal(), ART}, {Spalte.FARBE.ordinal(), FARBE},
            {Spalte.NAME.ordinal(), name},
            {Spalte.ANHEFTEN.ordinal(), KNOPF}, {Spalte.HINSPRINGEN.ordinal(), KNOPF},
            {Spalte.LOESCHEN.ordinal(), KNOPF}};
      for (int[] s : oben) {
         aus[s[0]] = new Lage(x, 0, s[1]);
         x += s[1] + LUECKE;
      }
      x = 20;
      int[][] unten = {{Spalte.SCHRIFT.ordinal(), SCHRIFT}, {Spalte.BIEGUNG.ordinal(), BIEGUNG},
            {Spalte.SCHRIFTART.ordinal(), SCHRIFTART}, {Spalte.EBENE.ordinal(), EBENE}};
      for (int[] s : unten) {
         aus[s[0]] = new Lage(x, ZEILE, s[1]);
         x += s[1] + LUECKE;
      }
      return aus;
   }

   /** Die Schriftgroesse {@code schritt} Stufen neben der gegebenen. */
   static double schrift(double schrift, int schritt) {
      int i = 0;
      while (i < Wegpunkte.SCHRIFTEN.length - 1 && Wegpunkte.SCHRIFTEN[i] < schrift) {
         i++;
      }
      return Wegpunkte.SCHRIFTEN[Math.clamp(i + schritt, 0, Wegpunkte.SCHRIFTEN.length - 1)];
   }

   /** Biegung um 15 Grad je Schritt, begrenzt auf ±180. */
   static int biegung(int biegung, int schritt) {
      return Math.clamp(biegung + schritt * 15, -180, 180);
   }

   /** Die Ebene nach der gegebenen, hinter der letzten wieder die erste; unbekannte Ebene: die erste. */
   static int naechsteEbene(List<Wegpunkte.EigeneEbene> ebenen, int ebene) {
      for (int i = 0; i < ebenen.size(); i++) {
         if (ebenen.get(i).id() == ebene) {
            return ebenen.get((i + 1) % ebenen.size()).id();
         }
      }
      return ebenen.isEmpty() ? ebene : ebenen.getFirst().id();
   }
}
