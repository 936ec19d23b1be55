/*
 * Runs an in-game setup dialog for admins. The overview page lists the status checks from Ampeln,
 * with one button per check. A setup session then walks a player through the open steps, collects
 * the answers into a Wahl, previews the resulting config.yml changes and writes them. Slow work
 * (checks, file reads, port probes, writing) runs on the async scheduler and hands its result back
 * through the global region scheduler, which also runs every button action. Each player's progress
 * lives in a Sitzung held in sitzungen; opening the overview always discards it, and button
 * callbacks keep the Sitzung they were built for.
 */
package com.caltetor.heroicmap;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Der Admin-Dialog zur Einrichtung.
 *
 * <p>Proben und Dateizugriffe laufen auf dem Async-Scheduler; angezeigt wird danach wieder
 * über den Global-Region-Scheduler. Welche Seiten es gibt und was sie zeigen, liegt in
 * {@link Einrichtung}.
 */
final class EinrichtungDialog {

    /**
     * Shared width for every body line and input, so all elements of a page line up.
     */
    private static final int BREITE = 360;

    /**
     * zeige looks up both line and button colours here, so a Farbe without an entry makes the
     * lookup return null.
     */
    private static final Map<Ampeln.Farbe, NamedTextColor> FARBEN = Map.of(
            Ampeln.Farbe.GRUEN, NamedTextColor.GREEN,
            Ampeln.Farbe.ROT, NamedTextColor.RED,
            Ampeln.Farbe.GELB, NamedTextColor.YELLOW,
            Ampeln.Farbe.GRAU, NamedTextColor.GRAY);

    // Jeder Knopf gilt einmal, höchstens 15 Minuten lang.
    private static final ClickCallback.Options EINMAL = ClickCallback.Options.builder()
            .uses(1).lifetime(Duration.ofMinutes(15)).build();

    private final HeroicMapPlugin plugin;

    EinrichtungDialog(final HeroicMapPlugin plugin) {
        this.plugin = plugin;
    }

    /** Laufende Einrichtung je Spieler. */
    private final Map<UUID, Sitzung> sitzungen = new ConcurrentHashMap<>();

    /** Die gelesene Konfiguration mit den Schritten, die der Dialog fragen kann. */
    private record Datei(Konfiguration konf, List<Einrichtung.Schritt> fragbar, String ausDatei) { }

    /**
     * One player's progress: index points into weg.offen(), wahl collects the answers so far, and
     * portFehler and schaetzung carry messages that the next drawing of the page shows.
     */
    private static final class Sitzung {
        private final Datei datei;
        private final Einrichtung.Weg weg;
        private Einrichtung.Wahl wahl;
        /**
         * Starts at 0; only zurueck and naechster change it, and naechster never moves it past the
         * last open step.
         */
        private int index;
        private String portFehler;
        private String schaetzung;

        private Sitzung(final Datei datei, final List<Einrichtung.Schritt> offen) {
            this.datei = datei;
            this.weg = new Einrichtung.Weg(offen, datei.fragbar());
            // Answers start from what Wahl.aus derives from the configuration that was read, not
            // from empty values.
            this.wahl = Einrichtung.Wahl.aus(datei.konf());
        }
    }

    /**
     * After this a pending estimate no longer redraws, because its callback compares its session
     * against the map entry.
     */
    void vergiss(final UUID spieler) {
        sitzungen.remove(spieler);
    }

    // Läuft auf dem Async-Scheduler.
    private void aussen(final Runnable r) {
        // runNow starts the task at once on an async thread; the task handle t is unused.
        plugin.getServer().getAsyncScheduler().runNow(plugin, t -> r.run());
    }

    private void innen(final Runnable r) {
        // Every page update and button action goes through here, so session changes happen on the
        // global region thread, not on async threads.
        plugin.getServer().getGlobalRegionScheduler().execute(plugin, r);
    }

    void oeffne(final Player p) {
        oeffne(p, List.of());
    }

    private void oeffne(final Player p, final List<String> gespeichert) {
        // Opening the overview ends any running session, so a late estimate callback for it finds
        // a different entry and stays silent.
        sitzungen.remove(p.getUniqueId());
        // Read before going async, so the checks and the later action lambdas use the same Lage
        // object.
        final Ampeln.Lage lage = plugin.lage();

        aussen(() -> {
            final List<Ampeln.Ampel> ampeln = Ampeln.pruefe(lage);
            Datei gelesen = null;
            String grund = null;
            try {
                gelesen = lies();
            } catch (IOException | InvalidConfigurationException | IllegalArgumentException e) {
                // String.valueOf turns a null message into the text null instead of failing;
                // oeffnePunkt shows it when a step that needs the file is picked.
                grund = String.valueOf(e.getMessage());
            }
            // Copied into final locals because the lambdas below may only capture effectively
            // final variables.
            final Datei datei = gelesen;
            final String nicht = grund;
            // Without a readable file no step can be asked, so the queue is empty and the overview
            // is told there is nothing to start.
            final List<Einrichtung.Schritt> reihe = datei == null
                    ? List.of() : Einrichtung.reihe(ampeln, lage.konf(), datei.fragbar());
            innen(() -> {
                final HashMap<String, Consumer<DialogResponseView>> aktionen = new HashMap<>();
                // The i-th check gets the id from Einrichtung.ampelKnopf(i); each lambda captures
                // its own ampel and works out its step only when clicked.
                for (int i = 0; i < ampeln.size(); i++) {
                    final Ampeln.Ampel ampel = ampeln.get(i);
                    aktionen.put(Einrichtung.ampelKnopf(i), a ->
                            oeffnePunkt(p, ampel, Einrichtung.schritt(ampel, lage.konf()), datei, nicht));
                }
                // reihe starts the whole queue at its first step, while pruefen repeats all checks
                // and rereads the file.
                aktionen.put("reihe", a -> beginne(p, datei, reihe));
                aktionen.put("pruefen", a -> oeffne(p));
                zeige(p, Einrichtung.uebersicht(ampeln, !reihe.isEmpty(), gespeichert), aktionen);
            });
        });
    }

    /** Liest config.yml neu und ermittelt, welche Schritte der Dialog fragen kann. */
    private Datei lies() throws IOException, InvalidConfigurationException {
        final YamlConfiguration c = new YamlConfiguration();
        // The file is read again as text into a new YamlConfiguration, so edits made on disk are
        // seen; plugin.lies may throw IllegalArgumentException, which oeffne catches with the
        // checked exceptions.
        c.loadFromString(Files.readString(plugin.configDatei(), StandardCharsets.UTF_8));
        final Konfiguration k = plugin.lies(c);
        // Nie gezeichnet, wenn der erste Baum noch keine map.json hat.
        final boolean nieGezeichnet = !k.baeume().isEmpty()
                && !Files.isRegularFile(k.kacheln().resolve(k.baeume().getFirst().ordner()).resolve("map.json"));
        final Konfiguration.Webserver w = k.webserver();
        // The first match wins: a URL, else a proxy port above 0, else a certificate, else null.
        // For example, an empty url and oeffentlicherPort 8443 give the proxy sentence even when a
        // certificate is set.
        final String ausDatei = !w.url().isEmpty()
                ? "Adresse für Spieler: " + w.url() + "."
                : w.oeffentlicherPort() > 0
                        ? "Spieler erreichen die Karte über Port " + w.oeffentlicherPort() + " eines Proxys."
                        : w.zertifikat() != null ? "Die Karte spricht HTTPS." : null;
        return new Datei(k, Einrichtung.schritte(k, nieGezeichnet), ausDatei);
    }

    /** Öffnet den Punkt einer Ampel: fragbare Schritte als Einrichtung, sonst eine Erklärung mit Befehl. */
    private void oeffnePunkt(final Player p, final Ampeln.Ampel ampel,
            final Einrichtung.Schritt schritt, final Datei datei, final String grund) {
        // Tested first because the next branch dereferences datei.
        if (schritt != null && datei == null) {
            // config.yml ließ sich nicht lesen.
            zeige(p, Einrichtung.nichtLesbar(grund), Map.of("uebersicht", a -> oeffne(p)));
        } else if (schritt != null && datei.fragbar().contains(schritt)) {
            // A one-step queue, so after this step naechster goes straight to the summary.
            beginne(p, datei, List.of(schritt));
        } else {
            // Steps the dialog cannot ask, and checks with no step at all, get an explanation page
            // whose command is taken from the check's sentence.
            final String befehl = Einrichtung.befehl(ampel.satz());
            zeige(p, Einrichtung.punkt(ampel, schritt), Map.of(
                    "uebersicht", a -> oeffne(p),
                    "befehl", a -> p.sendMessage(mitBefehl(befehl))));
        }
    }

    private void beginne(final Player p, final Datei datei, final List<Einrichtung.Schritt> offen) {
        // Replaces any earlier session of the player, so index restarts at 0 and the answers start
        // from the file again.
        sitzungen.put(p.getUniqueId(), new Sitzung(datei, offen));
        zeigeSchritt(p);
    }

    private void zeigeSchritt(final Player p) {
        final Sitzung s = sitzungen.get(p.getUniqueId());
        // No session means vergiss or a reopened overview dropped it; nothing is shown then.
        if (s == null) return;
        final Einrichtung.Schritt schritt = s.weg.offen().get(s.index);
        // The switch has no default branch, so a new Schritt value won't compile until it has a
        // page here.
        final Einrichtung.Seite seite = switch (schritt) {
            case TEXTUREN -> Einrichtung.texturen(s.weg);
            case AUSSEHEN -> Einrichtung.aussehen(s.weg, s.wahl);
            case WEBKARTE -> Einrichtung.webkarte(s.weg, s.wahl, s.portFehler, s.datei.ausDatei());
            case MOD -> Einrichtung.mod(s.weg, s.wahl, s.schaetzung);
        };

        // The lambdas capture s itself, not the map entry, so a click acts on the session the page
        // was built for.
        zeige(p, seite, Map.of(
                "weiter", a -> weiter(p, s, schritt, a),
                "zurueck", a -> {
                    // Going back keeps what was entered on this page, then shows the previous
                    // step.
                    s.wahl = Einrichtung.antwort(schritt, s.wahl, a::getText);
                    s.index--;
                    zeigeSchritt(p);
                },
                "uebersicht", a -> oeffne(p),
                "schaetzen", a -> schaetze(p, s, a)));
    }

    /** Übernimmt die Antwort; auf der Webkarten-Seite wird vorher der Port geprüft. */
    private void weiter(final Player p, final Sitzung s,
            final Einrichtung.Schritt schritt, final DialogResponseView a) {
        // The answer is stored before the port check, so a rejected port redraws the page with the
        // other inputs kept.
        s.wahl = Einrichtung.antwort(schritt, s.wahl, a::getText);
        if (schritt != Einrichtung.Schritt.WEBKARTE) {
            naechster(p, s);
            return;
        }
        final String eingabe = a.getText("port");
        final String lauscht = s.datei.konf().webserver().adresse();
        // Ohne Doppelpunkt wird auf allen Adressen geprüft.
        final String host = lauscht.contains(":") ? lauscht.substring(0, lauscht.lastIndexOf(':') + 1) : "0.0.0.0:";
        // Both ports are read here, before the task leaves this thread, and portFehler compares
        // the input against them.
        final int eigener = plugin.eigenerPort();
        final int spielPort = plugin.getServer().getPort();
        aussen(() -> {
            // freierPort is evaluated before portFehler runs, whether or not the input is valid.
            final String fehler = Einrichtung.portFehler(eingabe, eigener, spielPort,
                    port -> Ampeln.portFrei(host + port), Ampeln.freierPort(host + "1", 8080, spielPort));
            innen(() -> {
                s.portFehler = fehler;
                if (fehler != null) {
                    zeigeSchritt(p);
                } else {
                    // parseInt runs only when portFehler returned null, so that result must mean
                    // the stripped input is a whole number; otherwise this line throws.
                    s.wahl = Einrichtung.mitPort(s.wahl, Integer.parseInt(eingabe.strip()));
                    naechster(p, s);
                }
            });
        });
    }

    private void naechster(final Player p, final Sitzung s) {
        // With three open steps and index 1, index becomes 2; at index 2 the test 3 < 3 fails and
        // the summary follows.
        if (s.index + 1 < s.weg.offen().size()) {
            s.index++;
            zeigeSchritt(p);
        } else {
            zeigeZusammenfassung(p, s);
        }
    }

    /** Zeigt die Vorschau der Änderungen an config.yml. */
    private void zeigeZusammenfassung(final Player p, final Sitzung s) {
        final List<Setzer.Wunsch> wuensche = Einrichtung.wuensche(s.weg, s.wahl);
        aussen(() -> {
            Einrichtung.Vorschau pruefung;
            try {
                // The dry run uses the current file text and the plugin's check, so edits made
                // while the dialog was open are reflected.
                pruefung = Einrichtung.vorschau(Files.readString(plugin.configDatei(), StandardCharsets.UTF_8),
                        wuensche, plugin::pruefeFuerSetzer);
            } catch (IOException e) {
                // A read failure still gives a summary page, with empty lists and the error as its
                // message.
                pruefung = new Einrichtung.Vorschau(List.of(),
                        "config.yml nicht gelesen: " + e.getMessage(), List.of());
            }
            final Einrichtung.Vorschau vorschau = pruefung;
            // index still points at the last step, so going back from the summary shows that step
            // again.
            innen(() -> zeige(p, Einrichtung.zusammenfassung(vorschau), Map.of(
                    "speichern", a -> speichere(p, s),
                    "zurueck", a -> zeigeSchritt(p),
                    "uebersicht", a -> oeffne(p))));
        });
    }

    /** Schreibt die Wünsche in config.yml und öffnet danach die Übersicht neu. */
    private void speichere(final Player p, final Sitzung s) {
        // Worked out again from the session at click time, not reused from the preview.
        final List<Setzer.Wunsch> wuensche = Einrichtung.wuensche(s.weg, s.wahl);
        final String wer = p.getName();
        aussen(() -> {
            final Einrichtung.Vorschau abgelehnt;
            try {
                // On success the overview reopens with the changed entries, which also drops this
                // session. The next-step hints follow as chat lines with clickable commands.
                final List<String> geaendert = plugin.schreibe(wuensche, wer);
                innen(() -> {
                    oeffne(p, geaendert);
                    Einrichtung.alsNaechstes().forEach(zeile -> p.sendMessage(mitBefehl(zeile)));
                });
                // Returning here means the code below handles only the two caught exceptions.
                return;
            } catch (Setzer.Abgelehnt e) {
                // A refused write shows the reason and the e.vonHand() list; zurueck stays
                // available so the answers can still be changed.
                abgelehnt = new Einrichtung.Vorschau(List.of(), e.getMessage(), e.vonHand());
            } catch (IOException e) {
                // Einzelheiten nur ins Log, der Dialog zeigt eine knappe Meldung.
                plugin.getLogger().log(Level.WARNING, "config.yml nicht geschrieben", e);
                abgelehnt = new Einrichtung.Vorschau(List.of(),
                        "config.yml liess sich nicht schreiben, siehe Log", List.of());
            }
            final Einrichtung.Vorschau ablehnung = abgelehnt;
            // This page has no speichern button, so saving again means going back through a step
            // and the summary.
            innen(() -> zeige(p, Einrichtung.zusammenfassung(ablehnung), Map.of(
                    "zurueck", a -> zeigeSchritt(p),
                    "uebersicht", a -> oeffne(p))));
        });
    }

    /** Unterstreicht den Befehl in der Zeile; ein Klick schlägt ihn im Chat vor. */
    private static Component mitBefehl(final String zeile) {
        // If Einrichtung.befehl returns /hm render for the line Run /hm render now, i is 4 and the
        // parts are Run, the underlined command and now; the first occurrence is used.
        final String befehl = Einrichtung.befehl(zeile);
        if (befehl == null) return Component.text(zeile);
        final int i = zeile.indexOf(befehl);
        return Component.text(zeile.substring(0, i))
                .append(Component.text(befehl)
                        .decorate(TextDecoration.UNDERLINED)
                        .clickEvent(ClickEvent.suggestCommand(befehl)))
                .append(Component.text(zeile.substring(i + befehl.length())));
    }

    /** Lässt den Renderer die Dauer schätzen und zeigt solange eine Warteseite. */
    private void schaetze(final Player p, final Sitzung s, final DialogResponseView a) {
        s.wahl = Einrichtung.antwort(Einrichtung.Schritt.MOD, s.wahl, a::getText);
        final Laeufe laeufe = plugin.laeufe();
        // Takes the first tree that has camera top-north and scale 4 and is neither cinematic nor
        // flat; if there is none, a fixed top-north scale-4 Baum is used, so the estimate always
        // has a tree.
        final Konfiguration.Baum baum = s.datei.konf().baeume().stream()
                .filter(b -> b.kamera().equals("top-north") && Integer.valueOf(4).equals(b.scale())
                        && !b.cinematic() && !b.flat())
                .findFirst().orElse(new Konfiguration.Baum("top-north", "s", 4, false, true, false));
        // A null result means the run started and the callback will fill schaetzung later; any
        // other value is the reason it could not start.
        final String nicht = laeufe == null ? "kein Renderer"
                : laeufe.schaetze(baum, (ticks, ausgang) -> innen(() -> {
                    // A null ticks value means there is no estimate, and ausgang is shown instead.
                    s.schaetzung = ticks != null
                            ? Einrichtung.schaetzung(ticks, plugin.hatGebiete())
                            : "nicht möglich: " + ausgang;
                    // Nur zeigen, wenn die Sitzung noch dieselbe ist.
                    if (sitzungen.get(p.getUniqueId()) == s) zeigeSchritt(p);
                }));
        // An immediate failure redraws the mod page with the reason instead of showing the waiting
        // page.
        if (nicht != null) {
            s.schaetzung = "gerade nicht möglich: " + nicht;
            zeigeSchritt(p);
            return;
        }
        // abbrechen only asks laeufe to stop; any later page comes from the callback above, which
        // draws only while the session is still current.
        zeige(p, Einrichtung.schaetzt(), Map.of("abbrechen", x -> laeufe.brichAb()));
    }

    /** Zeigt eine Seite; Knöpfe wirken nur für denselben Spieler mit Admin-Recht. */
    private void zeige(final Player p, final Einrichtung.Seite seite, final Map<String, Consumer<DialogResponseView>> aktionen) {
        // Pages for players who have left are skipped, including those triggered by late async
        // results.
        if (!p.isOnline()) return;
        final UUID spieler = p.getUniqueId();

        final List<PlainMessageDialogBody> text = seite.zeilen().stream()
                .map(z -> DialogBody.plainMessage(z.farbe() == null
                        ? Component.text(z.text())
                        : Component.text(z.text(), FARBEN.get(z.farbe())), BREITE))
                .toList();

        // Inputs with no options become text fields prefilled with wert and limited to laenge
        // characters. Otherwise element 0 of each option array is its id and element 1 its label,
        // and the option whose id equals wert starts selected.
        final List<DialogInput> eingaben = seite.eingaben().stream()
                .map(e -> e.optionen().isEmpty()
                        ? DialogInput.text(e.id(), Component.text(e.label()))
                                .initial(e.wert()).maxLength(e.laenge()).width(BREITE).build()
                        : DialogInput.singleOption(e.id(), Component.text(e.label()),
                                e.optionen().stream()
                                        .map(o -> SingleOptionDialogInput.OptionEntry.create(
                                                o[0], Component.text(o[1]), o[0].equals(e.wert())))
                                        .toList())
                                .width(BREITE).build())
                .toList();

        final int spalten = Einrichtung.spalten(seite.knoepfe().size());
        final List<ActionButton> knoepfe = seite.knoepfe().stream().map(k -> {
            // Pages with more than four buttons give each one width 176; otherwise the default
            // width applies.
            final ActionButton.Builder knopf = ActionButton.builder(k.farbe() == null
                            ? Component.text(k.text())
                            : Component.text(k.text(), FARBEN.get(k.farbe())))
                    .action(DialogAction.customClick((antwort, wer) -> {
                        // Clicks count only from the player the page was shown to, and only while
                        // that player still has heroicmap.admin. The action is handed to innen so
                        // it runs on the global region thread like the rest of the dialog.
                        if (wer instanceof Player q && q.getUniqueId().equals(spieler) && q.hasPermission("heroicmap.admin")) {
                            // An id missing from the action map does nothing, so a page can show
                            // buttons that have no action here.
                            innen(() -> aktionen.getOrDefault(k.id(), a -> {}).accept(antwort));
                        }
                    }, EINMAL));
            // Bei vielen Knöpfen schmaler.
            return seite.knoepfe().size() > 4 ? knopf.width(176).build() : knopf.build();
        }).toList();

        // The dialog closes after any button, so each action must show a new page or nothing.
        // Escape also closes it and leaves the session in sitzungen until the next overview or
        // vergiss.
        p.showDialog(Dialog.create(f -> f.empty()
                .base(DialogBase.builder(Component.text(seite.titel()))
                        .canCloseWithEscape(true)
                        .afterAction(DialogBase.DialogAfterAction.CLOSE)
                        .body(text)
                        .inputs(eingaben)
                        .build())
                .type(DialogType.multiAction(knoepfe).columns(spalten).build())));
    }
}
