/*
 * The plugin's start. onEnable reads config.yml (writing the default when it is missing, keeping
 * the default when it is invalid), finds the renderer and joins the setup dialog and the
 * /heroicmap command. lage() gathers what the status lights are drawn from; schreibe is the one
 * way config.yml is changed while the server runs, and what it changed waits for a restart.
 */
package com.caltetor.heroicmap;

import com.caltetor.heroicmap.api.Quality;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.IOException;
import java.io.InputStream;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Das Plugin.
 */
public final class HeroicMapPlugin extends JavaPlugin implements Listener {

    private volatile Konfiguration konf;
    private Laeufe laeufe;
    private String ohneRenderer;
    private EinrichtungDialog dialog;
    private Gebiete gebiete;
    private Nexo nexo;
    /** Die Gebiete mit eigener Stufe, die andere Plugins gesetzt haben: Ebene auf Gebiete. */
    private final Map<String, List<Gebiete.Gebiet>> gebieteJeEbene = new ConcurrentHashMap<>();
    private final List<ScheduledTask> aufgaben = new CopyOnWriteArrayList<>();
    /** Was seit dem Start in config.yml geändert wurde und erst nach dem Neustart gilt. */
    private final List<String> wartet = new CopyOnWriteArrayList<>();

    @Override
    public void onEnable() {
        if (!Files.exists(configDatei())) {
            saveDefaultConfig();
            getLogger().info("config.yml fehlte, die Vorgabe liegt jetzt in " + configDatei());
        }
        try {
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
            konf = vorgabe();
        }
        String binaer = konf.renderer();
        if (binaer.isBlank()) {
            ohneRenderer = "renderer.binary ist leer: für diese Plattform liegt kein Renderer bei";
        } else if (!Files.isExecutable(Path.of(binaer))) {
            ohneRenderer = "renderer.binary " + binaer + " gibt es nicht oder ist nicht ausführbar";
        } else {
            laeufe = new Laeufe(Path.of(binaer), konf, getLogger(), this::vorLauf);
        }
        Path server = getDataFolder().toPath().toAbsolutePath().getParent().getParent();
        gebiete = new Gebiete(getDataFolder().toPath().resolve("gebiete.json"), getLogger());
        nexo = konf.nexo() ? new Nexo(server, getDataFolder().toPath().resolve("nexo"), getLogger()) : null;
        if (konf.gebiete()) {
            aufgaben.add(getServer().getAsyncScheduler().runAtFixedRate(this,
                    t -> gebiete.pruefe(Map.copyOf(gebieteJeEbene), installiert(), Instant.now()), 1, 1, TimeUnit.SECONDS));
        }
        if (laeufe != null && konf.updateMinuten() > 0) {
            aufgaben.add(getServer().getAsyncScheduler().runAtFixedRate(this, t -> {
                String nicht = laeufe.aktualisiere(getLogger()::info);
                if (nicht != null) getLogger().info("Update übersprungen: " + nicht);
            }, konf.updateMinuten(), konf.updateMinuten(), TimeUnit.MINUTES));
        }
        if (ohneRenderer != null) {
            getLogger().warning("Kein Renderer: " + ohneRenderer);
        }
        dialog = new EinrichtungDialog(this);
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        aufgaben.forEach(ScheduledTask::cancel);
        if (laeufe != null) {
            laeufe.brichAb();
        }
    }

    /** Die Konfiguration aus der config.yml im Jar. */
    private Konfiguration vorgabe() {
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
        dialog.vergiss(e.getPlayer().getUniqueId());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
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
        ArrayList<String> zusatz = new ArrayList<>();
        Path datei = gebiete.fuerLauf(hatGebiete());
        if (datei != null) zusatz.addAll(List.of("--areas", datei.toString()));
        konf.assets().forEach(a -> zusatz.addAll(List.of("--assets", a.toString())));
        Path pack = nexo == null ? null : nexo.bereite();
        if (pack != null) zusatz.addAll(List.of("--assets", pack.toString()));
        if (konf.clientJar().zugestimmt()) zusatz.add("--client-jar");
        return zusatz;
    }

    /** Die Namen der Plugins, klein geschrieben, wie die Ebenen sie führen. */
    private Set<String> installiert() {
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
        if (!EbenenPruefung.teil(modname) || !EbenenPruefung.teil(layer)) {
            throw new IllegalArgumentException("Ebene " + modname + ":" + layer + " taugt nicht");
        }
        ArrayList<Gebiete.Gebiet> liste = new ArrayList<>();
        quality.forEach((id, stufe) -> {
            if (!EbenenPruefung.teil(id) || !(JsonParser.parseString(polygons.getOrDefault(id, "")) instanceof JsonArray v)) {
                throw new IllegalArgumentException("Gebiet " + id + ": id oder Vielecke taugen nicht");
            }
            liste.add(new Gebiete.Gebiet(id, stufe, v));
        });
        if (liste.isEmpty()) gebieteJeEbene.remove(modname + ":" + layer);
        else gebieteJeEbene.put(modname + ":" + layer, List.copyOf(liste));
    }

    /** Der Wunsch aus den Worten nach set; null, wenn sie keinen ergeben. */
    static Setzer.Wunsch wunsch(String[] w) {
        if (w.length == 0) {
            return null;
        }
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
        if (w.length < 2 || w.length % 2 != 0) {
            return null;
        }
        boolean cinematic = false;
        Integer scale = null;
        for (int i = 2; i < w.length; i += 2) {
            switch (w[i]) {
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
            List<String> geaendert = schreibe(List.of(w), sender.getName());
            if (geaendert.isEmpty()) {
                sender.sendMessage("Nichts zu ändern: Es steht schon so in config.yml.");
            } else {
                geaendert.forEach(a -> sender.sendMessage("Geändert: " + a));
                sender.sendMessage("Das gilt nach dem Neustart des Servers.");
            }
        } catch (Setzer.Abgelehnt e) {
            sender.sendMessage("Nicht geändert: " + e.getMessage());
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
        List<String> geaendert = Setzer.setze(configDatei(), wuensche, this::pruefeFuerSetzer).aenderungen();
        if (!geaendert.isEmpty()) {
            getLogger().info(wer + " ändert config.yml: " + String.join("; ", geaendert));
            wartet.addAll(geaendert);
        }
        return geaendert;
    }

    /** Wirft IllegalArgumentException, wenn die Konfiguration so nicht taugt. */
    void pruefeFuerSetzer(YamlConfiguration c) {
        lies(c);
    }

    Konfiguration lies(YamlConfiguration c) {
        return Konfiguration.lies(c, getDataFolder().toPath(), hauptwelt().getWorldFolder().toPath());
    }

    private World hauptwelt() {
        return getServer().getWorlds().getFirst();
    }

    Path configDatei() {
        return getDataFolder().toPath().resolve("config.yml");
    }

    /** Alle Befunde für die Ampeln, aus dem laufenden Plugin. */
    Ampeln.Lage lage() {
        Map<String, String> letzte = laeufe == null ? Map.of() : Map.copyOf(laeufe.letzte());
        return new Ampeln.Lage(konf, ohneRenderer, letzte, null, false,
                Files.isReadable(getDataFolder().toPath().resolve("token.geheimnis")),
                getServer().getPluginManager().isPluginEnabled("voicechat"),
                !hauptwelt().isAutoSave(), getServer().getPort(), List.copyOf(wartet));
    }

    /** Der Port, auf dem der Webserver dieses Plugins gerade lauscht; 0 ohne. */
    int eigenerPort() {
        return 0;
    }

    /** Null ohne Renderer. */
    Laeufe laeufe() {
        return laeufe;
    }

    boolean hatGebiete() {
        return konf.gebiete();
    }
}
