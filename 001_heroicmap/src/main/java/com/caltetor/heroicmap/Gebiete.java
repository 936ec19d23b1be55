/*
 * Keeps a JSON file of quality areas for the renderer in step with the regions reported per layer
 * on each run. `pruefe` reads the previous file once, then builds the new set from the given
 * layers. It keeps or drops areas that have gone missing by a grace rule, and writes only when the
 * text changes. The fields are shared across calls under the object's lock, and the status line is
 * recomputed after every check. `fuerLauf` chooses which file a render run is given.
 */
package com.caltetor.heroicmap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.caltetor.heroicmap.api.Quality;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

final class Gebiete {

  /**
   * `vielecke` holds polygon objects with an "outer" entry and optional "holes"; `json` copies
   * only those two.
   */
  record Gebiet(String id, Quality stufe, JsonArray vielecke) {
  }

  /**
   * Eine Region verschwindet aus der Datei erst, wenn ihre Ebene schon da war
   * und die Region dort so lange fehlt. Solange die Ebene fehlt, bleibt sie.
   */
  static final Duration FRIST = Duration.ofMinutes(10);

  /** Hoechste Groesse der Datei, die der Renderer noch einliest. */
  static final long HOECHSTENS = 64 * 1024 * 1024;

  static final String KEINE = "keine-gebiete.json";
  /**
   * Exact bytes of the empty file handed out when areas are off; `fuerLauf` compares against them
   * to avoid rewriting.
   */
  private static final byte[] LEER = "{\"v\":1,\"areas\":[]}".getBytes(StandardCharsets.UTF_8);

  private final Path datei;
  private final long hoechstens;
  private final Logger log;

  /** Kennung <modname>:<ebene>/<id> auf das zuletzt gueltige Gebiet. */
  private TreeMap<String, JsonObject> stand;
  /** Was die Datei zuletzt wortgleich hielt, damit sie nicht unnoetig neu geschrieben wird. */
  private String inhalt;

  /** Kennung auf den ersten Lauf, in dem ihre Ebene da war und sie fehlte. */
  private final Map<String, Instant> fehltSeit = new HashMap<>();
  /** Ebenen, die seit dem Start mindestens einmal da waren. */
  private final Set<String> gesehen = new HashSet<>();

  /** Das zuletzt gesehene, damit leere Wiederholungen billig bleiben. */
  private Map<String, List<Gebiet>> letzteEbenen;
  /**
   * Compared with the next call's inputs so an unchanged call can return early.
   */
  private Set<String> letzteInstalliert;
  /**
   * `zuGross` marks that the last built file exceeded the limit; `scheiterte` marks a failed
   * write, so each warning is logged once until it clears.
   */
  private boolean zuGross, scheiterte;

  /** Die Statuszeile; volatile, da sie ohne Sperre gelesen wird. */
  private volatile String status;

  Gebiete(final Path datei, final Logger log) {
    this(datei, HOECHSTENS, log);
  }

  Gebiete(final Path datei, final long hoechstens, final Logger log) {
    this.datei = datei;
    this.hoechstens = hoechstens;
    this.log = log;
  }

  Path datei() {
    return datei;
  }

  /**
   * Entscheidet, was die Datei der Gebiete am Ende des Laufs enthaelt.
   *
   * <p>Nur was {@link #FRIST} lang fehlt, faellt weg.
   */
  synchronized void pruefe(
      final Map<String, List<Gebiet>> ebenen,
      final Set<String> installiert,
      final Instant jetzt) {
    // A null `stand` means the file has not been read yet, so the first call reads it lazily.
    if (stand == null) {
      lies();
    }
    // The early return needs no running timers as well; otherwise a region missing since 10:00
    // would never be dropped at 10:10 if the input stopped changing.
    if (fehltSeit.isEmpty()
        && ebenen.equals(letzteEbenen)
        && Objects.equals(installiert, letzteInstalliert)) {
      return; // derselbe Stand, die Datei bleibt unangeruehrt
    }
    letzteEbenen = ebenen;
    letzteInstalliert = installiert;
    // `gesehen` only grows, so once a layer has appeared its missing regions always go through the
    // grace timer.
    gesehen.addAll(ebenen.keySet());

    final TreeMap<String, JsonObject> neu = new TreeMap<>();
    // Keys are layer name, "/", area id; a repeated id within one layer keeps the last one.
    ebenen.forEach((name, liste) -> liste.forEach(g -> neu.put(name + "/" + g.id(), json(name + "/" + g.id(), g))));

    // Gebiete nicht mehr installierter Plugins fallen sofort weg.
    final TreeMap<String, Integer> ohnePlugin = new TreeMap<>();

    for (final var alt : stand.entrySet()) {
      final String kennung = alt.getKey();
      if (neu.containsKey(kennung)) {
        fehltSeit.remove(kennung);
        continue;
      }
      // For an old key absent now: if its layer has been seen, the first miss stamps `jetzt`. The
      // key is dropped once the elapsed time reaches `FRIST`. Example: first missed at 10:00, a
      // call at 10:09 keeps it, a call at 10:10 drops it; its stamp goes only once the file no
      // longer holds it. If the layer was never seen, the key is dropped only when `installiert` is
      // non-null and lacks the part before ':'. Otherwise it is kept as it was.
      final String ebene = ebene(kennung);
      if (gesehen.contains(ebene)) {
        final Instant seit = fehltSeit.putIfAbsent(kennung, jetzt);
        if (seit != null && Duration.between(seit, jetzt).compareTo(FRIST) >= 0) {
          continue;
        }
      } else if (installiert != null && !installiert.contains(ebene.substring(0, ebene.indexOf(':')))) {
        ohnePlugin.merge(ebene.substring(0, ebene.indexOf(':')), 1, Integer::sum);
        continue;
      }
      neu.put(kennung, alt.getValue());
    }
    ohnePlugin.forEach(
        (modname, zahl) ->
            log.info("Qualität: " + modname + " ist nicht mehr installiert, seine Gebiete fallen weg: " + zahl));

    schreibe(neu);
    fehltSeit.keySet().retainAll(stand.keySet());
    status = status();
  }

  private static String ebene(final String kennung) {
    // Everything before the first '/', e.g. "m:e/x" gives "m:e"; keys loaded by `lies` are checked
    // to have ':' before '/'.
    return kennung.substring(0, kennung.indexOf('/'));
  }

  private static JsonObject json(final String kennung, final Gebiet g) {
    final JsonObject o = new JsonObject();
    o.addProperty("id", kennung);
    o.addProperty("quality", g.stufe().name().toLowerCase(Locale.ROOT));
    final JsonArray vielecke = new JsonArray();
    for (final JsonElement v : g.vielecke()) {
      final JsonObject alt = v.getAsJsonObject();
      final JsonObject p = new JsonObject();
      p.add("outer", alt.get("outer"));
      p.add("holes", alt.has("holes") ? alt.get("holes") : new JsonArray());
      vielecke.add(p);
    }
    o.add("polygons", vielecke);
    return o;
  }

  private void lies() {
    stand = new TreeMap<>();
    if (!Files.exists(datei)) {
      return;
    }
    // Eine unlesbare Datei wird verworfen, die Gebiete kommen neu aus den Ebenen.
    try {
      final String text = Files.readString(datei, StandardCharsets.UTF_8);
      final JsonObject o = Ebenen.lies(text);
      // Only version 1 is accepted; anything else discards the whole file through the catch below.
      if (!(o.get("v") instanceof JsonPrimitive v) || !v.isNumber() || v.getAsInt() != 1) {
        throw new IllegalStateException("v ist nicht 1");
      }
      for (final JsonElement e : o.getAsJsonArray("areas")) {
        final String kennung = e.getAsJsonObject().get("id").getAsString();
        // Requires a non-empty mod name, then ':' and later '/', e.g. "m:e/x"; ":e/x" or "m/e:x"
        // fail.
        if (kennung.indexOf('/') > kennung.indexOf(':') && kennung.indexOf(':') > 0) {
          // The result is unused; the call only throws when "quality" is missing or not a string,
          // rejecting the file.
          e.getAsJsonObject().get("quality").getAsString();
          stand.put(kennung, e.getAsJsonObject());
        } else {
          throw new IllegalStateException("id " + kennung + " ist keine Kennung <modname>:<ebene>/<id>");
        }
      }
      inhalt = text;
    } catch (IOException | RuntimeException e) {
      // Partial entries are cleared and `inhalt` stays null, so the next write is never skipped as
      // identical.
      stand.clear();
      log.log(
          Level.WARNING,
          "Qualität: " + datei + " nicht gelesen, die Gebiete kommen neu aus den Ebenen",
          e);
    }
  }

  private void schreibe(final TreeMap<String, JsonObject> neu) {
    final JsonObject o = new JsonObject();
    o.addProperty("v", 1);
    final JsonArray gebiete = new JsonArray();
    neu.values().forEach(gebiete::add);
    o.add("areas", gebiete);
    final String text = o.toString();
    // Nothing is written when the text matches the file or there is nothing to write and no file
    // yet, but the new state is still adopted.
    if (text.equals(inhalt) || neu.isEmpty() && !Files.exists(datei)) {
      stand = neu;
      zuGross = false;
      return;
    }
    final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    // When too big, `stand` and `inhalt` stay old, and clearing `fehltSeit` restarts every grace
    // timer from the next call that gets past the early return.
    if (bytes.length > hoechstens) {
      // Zu gross fuer den Renderer: die alte Datei bleibt, der Stand rueckt nicht vor.
      if (!zuGross) {
        log.warning(
            "Qualität: die Datei der Gebiete wäre "
                + bytes.length
                + " Bytes gross, mehr als die "
                + hoechstens
                + " des Renderers; es gilt die alte, bis Regionen ihre Stufe verlieren");
      }
      zuGross = true;
      fehltSeit.clear();
      return;
    }
    try {
      Files.createDirectories(datei.getParent());
      // Writing to a hidden sibling and moving it atomically over the target means a reader sees
      // either the old or the new file, never a partial one.
      final Path daneben = datei.resolveSibling("." + datei.getFileName() + ".neu");
      Files.write(daneben, bytes);
      Files.move(daneben, datei, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
      stand = neu;
      inhalt = text;
      zuGross = false;
      if (scheiterte) {
        log.info("Qualität: die Datei der Gebiete ist wieder geschrieben");
        scheiterte = false;
      }
    } catch (IOException e) {
      // Der Stand rueckt erst mit der Datei vor; der naechste Aufruf versucht es erneut.
      if (!scheiterte) {
        log.log(Level.WARNING, "Qualität: " + datei + " nicht geschrieben, neuer Versuch jede Sekunde", e);
        scheiterte = true;
      }
      // Clearing `letzteEbenen` defeats the early return, so the next call retries the write even
      // with unchanged input.
      letzteEbenen = null;
    }
  }

  /**
   * Datei fuer diesen Lauf des Renderers.
   *
   * <p>Mit Gebieten die Datei der Gebiete, falls es sie gibt, sonst null;
   * ohne Gebiete eine leere, die bei Bedarf geschrieben wird.
   */
  synchronized Path fuerLauf(final boolean an) {
    if (an) {
      // With areas on, a run gets the real file only once it exists; null tells the caller there
      // is none yet.
      return Files.exists(datei) ? datei : null;
    }
    final Path keine = datei.resolveSibling(KEINE);
    try {
      // The empty file is rewritten only when missing or different; a failure is logged and its
      // path still returned.
      if (!Files.exists(keine) || !Arrays.equals(Files.readAllBytes(keine), LEER)) {
        Files.createDirectories(keine.getParent());
        Files.write(keine, LEER);
      }
    } catch (IOException e) {
      log.log(Level.WARNING, "Qualität: " + keine + " nicht geschrieben", e);
    }
    return keine;
  }

  /** Die zuletzt berechnete Statuszeile, null ohne Gebiete. */
  String zeile() {
    return status;
  }

  /** Die Statuszeile, oder ein Hinweis, dass die Gebiete aus sind. */
  String zeile(final boolean an) {
    return an ? status : "Gebiete: aus, renderer.quality-areas ist false";
  }

  private String status() {
    // Null only when there are no areas and no oversize warning to report.
    if (stand.isEmpty() && !zuGross) {
      return null;
    }
    final TreeMap<String, Set<String>> jeEbene = new TreeMap<>();
    final HashMap<String, Integer> zahl = new HashMap<>();
    stand.forEach(
        (kennung, g) -> {
          // Per layer it collects the distinct quality names in sorted order and counts areas;
          // layers never seen are marked as waiting.
          jeEbene.computeIfAbsent(ebene(kennung), k -> new TreeSet<>()).add(g.get("quality").getAsString());
          zahl.merge(ebene(kennung), 1, Integer::sum);
        });
    final String teile =
        jeEbene.entrySet().stream()
            .map(
                e ->
                    zahl.get(e.getKey())
                        + " aus "
                        + e.getKey()
                        + " ("
                        + String.join(", ", e.getValue())
                        + ")"
                        + (gesehen.contains(e.getKey()) ? "" : ", wartet auf die Ebene"))
            .collect(Collectors.joining("; "));
    return "Gebiete: "
        + (teile.isEmpty() ? "keine" : teile)
        + (zuGross ? "; neue gelten nicht, die Datei wäre grösser als " + (hoechstens >> 20) + " MiB" : "");
  }
}
