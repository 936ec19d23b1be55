/*
 * Stand-in for the Paper server: not Paper. It loads a plugin from its plugin.yml, gives it a
 * data folder under the server folder (the world folder "world" sits beside it), enables it, then
 * the further plugin jars in the order given (whose classes see the first plugin's), and reads
 * console lines:
 *   <command> ...            runs a command of the plugin as the console
 *   join <name> [skin url] / quit <name>  an online player who holds every permission of plugin.yml
 *   send <name> <channel> <text>  a plugin message from that player's client
 *   proxy <server name>      a proxy in front of the server answers GetServer on BungeeCord
 *   enable <plugin>          another plugin of that name, which does nothing, is enabled
 *   disable <plugin>         disables another plugin: a further jar's or one that "enable" brought
 *   as <name> <command> ...  runs a command as that player
 *   click <name> <button text> [key=value ...]  presses a button of the player's open dialog
 *   stop                     disables the plugin and ends
 * Start: java -jar paper-standin.jar <server folder> <plugin jar> [further plugin jar ...] [game port]
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class PaperStandIn {

    public final Server server;
    public final JavaPlugin plugin;
    private final YamlConfiguration beschreibung;
    private final PrintStream aus;
    private final Map<String, Spieler> spieler = new ConcurrentHashMap<>();
    private final Set<String> rechte = new HashSet<>();
    private volatile String proxy;
    private final Path ordner;

    /** The console: it may do everything and prints what it is told. */
    public final CommandSender konsole;

    private PaperStandIn(Path ordner, ClassLoader lader, int port, PrintStream aus) throws Exception {
        this.aus = aus;
        beschreibung = new YamlConfiguration();
        try (var in = lader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("kein plugin.yml");
            beschreibung.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Object permissions = beschreibung.get("permissions");
        if (permissions instanceof Map<?, ?> m) m.keySet().forEach(k -> rechte.add(k.toString()));
        World welt = new World("world", ordner.resolve("world").toFile());
        Files.createDirectories(ordner.resolve("world"));
        server = new Server(port, welt);
        this.ordner = ordner;
        plugin = lade(beschreibung, lader);
        konsole = new CommandSender() {
            @Override
            public String getName() {
                return "CONSOLE";
            }

            @Override
            public boolean hasPermission(String recht) {
                return true;
            }

            @Override
            public void sendMessage(Component text) {
                aus.println("[console] " + Spieler.klar(text));
            }
        };
        server.getGlobalRegionScheduler().warte(plugin::onEnable);
    }

    /** Makes the plugin that plugin.yml names, with its data folder, and marks it enabled. */
    private JavaPlugin lade(YamlConfiguration yml, ClassLoader lader) throws Exception {
        String name = yml.getString("name");
        JavaPlugin p = (JavaPlugin) Class.forName(yml.getString("main"), true, lader).getDeclaredConstructor().newInstance();
        p.init(server, ordner.resolve("plugins").resolve(name).toFile(), name);
        server.getPluginManager().setzeAn(p, true);
        return p;
    }

    /** Loads and enables a further plugin jar; its classes see the first plugin's. */
    private void ladeDazu(Path jar) throws Exception {
        URLClassLoader lader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, plugin.getClass().getClassLoader());
        YamlConfiguration yml = new YamlConfiguration();
        URL datei = lader.findResource("plugin.yml");
        if (datei == null) throw new IllegalArgumentException(jar + ": kein plugin.yml");
        try (var in = datei.openStream()) {
            yml.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JavaPlugin p = lade(yml, lader);
        server.getGlobalRegionScheduler().warte(p::onEnable);
    }

    /** Starts the server with the plugin that the class loader's plugin.yml names. */
    public static PaperStandIn starte(Path ordner, ClassLoader lader, int port, PrintStream aus) throws Exception {
        return new PaperStandIn(ordner, lader, port, aus);
    }

    public Spieler spieler(String name) {
        Spieler s = spieler.get(name);
        if (s == null) throw new IllegalArgumentException("kein Spieler " + name);
        return s;
    }

    /** Brings a player online with the given permissions. */
    public Spieler betrete(String name, Set<String> mitRechten, URL skin) throws Exception {
        Spieler s = new Spieler(name, mitRechten, skin, this, aus);
        spieler.put(name, s);
        server.getGlobalRegionScheduler().warte(() -> server.getPluginManager().callEvent(new PlayerJoinEvent(s)));
        return s;
    }

    /** Runs one console line on the server thread. */
    public void zeile(String zeile) throws Exception {
        List<String> w = new ArrayList<>(Arrays.asList(zeile.strip().split("\\s+")));
        if (w.getFirst().isEmpty()) return;
        switch (w.getFirst()) {
            case "join" -> betrete(w.get(1), rechte, w.size() > 2 ? java.net.URI.create(w.get(2)).toURL() : null);
            case "send" -> {
                Spieler s = spieler(w.get(1));
                byte[] text = String.join(" ", w.subList(3, w.size())).getBytes(StandardCharsets.UTF_8);
                server.getGlobalRegionScheduler().warte(() -> server.getMessenger().empfange(s, w.get(2), text));
            }
            case "proxy" -> proxy = w.get(1);
            case "enable" -> server.getPluginManager().setzeAn(fremd(w.get(1)), true);
            case "disable" -> {
                org.bukkit.plugin.Plugin p = server.getPluginManager().getPlugin(w.get(1));
                if (p != null) server.getGlobalRegionScheduler().warte(() -> server.getPluginManager().disablePlugin(p));
            }
            case "quit" -> {
                Spieler s = spieler.remove(w.get(1));
                if (s != null) {
                    s.verlasse();
                    server.getGlobalRegionScheduler().warte(() -> server.getPluginManager().callEvent(new PlayerQuitEvent(s)));
                }
            }
            case "as" -> befehl(spieler(w.get(1)), w.subList(2, w.size()));
            case "click" -> {
                Spieler s = spieler(w.get(1));
                HashMap<String, String> eingaben = new HashMap<>();
                List<String> text = new ArrayList<>();
                w.subList(2, w.size()).forEach(x -> {
                    int i = x.indexOf('=');
                    if (i > 0) eingaben.put(x.substring(0, i), x.substring(i + 1));
                    else text.add(x);
                });
                server.getGlobalRegionScheduler().warte(() -> s.klicke(String.join(" ", text), eingaben));
            }
            default -> befehl(konsole, w);
        }
    }

    /** Runs a command of plugin.yml as the sender; its permission is checked first, as the server does. */
    public void befehl(CommandSender wer, List<String> worte) throws Exception {
        String label = worte.getFirst().replaceFirst("^/", "");
        if (!(beschreibung.get("commands." + label) instanceof Map<?, ?> befehl)) {
            wer.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        Object recht = befehl.get("permission");
        if (recht != null && !wer.hasPermission(recht.toString())) {
            wer.sendMessage("I'm sorry, but you do not have permission to perform this command.");
            return;
        }
        String[] args = worte.subList(1, worte.size()).toArray(String[]::new);
        server.getGlobalRegionScheduler().warte(() -> {
            if (!plugin.onCommand(wer, new Command(label), label, args) && befehl.get("usage") != null) {
                wer.sendMessage(befehl.get("usage").toString().replace("<command>", label));
            }
        });
    }

    /** Another plugin by its name; it does nothing of its own. */
    private static org.bukkit.plugin.Plugin fremd(String name) {
        return () -> name;
    }

    /** The stand-in proxy: it answers GetServer on BungeeCord through the same player. */
    void proxyAntwort(Spieler s, String kanal, byte[] nachricht) {
        String name = proxy;
        if (name == null || !kanal.equals("BungeeCord")) return;
        try {
            var ein = new java.io.DataInputStream(new java.io.ByteArrayInputStream(nachricht));
            if (!ein.readUTF().equals("GetServer")) return;
            var b = new java.io.ByteArrayOutputStream();
            var o = new java.io.DataOutputStream(b);
            o.writeUTF("GetServer");
            o.writeUTF(name);
            server.getGlobalRegionScheduler().execute(plugin, () -> server.getMessenger().empfange(s, kanal, b.toByteArray()));
        } catch (java.io.IOException e) {
            aus.println("[proxy] unreadable message: " + e);
        }
    }

    public void stop() throws Exception {
        server.getGlobalRegionScheduler().warte(plugin::onDisable);
        server.getPluginManager().setzeAn(plugin, false);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("java -jar paper-standin.jar <server folder> <plugin jar> [further plugin jar ...] [game port]");
            System.exit(2);
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        URLClassLoader lader = new URLClassLoader(new URL[] {new File(args[1]).toURI().toURL()}, PaperStandIn.class.getClassLoader());
        List<String> weitere = Arrays.asList(args).subList(2, args.length);
        int port = weitere.stream().filter(a -> a.matches("\\d+")).findFirst().map(Integer::parseInt).orElse(25565);
        PaperStandIn s = starte(Path.of(args[0]), lader, port, System.out);
        for (String jar : weitere) {
            if (!jar.matches("\\d+")) s.ladeDazu(Path.of(jar));
        }
        System.out.println("Done. Type a command, join <name>, as <name> <command>, click <name> <button> [key=value], stop");
        BufferedReader ein = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String z; (z = ein.readLine()) != null; ) {
            if (z.strip().equals("stop")) break;
            try {
                s.zeile(z);
            } catch (Exception | Error e) {
                System.out.println("Fehler: " + e);
            }
        }
        s.stop();
        System.exit(0);
    }
}
