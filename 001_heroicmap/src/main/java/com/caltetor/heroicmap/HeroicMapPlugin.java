/*
 * The plugin's start. onEnable reads config.yml (writing the default when it is missing, keeping
 * the default when it is invalid), finds the renderer, starts the web map and joins the setup
 * dialog, the /heroicmap command, the mod's channel, heads, layers of another map, buttons and the
 * proxy name. lage() gathers what the status lights are drawn from; schreibe is the one way
 * config.yml is changed while the server runs, and what it changed waits for a restart.
 *
 * The mod's channel heroicmap:karte carries one JSON object per message, "art" naming its kind;
 * the README describes them.
 */
package com.caltetor.heroicmap;

import com.caltetor.heroicmap.api.MapButton;
import com.caltetor.heroicmap.api.MapButtonPress;
import com.caltetor.heroicmap.api.Quality;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Das Plugin.
 */
public final class HeroicMapPlugin extends JavaPlugin implements Listener {

    /**
     * Set once in onEnable, either from config.yml or from the jar's copy, and read by the
     * repeating async tasks; volatile makes the value written at start visible to those threads.
     */
    private volatile Konfiguration konf;
    /**
     * Null exactly when ohneRenderer holds a reason, because onEnable either sets that reason or
     * builds this object, never both; the render and update commands rely on this.
     */
    private Laeufe laeufe;
    /**
     * The reason there is no renderer, shown by the render and update commands and passed to lage
     * for the status lights.
     */
    private String ohneRenderer;
    private EinrichtungDialog dialog;
    private Gebiete gebiete;
    private Nexo nexo;
    /** Die Gebiete mit eigener Stufe, die andere Plugins gesetzt haben: Ebene auf Gebiete. */
    private final Map<String, List<Gebiete.Gebiet>> gebieteJeEbene = new ConcurrentHashMap<>();
    /**
     * Every repeating task onEnable starts goes in here so that onDisable can cancel them all.
     */
    private final List<ScheduledTask> aufgaben = new CopyOnWriteArrayList<>();
    private Webserver webserver;
    /**
     * Null when token.geheimnis could not be read; then the webserver is not started and lage
     * reports the missing secret.
     */
    private byte[] geheimnis;
    private Knoepfe knoepfe;
    private Koepfe koepfe;
    private Proxyname proxyname;
    /**
     * Only built when karte.von is set; zeigt and raeumeKoepfe treat null as having no layers from
     * another map.
     */
    private KarteVon karteVon;
    /** Was ein Knopf beim Druck aufruft, je Kennung. */
    private final Map<String, Consumer<MapButtonPress>> druecker = new ConcurrentHashMap<>();
    /** Wann ein Spieler zuletzt ein Token der Webkarte bekam. */
    private final Map<UUID, Long> zuletztToken = new ConcurrentHashMap<>();

    /** Der Kanal des Mods. */
    static final String KANAL = "heroicmap:karte";
    /** So lange bekommt ein Spieler kein neues Token der Webkarte. */
    static final long TOKEN_RUHE_MS = 10_000;
    /** Was seit dem Start in config.yml geändert wurde und erst nach dem Neustart gilt. */
    private final List<String> wartet = new CopyOnWriteArrayList<>();

    /**
     * Steps run in a fixed order: configuration, renderer, repeating tasks, webserver, buttons and
     * heads, plugin channels, the other map, and the event listener last, so no join, quit or
     * disable event can reach a handler before the fields it uses are set.
     */
    @Override
    public void onEnable() {
        // saveDefaultConfig copies the jar's config.yml into the data folder; an existing file is
        // left alone and only parsed below.
        if (!Files.exists(configDatei())) {
            saveDefaultConfig();
            getLogger().info("config.yml fehlte, die Vorgabe liegt jetzt in " + configDatei());
        }
        try {
            // Parsing from a UTF-8 string keeps the file's encoding fixed; an
            // IllegalArgumentException from Konfiguration.lies lands in the same catch as a YAML
            // error.
            YamlConfiguration c = new YamlConfiguration();
            c.loadFromString(Files.readString(configDatei(), StandardCharsets.UTF_8));
            konf = lies(c);
            getLogger().info("config.yml gelesen: " + konf.baeume().size() + " Bäume ("
                    + String.join(", ", konf.baeume().stream().map(Konfiguration.Baum::ordner).toList())
                    + "), Webkarte " + (konf.webserver().an() ? "an auf " + konf.webserver().adresse() : "aus")
                    + ", Updates " + (konf.updateMinuten() > 0 ? "alle " + konf.updateMinuten() + " min" : "aus"));
        } catch (IOException | InvalidConfigurationException | IllegalArgumentException e) {
            getLogger().severe("config.yml ist ungültig: " + e.getMessage()
                    + "; bis sie korrigiert ist, gilt die Vorgabe. /heroicmap setup zeigt mehr.");
            // vorgabe throws IllegalStateException if the jar's own copy is unreadable, so
            // enabling fails rather than running with no configuration.
            konf = vorgabe();
        }
        // Three outcomes: a blank path and a missing or non-executable file each leave a reason in
        // ohneRenderer, and only an executable path creates laeufe.
        String binaer = konf.renderer();
        if (binaer.isBlank()) {
            ohneRenderer = "renderer.binary ist leer: für diese Plattform liegt kein Renderer bei";
        } else if (!Files.isExecutable(Path.of(binaer))) {
            ohneRenderer = "renderer.binary " + binaer + " gibt es nicht oder ist nicht ausführbar";
        } else {
            // this::vorLauf is handed over so each run can ask for the extra arguments just before
            // it starts.
            laeufe = new Laeufe(Path.of(binaer), konf, getLogger(), this::vorLauf);
        }
        // The data folder is plugins/<plugin>, so two steps up from it is the server's folder,
        // which Nexo and Proxyname.hinterProxy look into.
        Path server = getDataFolder().toPath().toAbsolutePath().getParent().getParent();
        gebiete = new Gebiete(getDataFolder().toPath().resolve("gebiete.json"), getLogger());
        nexo = konf.nexo() ? new Nexo(server, getDataFolder().toPath().resolve("nexo"), getLogger()) : null;
        if (konf.gebiete()) {
            // Every second the areas are checked against a Map.copyOf snapshot, so setQualityAreas
            // can replace entries while a check runs without changing what that check sees.
            aufgaben.add(getServer().getAsyncScheduler().runAtFixedRate(this,
                    t -> gebiete.pruefe(Map.copyOf(gebieteJeEbene), installiert(), Instant.now()), 1, 1, TimeUnit.SECONDS));
        }
        // With an initial delay equal to the period, the first automatic update comes one interval
        // after start, for example 30 minutes after start with updateMinuten 30, not at once.
        if (laeufe != null && konf.updateMinuten() > 0) {
            aufgaben.add(getServer().getAsyncScheduler().runAtFixedRate(this, t -> {
                String nicht = laeufe.aktualisiere(getLogger()::info);
                if (nicht != null) getLogger().info("Update übersprungen: " + nicht);
            }, konf.updateMinuten(), konf.updateMinuten(), TimeUnit.MINUTES));
        }
        if (ohneRenderer != null) {
            getLogger().warning("Kein Renderer: " + ohneRenderer);
        }
        Path geheimnisDatei = getDataFolder().toPath().resolve("token.geheimnis");
        try {
            geheimnis = Webserver.geheimnis(geheimnisDatei);
        } catch (IOException e) {
            getLogger().warning("token.geheimnis nicht lesbar: " + e.getMessage());
        }
        // The webserver also needs a renderer and the secret: its constructor gets the renderer
        // binary's path, and tokens are signed with geheimnis.
        if (konf.webserver().an() && laeufe != null && geheimnis != null) {
            webserver = new Webserver(Path.of(binaer), konf, geheimnisDatei, getLogger(), this::fuerWeb);
            webserver.starte();
        }
        knoepfe = new Knoepfe();
        koepfe = new Koepfe(konf.kacheln(), URI.create(konf.skins()), getLogger());
        // When a head arrives, its texture hash is turned into a name; the webserver is told only
        // when it runs and a name came back.
        koepfe.beiNeuemKopf(h -> {
            String name = koepfe.ausTextur(h, Instant.now());
            if (webserver != null && name != null) webserver.neuerKopf(h, name);
        });
        proxyname = new Proxyname(Proxyname.hinterProxy(server));
        var boten = getServer().getMessenger();
        // Both channels, the mod's and the proxy's, are registered in both directions, since the
        // plugin asks and answers on each.
        boten.registerOutgoingPluginChannel(this, KANAL);
        boten.registerIncomingPluginChannel(this, KANAL, (kanal, p, nachricht) -> vomMod(p, nachricht));
        boten.registerOutgoingPluginChannel(this, Proxyname.KANAL);
        boten.registerIncomingPluginChannel(this, Proxyname.KANAL, (kanal, p, nachricht) -> {
            if (proxyname.antwort(p.getUniqueId(), nachricht)) getLogger().info("Der Proxy nennt diesen Server " + proxyname.name());
        });
        // Ein Kopf je Tick aus der Warteschlange.
        aufgaben.add(getServer().getAsyncScheduler().runAtFixedRate(this, t -> koepfe.holeEinen(Instant.now()), 50, 50, TimeUnit.MILLISECONDS));
        // Once a second Proxyname decides whether the time for a proxy answer has run out; the
        // line about running without a proxy is logged only when ohneProxy says so.
        aufgaben.add(getServer().getAsyncScheduler().runAtFixedRate(this, t -> {
            if (proxyname.ohneProxy(System.currentTimeMillis())) getLogger().info(Proxyname.ohneProxyZeile(konf.karte()));
        }, 1, 1, TimeUnit.SECONDS));
        // Old heads are first cleaned one minute after start, then every 60 minutes.
        aufgaben.add(getServer().getAsyncScheduler().runAtFixedRate(this, t -> raeumeKoepfe(), 1, 60, TimeUnit.MINUTES));
        // Trailing slashes are cut from karte.von, so a base given with or without a closing slash
        // yields the same requests.
        if (!konf.karte().von().isEmpty()) {
            // The dimension is that of the loaded world whose folder matches the configured world
            // after normalising both paths; with no match it is minecraft:overworld, and
            // Ebenen.version folds it into each layer's stamp.
            karteVon = new KarteVon(konf.karte().von().replaceAll("/+$", ""), getServer().getWorlds().stream()
                    .filter(w -> w.getWorldFolder().toPath().toAbsolutePath().normalize().equals(konf.welt().toAbsolutePath().normalize()))
                    .findFirst().map(HeroicMapPlugin::dimension).orElse("minecraft:overworld"));
            // An initial delay of 0 fetches the layers right away, then every 30 seconds.
            aufgaben.add(getServer().getAsyncScheduler().runAtFixedRate(this, t -> holeEbenen(), 0, 30, TimeUnit.SECONDS));
        }
        dialog = new EinrichtungDialog(this);
        getServer().getPluginManager().registerEvents(this, this);
    }

    /** Holt die Ebenen der anderen Karte, schreibt sie unter die Kacheln und meldet Fehler einmal. */
    private void holeEbenen() {
        // Filled by karteVon.hole and by the catch below; the list is empty when the fetch went
        // through without problems.
        ArrayList<String> fehler = new ArrayList<>();
        try {
            // Only when hole returns true are the buttons marked changed and the files under the
            // tiles rewritten; otherwise the files on disk stay as they are.
            if (karteVon.hole(fehler)) {
                knoepfe.geaendert();
                schreibeEbenen(karteVon.stand());
            }
        } catch (IOException e) {
            fehler.add(e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        Instant jetzt = Instant.now();
        // Runs even after a failed fetch, so heads named by the layers held so far are still asked
        // for.
        Koepfe.genannt(karteVon.stand()).forEach(h -> koepfe.ausTextur(h, jetzt));
        // meldung decides whether this result is logged at all and at what level; null means
        // nothing is written to the log.
        Level stufe = karteVon.meldung(fehler, karteVon.stand().size(), jetzt);
        if (stufe != null) {
            getLogger().log(stufe, fehler.isEmpty() ? "Ebenen von " + konf.karte().von() + ": " + karteVon.stand().size()
                    : "Ebenen von " + konf.karte().von() + ": " + String.join("; ", fehler));
        }
    }

    /** Die Ebenen so unter tiles, wie die Webkarte sie liest: layers.json und layers/<mod>/... */
    private void schreibeEbenen(List<Ebenen.Ebene> ebenen) throws IOException {
        // An empty subfolder makes the tile folder itself the boundary, so every write here must
        // land strictly below konf.kacheln().
        EbenenSchreiber schreiber = new EbenenSchreiber(konf.kacheln(), "");
        JsonArray liste = new JsonArray();
        for (Ebenen.Ebene e : ebenen) {
            // The layer id is split at its first colon: id mymod:shops gives folder layers/mymod
            // and file shops.json, and its images go below that folder under their own relative
            // paths.
            Path ordner = konf.kacheln().resolve("layers").resolve(e.id().substring(0, e.id().indexOf(':')));
            schreiber.schreibe(ordner.resolve(e.id().substring(e.id().indexOf(':') + 1) + ".json"),
                    e.json().toString().getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, byte[]> b : e.bilder().entrySet()) schreiber.schreibe(ordner.resolve(b.getKey()), b.getValue());
            // Only id and version go into the list; the web map can compare the version with what
            // it holds and fetch the layer file when the stamp has changed.
            JsonObject o = new JsonObject();
            o.addProperty("id", e.id());
            o.addProperty("version", e.version());
            liste.add(o);
        }
        JsonObject alle = new JsonObject();
        alle.add("layers", liste);
        // layers.json is written after every layer file and image, and each schreibe returns only
        // once its file lies in place, so the list never names a layer whose files are not yet
        // written.
        schreiber.schreibe(konf.kacheln().resolve("layers.json"), alle.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Räumt alte Köpfe weg; die in Ebenen genannten bleiben. */
    private void raeumeKoepfe() {
        Instant jetzt = Instant.now();
        // The named texture hashes are mapped to head names, and hashes without a name yet are
        // dropped; these names are passed to raeumeAuf as the heads to keep.
        Set<String> genannt = karteVon == null ? Set.of() : Koepfe.genannt(karteVon.stand()).stream()
                .map(h -> koepfe.ausTextur(h, jetzt)).filter(java.util.Objects::nonNull).collect(Collectors.toSet());
        try {
            koepfe.raeumeAuf(jetzt, genannt);
        } catch (IOException e) {
            getLogger().warning("Köpfe nicht aufgeräumt: " + e.getMessage());
        }
    }

    @EventHandler
    public void betreten(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        long ms = System.currentTimeMillis();
        // A player without a skin URL gets no head fetched, but the proxy question below still
        // runs.
        URL skin = p.getPlayerProfile().getTextures().getSkin();
        // The skin is fetched off the main thread; after koepfe.betreten returns, the online check
        // runs on the global region scheduler.
        if (skin != null) getServer().getAsyncScheduler().runNow(this, t -> {
            koepfe.betreten(p.getUniqueId(), skin);
            // Wer während des Holens ging, behält keinen Kopf.
            getServer().getGlobalRegionScheduler().execute(this, () -> {
                // The quit handler may already have called verlassen before the fetch finished,
                // which would leave a head behind; this second check removes it.
                if (!p.isOnline()) koepfe.verlassen(p.getUniqueId());
            });
        });
        // Proxyname decides per player and time whether to ask the proxy; after asking, ohneKanal
        // is called with the same time.
        if (proxyname.frage(p.getUniqueId(), ms)) {
            p.sendPluginMessage(this, Proxyname.KANAL, Proxyname.frage());
            proxyname.ohneKanal(ms);
        }
    }

    @EventHandler
    public void ausgeschaltet(PluginDisableEvent e) {
        // Button ids start with the lower-cased plugin name and a colon, so prefix mymod: removes
        // that plugin's handlers and leaves one named mymodextra alone.
        String modname = e.getPlugin().getName().toLowerCase(Locale.ROOT);
        knoepfe.entferne(modname);
        druecker.keySet().removeIf(id -> id.startsWith(modname + ":"));
    }

    /** Eine Nachricht des Mods auf seinem Kanal. */
    private void vomMod(Player p, byte[] nachricht) {
        // Ebenen.lies throws a JsonParseException for broken JSON and an IllegalStateException for
        // a non-object; both are RuntimeExceptions, so such messages are dropped without an
        // answer.
        JsonObject n;
        try {
            n = Ebenen.lies(new String(nachricht, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return;
        }
        // A missing or non-string art becomes "", which falls to the default branch and is
        // ignored.
        String art = n.get("art") instanceof JsonPrimitive a && a.isString() ? a.getAsString() : "";
        switch (art) {
            case "hallo" -> {
                long ms = System.currentTimeMillis();
                // Fragt gerade der Proxy, wartet der Willkommen-Block auf seine Antwort.
                if (proxyname.wartet(ms)) {
                    // Waiting Proxyname.FRIST_MS gives the proxy time to answer, so the welcome
                    // block can carry the server name it reports.
                    getServer().getAsyncScheduler().runDelayed(this, t -> sende(p, willkommen(p)), Proxyname.FRIST_MS, TimeUnit.MILLISECONDS);
                } else {
                    sende(p, willkommen(p));
                }
            }
            case "web" -> sende(p, webAntwort(p, System.currentTimeMillis()));
            case "knoepfe", "druecke" -> {
                String ebene = text(n, "ebene");
                String objekt = text(n, "objekt");
                // Both kinds need ebene and objekt as strings; a message without them gets no
                // answer.
                if (ebene == null || objekt == null) return;
                if (art.equals("knoepfe")) {
                    JsonObject a = new JsonObject();
                    a.addProperty("art", "knoepfe");
                    a.addProperty("ebene", ebene);
                    a.addProperty("objekt", objekt);
                    JsonArray bloecke = new JsonArray();
                    // The list of blocks is built for this player, so two players may get
                    // different buttons on the same object.
                    knoepfe.bloecke(p.getUniqueId(), ebene, objekt).forEach(bloecke::add);
                    a.add("knoepfe", bloecke);
                    sende(p, a);
                    return;
                }
                // String.valueOf turns a missing knopf field into the text "null", which is then
                // looked up like any other button name.
                Knoepfe.Gedrueckt g = knoepfe.angehaengt(String.valueOf(text(n, "knopf")), ebene, objekt, p.getUniqueId());
                if (g != null) drueckt(g, p.getUniqueId(), ebene, objekt);
            }
            default -> { }
        }
    }

    /** Gibt einen Druck dem Plugin, dem der Knopf gehört. */
    private void drueckt(Knoepfe.Gedrueckt g, UUID spieler, String ebene, String objekt) {
        // No handler is found when the owning plugin was disabled, since ausgeschaltet removed it;
        // the press is then dropped.
        Consumer<MapButtonPress> d = druecker.get(g.knopf().id());
        if (d != null) d.accept(new MapButtonPress(g.knopf(), spieler, ebene, objekt, g.an()));
    }

    /**
     * Eine Frage der Webkarte für den Spieler, den ihr Token nennt: die Knöpfe an den Objekten der
     * Ebenen, die sie zeigt, mit ihrem Stand; sein Kopf; ein Druck, der wie einer aus dem Mod geht.
     */
    private JsonObject fuerWeb(JsonObject f) {
        // UUID.fromString throws IllegalArgumentException when spieler is missing or not a UUID,
        // the same exception the default branch throws for an unknown question.
        UUID spieler = UUID.fromString(String.valueOf(text(f, "spieler")));
        JsonObject a = new JsonObject();
        switch (String.valueOf(text(f, "art"))) {
            case "knoepfe" -> {
                // stand lets the web map tell whether the buttons changed since its last question.
                a.addProperty("stand", knoepfe.stand());
                JsonArray k = new JsonArray();
                knoepfe.fuerWeb(spieler, this::zeigt).forEach(k::add);
                a.add("knoepfe", k);
            }
            case "kopf" -> a.addProperty("kopf", koepfe.von(spieler));
            case "druecke" -> {
                // The press arrives as a JSON string inside the question and is parsed a second
                // time; it must be a JSON object, or Ebenen.lies throws.
                JsonObject d = Ebenen.lies(String.valueOf(text(f, "druck")));
                String ebene = text(d, "ebene");
                String objekt = text(d, "objekt");
                Knoepfe.Gedrueckt g = ebene == null || objekt == null ? null
                        : knoepfe.angehaengt(String.valueOf(text(d, "knopf")), ebene, objekt, spieler);
                // The button handler runs on the global region scheduler, not on the thread that
                // answers the web map.
                if (g != null) getServer().getGlobalRegionScheduler().execute(this, () -> drueckt(g, spieler, ebene, objekt));
                // The answer only tells whether a button was found, not whether its handler ran.
                a.addProperty("gedrueckt", g != null);
            }
            default -> throw new IllegalArgumentException("keine Frage: " + text(f, "art"));
        }
        return a;
    }

    /** Ob die Webkarte das Objekt zeigt: es steht in einer Ebene unter ihren Kacheln. */
    private boolean zeigt(String ebene, String objekt) {
        // An object is shown only if a layer with exactly that id holds an objects list with an
        // object whose string id matches; without another map nothing is shown.
        return karteVon != null && karteVon.stand().stream().filter(e -> e.id().equals(ebene))
                .anyMatch(e -> e.json().get("objects") instanceof JsonArray o && o.asList().stream()
                        .anyMatch(x -> x instanceof JsonObject j && objekt.equals(text(j, "id"))));
    }

    private static String text(JsonObject o, String feld) {
        return o.get(feld) instanceof JsonPrimitive x && x.isString() ? x.getAsString() : null;
    }

    private void sende(Player p, JsonObject n) {
        // Checked because a send may come late, as the delayed welcome block does, after the
        // player has left.
        if (p.isOnline()) p.sendPluginMessage(this, KANAL, n.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Die Adresse der Webkarte, wie der Spieler sie erreicht. */
    private String adresse(Player p) {
        // A configured url wins, with trailing slashes cut off.
        Konfiguration.Webserver w = konf.webserver();
        if (!w.url().isEmpty()) return w.url().replaceAll("/+$", "");
        String host = w.adresse().substring(0, w.adresse().lastIndexOf(':'));
        // A wildcard bind address cannot be reached as such, so the host the player used to
        // connect is taken instead.
        if (host.equals("0.0.0.0") || host.equals("[::]")) host = p.getVirtualHost().getHostString();
        // A configured certificate means https; oeffentlicherPort replaces the listening port when
        // it is above 0.
        return (w.zertifikat() == null ? "http://" : "https://") + host + ":" + (w.oeffentlicherPort() > 0 ? w.oeffentlicherPort() : w.port());
    }

    /** Der Willkommen-Block für einen Spieler mit dem Mod. */
    private JsonObject willkommen(Player p) {
        JsonObject w = new JsonObject();
        w.addProperty("art", "willkommen");
        // web is true only while the webserver exists and reports ready; basis and token depend on
        // it.
        boolean bereit = webserver != null && webserver.bereit();
        w.addProperty("web", bereit);
        Proxyname.nenne(w, konf.karte(), proxyname.name());
        JsonObject uids = new JsonObject();
        for (World welt : getServer().getWorlds()) {
            // Each world is keyed by its dimension name, so two worlds with the same environment
            // share a key and the later one in the list wins.
            uids.addProperty(dimension(welt), welt.getUID().toString());
        }
        w.add("uids", uids);
        JsonArray baeume = new JsonArray();
        // A tree is listed only when marked for download and its manifest file already lies under
        // the tiles, so trees not yet rendered are left out.
        konf.baeume().stream().filter(Konfiguration.Baum::download)
                .filter(b -> Files.isRegularFile(konf.kacheln().resolve(b.ordner()).resolve("manifest")))
                .forEach(b -> baeume.add(b.ordner()));
        if (bereit) {
            w.addProperty("basis", adresse(p) + "/tiles");
            if (!baeume.isEmpty()) {
                w.add("baeume", baeume);
                // A token is sent only when at least one tree can be downloaded.
                w.addProperty("token", Webserver.token(geheimnis, p.getUniqueId(), Instant.now()));
            }
        }
        return w;
    }

    private static String dimension(World welt) {
        // Every environment other than NETHER and THE_END counts as the overworld.
        return switch (welt.getEnvironment()) {
            case NETHER -> "minecraft:the_nether";
            case THE_END -> "minecraft:the_end";
            default -> "minecraft:overworld";
        };
    }

    /** Die Antwort auf die Frage nach der Webkarte: ein Token, oder warum nicht. */
    private JsonObject webAntwort(Player p, long ms) {
        JsonObject a = new JsonObject();
        a.addProperty("art", "web");
        Long zuletzt = zuletztToken.get(p.getUniqueId());
        // Checks run in order: permission, then webserver, then rate, so a player without
        // permission is told permission even when the webserver is down.
        String grund = !p.hasPermission("heroicmap.web") ? "permission"
                : webserver == null || !webserver.bereit() ? "webserver"
                : zuletzt != null && ms - zuletzt < TOKEN_RUHE_MS ? "rate" : null;
        a.addProperty("erlaubt", grund == null);
        if (grund == null) {
            // The time is stored only when a token is given, so refused requests do not push the
            // next allowed one further away.
            zuletztToken.put(p.getUniqueId(), ms);
            a.addProperty("token", Webserver.token(geheimnis, p.getUniqueId(), Instant.ofEpochMilli(ms)));
        } else {
            a.addProperty("grund", grund);
            // The remaining wait is rounded up to whole seconds: with the last token 3500 ms ago,
            // (10000 - 3500 + 999) / 1000 gives 7.
            if (grund.equals("rate")) a.addProperty("wieder", (TOKEN_RUHE_MS - (ms - zuletzt) + 999) / 1000);
        }
        return a;
    }

    /**
     * Ein Knopf eines anderen Plugins für Objekte seiner Ebenen; {@code onPress} bekommt jeden Druck.
     * Derselbe Name gibt denselben Knopf. Die Knöpfe eines Plugins gehen, wenn es ausgeschaltet wird.
     *
     * @throws IllegalArgumentException wenn Name oder Beschriftung nicht taugen
     */
    public MapButton createButton(Plugin owner, String name, String de, String en, Consumer<MapButtonPress> onPress) {
        // The owner's name is lower-cased, matching the prefix ausgeschaltet uses to remove the
        // plugin's buttons.
        MapButton k = knoepfe.knopf(owner.getName().toLowerCase(Locale.ROOT), name, de, en);
        // put replaces an earlier handler, so when the same name is created again the newest
        // onPress gets the presses.
        druecker.put(k.id(), onPress);
        return k;
    }

    @Override
    public void onDisable() {
        // The repeating tasks are cancelled first, then the webserver is stopped and any renderer
        // run is cancelled.
        aufgaben.forEach(ScheduledTask::cancel);
        if (webserver != null) {
            webserver.stoppe();
        }
        if (laeufe != null) {
            laeufe.brichAb();
        }
    }

    /** Die Konfiguration aus der config.yml im Jar. */
    private Konfiguration vorgabe() {
        // Reads the config.yml bundled in the jar, parsed the same way as the file on disk.
        try (InputStream in = getResource("config.yml")) {
            YamlConfiguration c = new YamlConfiguration();
            c.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return lies(c);
        } catch (IOException | InvalidConfigurationException e) {
            throw new IllegalStateException("die config.yml im Jar ist nicht lesbar", e);
        }
    }

    @EventHandler
    public void verlassen(PlayerQuitEvent e) {
        // Forgets the player's setup dialog state and removes their head.
        dialog.vergiss(e.getPlayer().getUniqueId());
        koepfe.verlassen(e.getPlayer().getUniqueId());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false lets Bukkit show the command's usage.
        if (args.length == 0) {
            return false;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "setup" -> {
                if (sender instanceof Player p) {
                    dialog.oeffne(p);
                } else {
                    sender.sendMessage("/heroicmap setup gibt es nur im Spiel.");
                }
                return true;
            }
            case "set" -> {
                // The words after set are parsed at once; only the writing to config.yml is moved
                // off the main thread.
                Setzer.Wunsch w = wunsch(Arrays.copyOfRange(args, 1, args.length));
                if (w == null) {
                    return false;
                }
                getServer().getAsyncScheduler().runNow(this, t -> setze(sender, w));
                return true;
            }
            case "render", "update" -> {
                if (laeufe == null) {
                    sender.sendMessage("Kein Renderer: " + ohneRenderer);
                } else if (args.length > 2 || args[0].equals("update") && args.length > 1) {
                    return false;
                } else {
                    String nicht = args[0].equals("update") ? laeufe.aktualisiere(sender::sendMessage)
                            : laeufe.zeichne(args.length == 2 ? args[1] : null, sender::sendMessage);
                    // The line about quality areas is added only when gebiete.zeile returns one.
                    String zeile = gebiete.zeile(hatGebiete());
                    sender.sendMessage(nicht == null ? "Der Renderer zeichnet." + (zeile == null ? "" : " " + zeile)
                            : "Nicht gestartet: " + nicht);
                }
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /** Was ein Lauf zusätzlich bekommt; läuft kurz vor ihm, nicht auf dem Hauptfaden. */
    private List<String> vorLauf() {
        // Arguments are added in order: the areas file, each configured asset folder, the Nexo
        // pack, then --client-jar.
        ArrayList<String> zusatz = new ArrayList<>();
        // fuerLauf returns null when there is no areas file for this run, and nothing is added
        // then.
        Path datei = gebiete.fuerLauf(hatGebiete());
        if (datei != null) zusatz.addAll(List.of("--areas", datei.toString()));
        konf.assets().forEach(a -> zusatz.addAll(List.of("--assets", a.toString())));
        // bereite may return null, and then no pack is passed.
        Path pack = nexo == null ? null : nexo.bereite();
        if (pack != null) zusatz.addAll(List.of("--assets", pack.toString()));
        // --client-jar is passed only when the client jar was agreed to in the configuration.
        if (konf.clientJar().zugestimmt()) zusatz.add("--client-jar");
        return zusatz;
    }

    /** Die Namen der Plugins, klein geschrieben, wie die Ebenen sie führen. */
    private Set<String> installiert() {
        // Lower-cased like owner names in setQualityAreas, so gebiete.pruefe can match layer keys
        // against installed plugins.
        return Arrays.stream(getServer().getPluginManager().getPlugins()).map(p -> p.getName().toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
    }

    /**
     * Setzt die Gebiete mit eigener Qualität einer Ebene eines Plugins; eine leere Liste nimmt sie
     * weg. Jedes Gebiet: id, Stufe und die Vielecke als JSON {@code [{"outer":[[x,z],...],"holes":[...]}]}.
     *
     * @throws IllegalArgumentException wenn Ebene, id oder Vielecke nicht taugen
     */
    public void setQualityAreas(Plugin owner, String layer, Map<String, Quality> quality, Map<String, String> polygons) {
        String modname = owner.getName().toLowerCase(Locale.ROOT);
        // Plugin name and layer must each pass EbenenPruefung.teil, the rule for layer path parts.
        if (!EbenenPruefung.teil(modname) || !EbenenPruefung.teil(layer)) {
            throw new IllegalArgumentException("Ebene " + modname + ":" + layer + " taugt nicht");
        }
        ArrayList<Gebiete.Gebiet> liste = new ArrayList<>();
        quality.forEach((id, stufe) -> {
            // Each area needs a valid id and a polygons entry that parses as a JSON array; a
            // missing entry becomes "", which does not give an array, so the call throws.
            if (!EbenenPruefung.teil(id) || !(JsonParser.parseString(polygons.getOrDefault(id, "")) instanceof JsonArray v)) {
                throw new IllegalArgumentException("Gebiet " + id + ": id oder Vielecke taugen nicht");
            }
            liste.add(new Gebiete.Gebiet(id, stufe, v));
        });
        // Keys are owner:layer; an empty quality map removes that layer's areas.
        if (liste.isEmpty()) gebieteJeEbene.remove(modname + ":" + layer);
        else gebieteJeEbene.put(modname + ":" + layer, List.copyOf(liste));
    }

    /** Der Wunsch aus den Worten nach set; null, wenn sie keinen ergeben. */
    static Setzer.Wunsch wunsch(String[] w) {
        // The words after set: set web an gives ["web","an"] and Web(true); set port 8123 gives
        // Port(8123).
        if (w.length == 0) {
            return null;
        }
        // web and mod take exactly one more word, an or aus; anything else gives null.
        boolean an = w.length > 1 && w[1].equals("an");
        boolean anAus = w.length == 2 && (an || w[1].equals("aus"));
        try {
            return switch (w[0]) {
                case "web" -> anAus ? new Setzer.Wunsch.Web(an) : null;
                case "mod" -> anAus ? new Setzer.Wunsch.Mod(an) : null;
                case "port" -> w.length == 2 ? new Setzer.Wunsch.Port(Integer.parseInt(w[1])) : null;
                case "texturen" -> w.length == 1 ? new Setzer.Wunsch.Texturen() : null;
                case "aussehen" -> aussehen(w);
                default -> null;
            };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** aussehen kamera [cinematic an|aus] [scale n] */
    private static Setzer.Wunsch aussehen(String[] w) {
        // Expects aussehen, a camera name, then pairs of option and value, so the length must be
        // even and at least 2.
        if (w.length < 2 || w.length % 2 != 0) {
            return null;
        }
        boolean cinematic = false;
        Integer scale = null;
        // ["aussehen","top","scale","4"] gives Aussehen("top", false, 4); an option not named
        // cinematic or scale returns null.
        for (int i = 2; i < w.length; i += 2) {
            switch (w[i]) {
                // Any value other than an counts as off.
                case "cinematic" -> cinematic = w[i + 1].equals("an");
                case "scale" -> scale = Integer.valueOf(w[i + 1]);
                default -> {
                    return null;
                }
            }
        }
        return new Setzer.Wunsch.Aussehen(w[1], cinematic, scale);
    }

    private void setze(CommandSender sender, Setzer.Wunsch w) {
        try {
            // Runs on an async thread; schreibe is synchronized, so two set commands never write
            // config.yml at the same time.
            List<String> geaendert = schreibe(List.of(w), sender.getName());
            if (geaendert.isEmpty()) {
                sender.sendMessage("Nichts zu ändern: Es steht schon so in config.yml.");
            } else {
                geaendert.forEach(a -> sender.sendMessage("Geändert: " + a));
                sender.sendMessage("Das gilt nach dem Neustart des Servers.");
            }
        } catch (Setzer.Abgelehnt e) {
            sender.sendMessage("Nicht geändert: " + e.getMessage());
            // vonHand holds lines to enter by hand; they are sent only when there are any.
            if (!e.vonHand().isEmpty()) {
                sender.sendMessage("Von Hand in config.yml:");
                e.vonHand().forEach(sender::sendMessage);
            }
        } catch (IOException e) {
            getLogger().warning("config.yml nicht geschrieben: " + e.getMessage());
            sender.sendMessage("config.yml liess sich nicht schreiben, siehe Log.");
        }
    }

    /** Schreibt die Wünsche in config.yml; was sich änderte, wartet auf den Neustart. */
    synchronized List<String> schreibe(List<Setzer.Wunsch> wuensche, String wer) throws Setzer.Abgelehnt, IOException {
        // Setzer.setze checks the changed configuration with pruefeFuerSetzer; only changed
        // entries come back and are logged.
        List<String> geaendert = Setzer.setze(configDatei(), wuensche, this::pruefeFuerSetzer).aenderungen();
        if (!geaendert.isEmpty()) {
            getLogger().info(wer + " ändert config.yml: " + String.join("; ", geaendert));
            // Kept for lage, so the status lights can show what waits for a restart.
            wartet.addAll(geaendert);
        }
        return geaendert;
    }

    /** Wirft IllegalArgumentException, wenn die Konfiguration so nicht taugt. */
    void pruefeFuerSetzer(YamlConfiguration c) {
        // The result is discarded; the call is made for the IllegalArgumentException that
        // Konfiguration.lies throws on an invalid configuration.
        lies(c);
    }

    Konfiguration lies(YamlConfiguration c) {
        // Paths are resolved against the data folder and the main world's folder.
        return Konfiguration.lies(c, getDataFolder().toPath(), hauptwelt().getWorldFolder().toPath());
    }

    private World hauptwelt() {
        // The main world is the first in the server's list of worlds.
        return getServer().getWorlds().getFirst();
    }

    Path configDatei() {
        return getDataFolder().toPath().resolve("config.yml");
    }

    /** Alle Befunde für die Ampeln, aus dem laufenden Plugin. */
    Ampeln.Lage lage() {
        // Copies are taken so the status lights work on a fixed snapshot while runs and tasks go
        // on.
        Map<String, String> letzte = laeufe == null ? Map.of() : Map.copyOf(laeufe.letzte());
        return new Ampeln.Lage(konf, ohneRenderer, letzte, webserver == null ? null : webserver.zustand(),
                webserver != null && webserver.bereit(), geheimnis != null,
                getServer().getPluginManager().isPluginEnabled("voicechat"),
                !hauptwelt().isAutoSave(), getServer().getPort(), List.copyOf(wartet));
    }

    /** Der Port, auf dem der Webserver dieses Plugins gerade lauscht; 0 ohne. */
    int eigenerPort() {
        // Asks the running webserver, so it is 0 whenever the webserver was not started.
        return webserver == null ? 0 : webserver.port();
    }

    /** Null ohne Renderer. */
    Laeufe laeufe() {
        // Null exactly when ohneRenderer gives the reason.
        return laeufe;
    }

    boolean hatGebiete() {
        // Whether quality areas are enabled in the configuration; render, vorLauf and the
        // command's status line all read it.
        return konf.gebiete();
    }
}
