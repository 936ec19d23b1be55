/*
 * Builds the setup dialog as plain data (pages of lines, inputs and buttons) and turns the answers
 * into change requests for config.yml. schritte reads the configuration to decide which questions
 * are open, and Wahl.aus seeds the answers from the current config. Each screen method draws one
 * step, antwort folds that step's dropdown answers into a new Wahl, and wuensche turns the final
 * Wahl into Setzer.Wunsch entries for open steps only. vorschau and zusammenfassung then show what
 * Setzer would change before anything is saved. Everything is static and holds no state, so the
 * caller carries Weg and Wahl from screen to screen.
 */
package com.caltetor.heroicmap;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Luecken, Fragen, Bildschirme.
 */
final class Einrichtung {

  /**
   * No instances; every member is static.
   */
  private Einrichtung() {}


  /* ---------- Luecken ---------- */

  /** Was es zu fragen gibt. Die Reihenfolge ist zugleich die des Weges. */
  enum Schritt {
    /**
     * titel and knoepfe number the steps by their index in Weg.offen, which schritte fills in
     * exactly this order.
     */
    TEXTUREN, AUSSEHEN, WEBKARTE, MOD
  }


  /** Was noch offen ist, samt dem, was sich fragen laesst. */
  record Weg(List<Schritt> offen, List<Schritt> fragbar) {}


  /* ---------- Zeilen und Knoepfe ---------- */

  /** Eine Zeile, wahlweise mit Farbe. */
  record Zeile(String text, Ampeln.Farbe farbe) {

    /**
     * A null farbe means the line is drawn without a colour.
     */
    static Zeile text(final String text) {
      return new Zeile(text, null);
    }
  }


  /**
   * Eine Eingabe. Optionen sind Paare aus Wert und Klappenzeile; ohne
   * Optionen ist es ein Eintragfeld.
   */
  record Eingabe(String id,
                 String label,
                 List<String[]> optionen,
                 String wert,
                 int laenge) {

    /**
     * kennungUndText alternates stored value and shown text and must have an even length, since an
     * odd count throws ArrayIndexOutOfBoundsException on the last i + 1. For example ("nein",
     * "noch nicht", "ja", "laden und zustimmen") gives two options, and laenge 0 marks it as a
     * dropdown.
     */
    static Eingabe auswahl(final String id,
                           final String label,
                           final String wert,
                           final String... kennungUndText) {
      final var optionen = new ArrayList<String[]>();
      for (int i = 0; i < kennungUndText.length; i += 2) {
        optionen.add(new String[] {kennungUndText[i], kennungUndText[i + 1]});
      }
      return new Eingabe(id, label, List.copyOf(optionen), wert, 0);
    }


    /**
     * An empty option list marks a free text field; laenge is the field width, for example 5 for
     * the port.
     */
    static Eingabe text(final String id,
                        final String label,
                        final String wert,
                        final int laenge) {
      return new Eingabe(id, label, List.of(), wert, laenge);
    }
  }


  /** Ein Knopf. */
  record Knopf(String id, String text, Ampeln.Farbe farbe) {}


  /** Etwas, das sich zeichnen laesst. */
  record Seite(String titel,
               List<Zeile> zeilen,
               List<Eingabe> eingaben,
               List<Knopf> knoepfe) {}


  /**
   * Captions for the fixed buttons, keyed by the id that fest and the screens use.
   */
  private static final Map<String, String> LABEL = Map.ofEntries(
    Map.entry("reihe", "Der Reihe nach"),
    Map.entry("pruefen", "Neu prüfen"),
    Map.entry("schliessen", "Schliessen"),
    Map.entry("weiter", "Weiter"),
    Map.entry("zurueck", "Zurück"),
    Map.entry("abbrechen", "Abbrechen"),
    Map.entry("speichern", "Speichern"),
    Map.entry("schaetzen", "Schätzen"),
    Map.entry("uebersicht", "Übersicht"),
    Map.entry("befehl", "Befehl in den Chat")
  );


  /** Zum Punkt einer Ampel. */
  static String ampelKnopf(final int stelle) {
    // The id carries the index in the ampeln list, so uebersicht(...) with ampeln at index 2
    // yields "ampel:2". The caller must resolve it against the same list in the same order.
    return "ampel:" + stelle;
  }


  /** Feste Knoepfe aus der Leiste. */
  private static List<Knopf> fest(final List<String> kennungen) {
    // An id missing from LABEL throws NullPointerException with the id as its message, so every id
    // passed here must be a LABEL key. Fixed buttons never carry a colour.
    return kennungen.stream()
      .map(k -> new Knopf(k, Objects.requireNonNull(LABEL.get(k), k), null))
      .toList();
  }


  /* ---------- Wahl ---------- */

  /**
   * Was der Fragebogen anzeigt: der Stand der Konfiguration, ueberschrieben
   * von dem, was hier schon eingetragen ist.
   */
  record Wahl(boolean texturen,
              String kamera,
              boolean cinematic,
              boolean web,
              int port,
              boolean mod) {

    /**
     * texturen always starts false, so the client jar is only requested when the user picks "ja".
     * The camera is taken from the first tree only if Setzer.KAMERAS knows it, otherwise "2:1".
     * mod is on if any tree has download set.
     */
    static Wahl aus(final Konfiguration k) {
      final var erster = k.baeume().isEmpty() ? null : k.baeume().getFirst();
      final var adresse = k.webserver().adresse();
      return new Wahl(
        false,
        erster != null && Setzer.KAMERAS.contains(erster.kamera())
          ? erster.kamera()
          : "2:1",
        erster != null && erster.cinematic(),
        k.webserver().an(),
        adresse.contains(":") ? k.webserver().port() : 8080,
        k.baeume().stream().anyMatch(Konfiguration.Baum::download)
      );
    }
  }


  /* ---------- Weg und Ampeln ---------- */

  /** Die offenen Schritte, in Reihenfolge. */
  static List<Schritt> schritte(final Konfiguration k,
                                final boolean nieGezeichnet) {
    // A fresh config with one ordinary tree, empty assets and nothing drawn yet gives [TEXTUREN,
    // AUSSEHEN, WEBKARTE, MOD]. WEBKARTE is always open, and MOD only when at least one tree
    // exists.
    final var s = new ArrayList<Schritt>();
    if (k.assets().isEmpty() && !k.clientJar().zugestimmt()) {
      s.add(Schritt.TEXTUREN);
    }
    if (!k.baeume().isEmpty()) {
      final var erster = k.baeume().getFirst();
      // The look is asked only before the first render, and only for the first tree with a known
      // camera that is not flat, not a download map and has no relief.
      if (nieGezeichnet
        && Setzer.KAMERAS.contains(erster.kamera())
        && !erster.flat()
        && !erster.download()
        && erster.relief() == null) {
        s.add(Schritt.AUSSEHEN);
      }
    }
    s.add(Schritt.WEBKARTE);
    if (!k.baeume().isEmpty()) {
      s.add(Schritt.MOD);
    }
    return List.copyOf(s);
  }


  /** Der Schritt, den die Ampel meint; null, wenn keiner passt. */
  static Schritt schritt(final Ampeln.Ampel a,
                         final Konfiguration laufend) {
    // Maps a light to its step by name. "Karte <ordner>" of the first tree counts as AUSSEHEN, and
    // any other name such as "Renderer" gives null.
    return switch (a.name()) {
      case "Texturen" -> Schritt.TEXTUREN;
      case "Webkarte" -> Schritt.WEBKARTE;
      case "Mod" -> Schritt.MOD;
      default -> !laufend.baeume().isEmpty()
        && a.name().equals("Karte " + laufend.baeume().getFirst().ordner())
        ? Schritt.AUSSEHEN
        : null;
    };
  }


  /** "Der Reihe nach": die fragbaren Schritte, die nicht gruen sind. */
  static List<Schritt> reihe(final List<Ampeln.Ampel> ampeln,
                             final Konfiguration laufend,
                             final List<Schritt> fragbar) {
    // Non-green lights may map to null; those never match, because the result is fragbar filtered
    // by this list. It therefore keeps fragbar's order and has no duplicates.
    final var nichtGruen = ampeln.stream()
      .filter(a -> a.farbe() != Ampeln.Farbe.GRUEN)
      .map(a -> schritt(a, laufend))
      .toList();
    return fragbar.stream().filter(nichtGruen::contains).toList();
  }


  /* ---------- Bildschirme ---------- */

  /** Die Uebersicht: alle Ampeln und die Leiste. */
  static Seite uebersicht(final List<Ampeln.Ampel> ampeln,
                          final boolean reihe,
                          final List<String> gespeichert) {
    final var z = new ArrayList<Zeile>();
    // The saved notice goes first, then one line per light, then the click hint.
    if (!gespeichert.isEmpty()) {
      z.add(new Zeile(
        "✔ Gespeichert, gilt nach dem Neustart des Servers:",
        Ampeln.Farbe.GRUEN
      ));
      gespeichert.forEach(a -> z.add(Zeile.text("  " + a)));
    }
    ampeln.forEach(a -> z.add(new Zeile(a.zeile(), a.farbe())));
    z.add(Zeile.text("Ein Klick auf einen Punkt öffnet nur ihn."
      + (reihe
        ? " „Der Reihe nach“ geht durch alles, was sich hier einstellen lässt und nicht grün ist."
        : "")));

    final var k = new ArrayList<Knopf>();
    // One coloured button per light; its id is the list index, see ampelKnopf.
    for (int i = 0; i < ampeln.size(); i++) {
      k.add(new Knopf(
        ampelKnopf(i),
        ampeln.get(i).kurz(),
        ampeln.get(i).farbe()
      ));
    }
    k.addAll(fest(reihe
      ? List.of("reihe", "pruefen", "schliessen")
      : List.of("pruefen", "schliessen")));
    return new Seite("Heroic Map · Übersicht", List.copyOf(z),
      List.of(), List.copyOf(k));
  }


  /** Wie viele Knoepfe in einer Reihe stehen. */
  static int spalten(final int knoepfe) {
    // More than four buttons gives two per row, otherwise up to three: 5 gives 2, 4 gives 3, 2
    // gives 2, 0 gives 0.
    return knoepfe > 4 ? 2 : Math.min(3, knoepfe);
  }


  /**
   * Hints for lights that belong to no step, keyed by the light's name; names not listed fall back
   * to the trees hint in punkt.
   */
  private static final Map<String, String> HINWEIS = Map.ofEntries(
    Map.entry("Renderer",
      "Einstellen: renderer.binary in config.yml, nur für andere Plattformen oder ein eigenes Binär."),
    Map.entry("Welt", "Einstellen: world in config.yml; leer heisst die Hauptwelt des Servers."),
    Map.entry("Platz", "Einstellen: tiles in config.yml, der Ordner der Kacheln."),
    Map.entry("Mitspieler",
      "Dafür braucht der Server das Plugin Simple Voice Chat."),
    Map.entry("Updates",
      "Einstellen: update-minutes in config.yml; 0 schaltet sie aus."),
    Map.entry("Neustart",
      "Server neu starten; danach zeigt /heroicmap setup den neuen Stand.")
  );


  /** Eine Ampel groesser, mit Erklaerung und Befehl. */
  static Seite punkt(final Ampeln.Ampel a, final Schritt schritt) {
    // The pattern switch accepts null, so a light without a step takes its hint from HINWEIS;
    // every step has a fixed text.
    final var hinweis = switch (schritt) {
      case null -> HINWEIS.getOrDefault(a.name(),
        "Einstellen: trees in config.yml.");
      case TEXTUREN -> "Hier ist nichts zu fragen. Ändern: renderer.assets oder "
        + "renderer.download-client-jar in config.yml.";
      case AUSSEHEN -> "Blick und Cinematic fragt der Dialog nur vor dem ersten "
        + "Zeichnen und nur bei einer gewöhnlichen Karte für den Browser. Später "
        + "ändern: camera und cinematic am ersten Baum in config.yml, dann die "
        + "ganze Karte neu zeichnen mit /heroicmap render.";
      case WEBKARTE, MOD -> "Ohne Bäume in config.yml zeichnet dieser Server "
        + "keine Karte; hier ist nichts zu fragen.";
    };

    final var k = new ArrayList<String>();
    // The command button appears only when the light's sentence contains a command that BEFEHL
    // recognises.
    if (befehl(a.satz()) != null) {
      k.add("befehl");
    }
    k.addAll(List.of("uebersicht", "schliessen"));
    return new Seite(a.name(), List.of(
      new Zeile(a.zeile(), a.farbe()),
      Zeile.text(hinweis),
      Zeile.text("Was in config.yml geändert wird, gilt nach dem "
        + "Neustart des Servers.")
    ), List.of(), fest(k));
  }


  /**
   * Matches "/heroicmap" with a lowercase subcommand and, optionally, one argument that must
   * contain at least one hyphen. "/heroicmap render world" matches only "/heroicmap render", while
   * "/heroicmap setup ab-cd" matches whole.
   */
  private static final Pattern BEFEHL =
    Pattern.compile("/heroicmap [a-z]+(?: [a-z0-9]+(?:-[a-z0-9]+)+)?");


  /** Der erste enthaltene Befehl, nach dem sich der Knopf richtet. */
  static String befehl(final String satz) {
    // find takes the first occurrence anywhere in the sentence, not only at its start.
    final var m = BEFEHL.matcher(satz);
    return m.find() ? m.group() : null;
  }


  /**
   * Der Titel eines Schritts, mit Zaehler. Ist nur ein Schritt offen, steht
   * dort kein Zaehler, sondern der blanke Titel.
   */
  private static String titel(final Weg weg,
                              final Schritt s,
                              final String name) {
    // With offen [TEXTUREN, WEBKARTE, MOD] and s WEBKARTE this gives "Schritt 2 von 3 · Webkarte";
    // with only one open step it gives just "Webkarte".
    return weg.offen().size() == 1
      ? name
      : "Schritt " + (weg.offen().indexOf(s) + 1)
        + " von " + weg.offen().size() + " · " + name;
  }


  /** Die Knoepfe eines Schritts: die davor, Weiter, Zurueck, Uebersicht. */
  private static List<Knopf> knoepfe(final Weg weg,
                                     final Schritt s,
                                     final String... davor) {
    // Extra buttons such as "schaetzen" come before Weiter. Zurueck appears only when s is not the
    // first open step; for a step not in offen, indexOf is -1, so no Zurueck either.
    final var k = new ArrayList<String>(List.of(davor));
    k.add("weiter");
    if (weg.offen().indexOf(s) > 0) {
      k.add("zurueck");
    }
    k.add("uebersicht");
    return fest(k);
  }


  /* ---------- Die Bildschirme ---------- */

  /** Texturen. */
  static Seite texturen(final Weg weg) {
    return new Seite(titel(weg, Schritt.TEXTUREN, "Texturen"), List.of(
      Zeile.text("Die Karte braucht die Texturen von Minecraft. Der "
        + "Renderer kann sie von den Servern von Mojang laden."),
      Zeile.text("Das Client-Jar gehört Mojang und darf nicht "
        + "weitergegeben werden. Mit „laden und zustimmen“ bestätigst "
        + "du, dass du Minecraft: Java Edition besitzt, und nimmst die "
        + "Minecraft-EULA an: https://www.minecraft.net/eula"),
      Zeile.text("eula=true des Servers zählt dafür nicht. Wer eigene "
        + "Assets nutzt, trägt ihren Ordner in config.yml unter "
        + "renderer.assets ein und lässt hier „noch nicht“ stehen.")
    ), List.of(
      Eingabe.auswahl("texturen", "Texturen", "nein",
        "nein", "noch nicht", "ja", "laden und zustimmen")
    ), knoepfe(weg, Schritt.TEXTUREN));
  }


  /** Aussehen und Cinematic. */
  static Seite aussehen(final Weg weg, final Wahl w) {
    return new Seite(titel(weg, Schritt.AUSSEHEN, "Aussehen"), List.of(
      Zeile.text("So zeigt der Browser die Karte."),
      Zeile.text("Cinematic an: Licht und Schatten wie im Spiel. Der "
        + "erste Lauf dauert ein Vielfaches."),
      Zeile.text("Später ändern heisst: die ganze Karte neu "
        + "zeichnen.")
    ), List.of(
      Eingabe.auswahl("kamera", "Blick", w.kamera(),
        "2:1", "schräg 2:1", "4:3", "schräg 4:3",
        "top-north", "von oben"),
      Eingabe.auswahl("cinematic", "Cinematic",
        w.cinematic() ? "an" : "aus", "aus", "aus", "an", "an")
    ), knoepfe(weg, Schritt.AUSSEHEN));
  }


  /** Webkarte und Port. */
  static Seite webkarte(final Weg weg,
                        final Wahl w,
                        final String fehler,
                        final String ausDatei) {
    final var z = new ArrayList<Zeile>();
    z.add(Zeile.text("Spieler öffnen die Karte im Browser."));
    // fehler is the message from portFehler, shown in red above the rest.
    if (fehler != null) {
      z.add(new Zeile("✖ " + fehler, Ampeln.Farbe.ROT));
    }
    if (w.mod()) {
      z.add(Zeile.text("Die Karte für den Mod ist an: Die Webkarte bleibt "
        + "an, sie liefert den Download aus. Ausschalten geht erst, wenn "
        + "der Mod aus ist."));
    }
    // If ausDatei is set, the public address comes from config.yml and only the internal port is
    // editable here.
    z.add(Zeile.text(ausDatei != null
      ? ausDatei + " So steht es in config.yml; ändern geht nur dort. "
        + "Der Port hier ist der interne."
      : "Adresse für Spieler: http://<adresse des servers>:" + w.port()));
    z.add(Zeile.text("Ob der Port von aussen offen ist (Firewall, "
      + "Router), sieht das Plugin nicht. Probier die Adresse von einem "
      + "Gerät ausserhalb."));
    return new Seite(titel(weg, Schritt.WEBKARTE, "Webkarte"), List.copyOf(z),
      List.of(
        Eingabe.auswahl("web", "Webkarte",
          !w.web() && !w.mod() ? "aus" : "an", "an", "an", "aus", "aus"),
        Eingabe.text("port", "Port", Integer.toString(w.port()), 5)
      ), knoepfe(weg, Schritt.WEBKARTE));
  }


  /** Die Karte fuer den Mod: eigene Karte von oben, als Download. */
  static Seite mod(final Weg weg,
                   final Wahl w,
                   final String schaetzung) {
    final var z = new ArrayList<Zeile>();
    z.add(Zeile.text("Spieler mit dem Heroic-Map-Mod laden die Karte ins "
      + "Spiel."));
    // One map serves both only if the look is askable and einFuerBeide holds; otherwise the text
    // warns about a separate full run.
    z.add(Zeile.text(weg.fragbar().contains(Schritt.AUSSEHEN) && einFuerBeide(w)
      ? "An heisst: Deine Karte von oben taugt auch für den Mod. Es bleibt "
        + "bei einer Karte, mit scale 4; kein zweiter Lauf."
      : "An heisst: eine eigene Karte von oben für den Mod (top-north, "
        + "scale 4), die die Webkarte nicht zeigt; taugt schon eine Karte "
        + "dafür, nimmt der Mod sie. Kosten: ein eigener voller Lauf und "
        + "eigener Platz."));
    z.add(Zeile.text(w.web()
      ? "Die Webkarte liefert den Download aus."
      : "Die Webkarte bleibt dafür an: Sie liefert den Download aus."));
    z.add(Zeile.text("Aus heisst: Eine Karte nur für den Mod fällt aus "
      + "config.yml; ihre Kacheln bleiben auf der Platte liegen."));
    // schaetzung is null until an estimate has been run with the "schaetzen" button.
    if (schaetzung != null) {
      z.add(Zeile.text("Schätzung für die Karte des Mods: " + schaetzung));
    }
    return new Seite(titel(weg, Schritt.MOD, "Mod"), List.copyOf(z),
      List.of(Eingabe.auswahl("mod", "Karte für den Mod",
        w.mod() ? "an" : "aus", "aus", "aus", "an", "an")),
      knoepfe(weg, Schritt.MOD, "schaetzen"));
  }


  /**
   * Der reine Kern: die Wahl des einen Schritts, aus der Antwort der
   * Klappen.
   */
  static Wahl antwort(final Schritt s,
                      final Wahl w,
                      final Function<String, String> antwort) {
    // Only the fields of step s are read from the answers and every other field is copied. A
    // missing answer makes "an" or "ja" false, because equals is called on the literal. The port
    // is never read here; it goes through portFehler and then mitPort.
    return switch (s) {
      case TEXTUREN -> new Wahl("ja".equals(antwort.apply("texturen")),
        w.kamera(), w.cinematic(), w.web(), w.port(), w.mod());
      case AUSSEHEN -> {
        final var kamera = antwort.apply("kamera");
        yield new Wahl(w.texturen(),
          Setzer.KAMERAS.contains(kamera) ? kamera : w.kamera(),
          "an".equals(antwort.apply("cinematic")),
          w.web(), w.port(), w.mod());
      }
      case WEBKARTE -> new Wahl(w.texturen(), w.kamera(), w.cinematic(),
        "an".equals(antwort.apply("web")), w.port(), w.mod());
      case MOD -> new Wahl(w.texturen(), w.kamera(), w.cinematic(),
        w.web(), w.port(), "an".equals(antwort.apply("mod")));
    };
  }


  /** Die Wahl mit einem anderen Port. */
  static Wahl mitPort(final Wahl w, final int port) {
    return new Wahl(w.texturen(), w.kamera(), w.cinematic(), w.web(),
      port, w.mod());
  }


  /**
   * Prueft einen Port; null, wenn er taugt. Ob der Port von aussen offen
   * ist, prueft er nicht.
   */
  static String portFehler(final String eingabe,
                           final int eigener,
                           final int spielPort,
                           final IntPredicate frei,
                           final int vorschlag) {
    // Checks run in order: number, range 1024 to 65535, game port, then availability. With "80"
    // and vorschlag 8081 the result is "Port 80 ist keine Zahl von 1024 bis 65535. Frei wäre
    // 8081."
    final int port;
    try {
      port = Integer.parseInt(eingabe == null ? "" : eingabe.strip());
    } catch (final NumberFormatException e) {
      return "„" + eingabe + "“ ist keine Zahl von 1024 bis 65535.";
    }
    // A negative vorschlag leaves out the suggestion.
    final var waere = vorschlag < 0 ? "" : " Frei wäre " + vorschlag + ".";
    if (port < 1024 || port > 65535) {
      return "Port " + port + " ist keine Zahl von 1024 bis 65535." + waere;
    }
    if (port == spielPort) {
      return "Port " + port + " ist der Port des Spielservers." + waere;
    }
    // The currently configured port (eigener) skips the availability test, so keeping it passes
    // even while it is bound.
    if (port != eigener && !frei.test(port)) {
      return "Port " + port + " ist belegt: Ein anderes Programm lauscht dort."
        + waere;
    }
    return null;
  }


  /**
   * Die Wuensche, die der gewaehlte Weg noetig macht: nur fuer die Schritte,
   * die offen sind.
   */
  static List<Setzer.Wunsch> wuensche(final Weg weg, final Wahl w) {
    final var offen = weg.offen();
    final var raus = new ArrayList<Setzer.Wunsch>();
    // Texture consent is written only if the step was open and "ja" was chosen.
    if (offen.contains(Schritt.TEXTUREN) && w.texturen()) {
      raus.add(new Setzer.Wunsch.Texturen());
    }
    final var mod = offen.contains(Schritt.MOD);
    // For example, offen [MOD] with AUSSEHEN askable, top-north, no cinematic and mod on yields
    // Aussehen("top-north", false, 4) and Mod(true).
    final var eine = weg.fragbar().contains(Schritt.AUSSEHEN)
      && w.mod() && einFuerBeide(w);
    // Aussehen is written either for its own open step or because the mod step reuses the browser
    // map.
    if (offen.contains(Schritt.AUSSEHEN) || (mod && eine)) {
      // scale 4 nur, wenn eine Karte fuer Browser und Mod reicht.
      raus.add(new Setzer.Wunsch.Aussehen(w.kamera(), w.cinematic(),
        eine ? 4 : null));
    }
    if (mod) {
      raus.add(new Setzer.Wunsch.Mod(w.mod()));
    }
    if (offen.contains(Schritt.WEBKARTE)) {
      // Die Webkarte liefert die Karte des Mods aus, sie bleibt also an,
      // solange der Mod an ist.
      raus.add(new Setzer.Wunsch.Web(w.web() || w.mod()));
      // Port is written together with Web, only when the web step was open.
      raus.add(new Setzer.Wunsch.Port(w.port()));
    }
    return List.copyOf(raus);
  }


  /**
   * Eine Karte taugt fuer Browser und Mod: top-north ohne Cinematic.
   */
  static boolean einFuerBeide(final Wahl w) {
    // "top-north" with cinematic off gives true; any other camera, or cinematic on, gives false.
    return w.kamera().equals("top-north") && !w.cinematic();
  }


  /** Was die Wuensche an der Datei aendern, oder warum nicht. */
  record Vorschau(List<String> aenderungen,
                  String abgelehnt,
                  List<String> vonHand) {}


  static Vorschau vorschau(final String text,
                           final List<Setzer.Wunsch> wuensche,
                           final Consumer<YamlConfiguration> gueltig) {
    // Only the change list of Setzer.setze's result is kept. Setzer.Abgelehnt becomes a refusal
    // with its message and the entries to edit by hand, and any other exception propagates.
    try {
      return new Vorschau(
        Setzer.setze(text, wuensche, gueltig).aenderungen(), null, List.of());
    } catch (final Setzer.Abgelehnt e) {
      return new Vorschau(List.of(), e.getMessage(), e.vonHand());
    }
  }


  /** Die Zusammenfassung; nur mit Aenderungen gibt es das Speichern. */
  static Seite zusammenfassung(final Vorschau v) {
    final var z = new ArrayList<Zeile>();
    boolean speichern = false;
    // Three outcomes: refused (red, with manual entries), nothing to change, or a change list.
    // Only the last one offers "Speichern".
    if (v.abgelehnt() != null) {
      z.add(new Zeile("✖ Nicht geändert: " + v.abgelehnt(),
        Ampeln.Farbe.ROT));
      if (!v.vonHand().isEmpty()) {
        z.add(Zeile.text("Von Hand in config.yml:"));
        v.vonHand().forEach(h -> z.add(Zeile.text(h)));
      }
    } else if (v.aenderungen().isEmpty()) {
      z.add(Zeile.text("Nichts zu ändern: Alles steht schon so in config.yml."));
    } else {
      z.add(Zeile.text("Das wird in config.yml geändert:"));
      v.aenderungen().forEach(a -> z.add(Zeile.text("  " + a)));
      z.add(Zeile.text("Geschrieben wird erst mit „Speichern“. Es gilt "
        + "nach dem Neustart des Servers."));
      speichern = true;
    }
    return new Seite("Zusammenfassung", List.copyOf(z), List.of(),
      fest(speichern ? List.of("speichern", "zurueck", "uebersicht")
        : List.of("zurueck", "uebersicht")));
  }


  /** Was nach dem Speichern auf der Hand liegt. */
  static List<String> alsNaechstes() {
    // Fixed next steps shown after saving.
    return List.of(
      "1. Server neu starten, dann gilt alles.",
      "2. /heroicmap render zeichnet die Karten.",
      "3. /heroicmap setup zeigt, ob alles grün ist.");
  }


  /* ---------- Bildschirme die nichts fragen ---------- */

  /** Eine Config, die nicht zu lesen ist. */
  static Seite nichtLesbar(final String grund) {
    // Error page for a config that cannot be set up; it offers only the overview or closing.
    return new Seite("Einrichten", List.of(
      new Zeile("✖ config.yml lässt sich so nicht einrichten: " + grund,
        Ampeln.Farbe.ROT)
    ), List.of(), fest(List.of("uebersicht", "schliessen")));
  }


  /** Die Seite waehrend einer Schaetzung. */
  static Seite schaetzt() {
    // Only "abbrechen" is offered while the estimate runs.
    return new Seite("Schätzung", List.of(
      Zeile.text("Der Renderer schätzt Dauer und Platz für die Karte "
        + "des Mods. Das dauert einige Sekunden bis wenige Minuten; danach "
        + "geht es beim Schritt Mod weiter."),
      Zeile.text("„Abbrechen“ beendet die Schätzung.")
    ), List.of(), fest(List.of("abbrechen")));
  }


  /**
   * Die eine JSON-Zeile der Schaetzung als Zeile fuers Fenster.
   *
   * @param zeile      die Zeile des Renderers
   * @param gebiete    ob Gebiete mit eigener Stufe die Kacheln aufblasen
   * @return           der Text
   */
  static String schaetzung(final String zeile, final boolean gebiete) {
    final JsonObject j;
    try {
      // Both a syntax error and a JSON value that is not an object throw a RuntimeException, which
      // leads to "nicht lesbar".
      j = JsonParser.parseString(zeile).getAsJsonObject();
    } catch (final RuntimeException e) {
      return "nicht lesbar";
    }
    // Needs both arrays "s" and "bytes", with the low value at index 0 and the high one at 1. s
    // [90, 90], bytes [500000000, 2500000000] and enough true give "rund 2 min, 500 MB bis 2,5 GB,
    // der Platz reicht".
    if (j.get("s") instanceof final JsonArray s
        && j.get("bytes") instanceof final JsonArray b) {
      // The space remark is added only when "enough" is a boolean; otherwise it is left out.
      final var platz = j.get("enough") instanceof final JsonPrimitive p
          && p.isBoolean()
        ? (p.getAsBoolean() ? ", der Platz reicht" : ", der Platz reicht nicht")
        : "";
      return "rund " + spanne(dauer(s.get(0).getAsLong()),
          dauer(s.get(1).getAsLong()))
        + ", " + spanne(groesse(b.get(0).getAsLong()),
          groesse(b.get(1).getAsLong())) + platz
        + (gebiete ? "; geschätzt ohne die Gebiete mit eigener Stufe: Wo sie genauer packen als die Karte, braucht sie mehr Platz" : "");
    }
    // Without durations, a "tiles" range still gives a tile count; with none of these keys, the
    // world is reported as having no finished chunks.
    return j.get("tiles") instanceof final JsonArray t
      ? "rund " + t.get(0).getAsLong() + " bis " + t.get(1).getAsLong()
        + " Kacheln; Dauer und Platz liessen sich nicht schätzen"
      : "Die Welt hat noch keine fertig erzeugten Chunks";
  }


  private static String spanne(final String von, final String bis) {
    // Equal ends collapse to one value, so "2 min" appears once instead of "2 min bis 2 min".
    return von.equals(bis) ? von : von + " bis " + bis;
  }


  private static String dauer(final long sekunden) {
    // Rounds to whole minutes with at least one: 0 s gives "1 min", 5400 s gives 90 min and so "1
    // h 30 min", and 3600 s gives "1 h 0 min".
    final var min = Math.max(1, Math.round(sekunden / 60.0));
    return min < 60 ? min + " min" : (min / 60) + " h " + (min % 60) + " min";
  }


  private static String groesse(final long bytes) {
    // Decimal units: below 10^9 bytes it shows whole MB, at least 1, and above that one decimal GB
    // with a German comma, so 1234000000 gives "1,2 GB".
    return bytes < 1_000_000_000L
      ? Math.max(1, Math.round(bytes / 1e6)) + " MB"
      : String.format(Locale.GERMAN, "%.1f GB", bytes / 1e9);
  }
}
