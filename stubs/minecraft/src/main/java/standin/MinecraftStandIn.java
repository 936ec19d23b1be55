/*
 * Stand-in for the Minecraft client with Fabric: not the game. It reads fabric.mod.json, calls the
 * client entry point with the game folder given and reads lines from standard input:
 *   join <address> [world] [ohne-tp] [ohne-plugin]  connects to a server ("-" plays the save <world>)
 *   leave | tick [n] | time <ticks> | move <x> <z> | die
 *   effect <name> <seconds|inf> [level]  gives the player the effect effect.minecraft.<name>
 *   server <json>             a message from the server plugin on the mod's channel
 *   key <name>                presses a key binding of the mod ("key f3" toggles F3); esc presses Escape
 *   screen                    prints the open screen (widgets and the text drawn) and the HUD
 *   png <file>                writes the last frame's canvas as a PNG
 *   click <text> [share]      presses the widget with that text (a slider at that share of its width)
 *   mouse <x> <y> [button] | drag <x> <y> <x2> <y2> | scroll <dy> | type <text> | back [n] (Backspace)
 *   reload                    reloads the resources | quit
 * Start: java -jar minecraft-standin.jar <game folder> <mod jar>
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelStorageSource;

public final class MinecraftStandIn {

    private static final Identifier KANAL = Identifier.fromNamespaceAndPath("heroicmap", "karte");
    private final Minecraft mc = Minecraft.getInstance();
    private final PrintStream aus;
    private final Path spiel;
    private boolean tp = true;
    /** The last frame drawn, for its pixels. */
    public GuiGraphicsExtractor letztes;

    private MinecraftStandIn(Path spiel, PrintStream aus) {
        this.spiel = spiel;
        this.aus = aus;
    }

    /** Starts the game with the mod that the class loader's fabric.mod.json names. */
    public static MinecraftStandIn starte(Path spiel, ClassLoader lader, PrintStream aus) throws Exception {
        MinecraftStandIn s = new MinecraftStandIn(spiel, aus);
        s.mc.setzeLader(lader);
        JsonObject mod;
        try (var in = lader.getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalArgumentException("kein fabric.mod.json");
            mod = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        Files.createDirectories(spiel.resolve("saves"));
        Files.createDirectories(spiel.resolve("config"));
        FabricLoader.getInstance().lade(spiel, mod.get("id").getAsString(), mod.get("version").getAsString());
        s.mc.setzeSpielstaende(new LevelStorageSource(spiel.resolve("saves")));
        s.mc.arbeite(0);
        String einstieg = mod.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
        ((ClientModInitializer) Class.forName(einstieg, true, lader).getDeclaredConstructor().newInstance()).onInitializeClient();
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).geladen(s.mc.getResourceManager());
        return s;
    }

    /** Runs one line on the client thread, then what waits for it. */
    public void zeile(String zeile) throws Exception {
        List<String> w = new ArrayList<>(Arrays.asList(zeile.strip().split("\\s+")));
        String rest = zeile.strip().contains(" ") ? zeile.strip().substring(zeile.strip().indexOf(' ') + 1) : "";
        switch (w.getFirst()) {
            case "" -> { }
            case "join" -> join(w.get(1), w.size() > 2 && !w.get(2).startsWith("ohne-") ? w.get(2) : "welt",
                    !w.contains("ohne-tp"), !w.contains("ohne-plugin"));
            case "leave" -> leave();
            case "tick" -> tick(w.size() > 1 ? Integer.parseInt(w.get(1)) : 1);
            case "time" -> mc.level.setGameTime(Long.parseLong(w.get(1)));
            case "move" -> {
                int x = Integer.parseInt(w.get(1));
                int z = Integer.parseInt(w.get(2));
                mc.player.setPos(x + 0.5, mc.level.boden(x, z) + 1, z + 0.5);
                mc.level.ladeUm(x >> 4, z >> 4, 6);
            }
            case "die" -> mc.player.setTot(true);
            case "effect" -> mc.player.addEffect(new net.minecraft.world.effect.MobEffectInstance("effect.minecraft." + w.get(1),
                    w.get(2).equals("inf") ? net.minecraft.world.effect.MobEffectInstance.INFINITE_DURATION : Integer.parseInt(w.get(2)) * 20,
                    w.size() > 3 ? Integer.parseInt(w.get(3)) - 1 : 0));
            case "png" -> javax.imageio.ImageIO.write(letztes.alsBild(), "png", new File(rest));
            case "server" -> {
                if (!ClientPlayNetworking.empfange(KANAL, rest.getBytes(StandardCharsets.UTF_8))) aus.println("[client] no receiver");
            }
            case "key" -> {
                if (w.get(1).equals("f3")) {
                    mc.debugEntries.toggleOverlay();
                } else {
                    KeyMapping k = KeyBindingHelper.alle().stream().filter(m -> m.getName().endsWith(w.get(1))).findFirst().orElseThrow();
                    k.klick();
                    tick(1);
                }
            }
            case "esc" -> {
                Screen s = mc.gui.screen();
                // With no screen open nothing happens here, while the game opens its pause menu on
                // Escape.
                if (s != null) s.keyPressed(new KeyEvent(256, 9, 0));
            }
            case "screen" -> zeige();
            case "click" -> klicke(w);
            case "mouse" -> maus(Double.parseDouble(w.get(1)), Double.parseDouble(w.get(2)), w.size() > 3 ? Integer.parseInt(w.get(3)) : 0);
            case "drag" -> {
                Screen s = mc.gui.screen();
                // A drag is only a press at the first point and a release at the second; no
                // mouseDragged calls come in between, as the game's mouse handler would send.
                s.mouseClicked(new MouseButtonEvent(Double.parseDouble(w.get(1)), Double.parseDouble(w.get(2)), 0, 0), false);
                s.mouseReleased(new MouseButtonEvent(Double.parseDouble(w.get(3)), Double.parseDouble(w.get(4)), 0, 0));
            }
            // The scroll always lands at 0,0 with no horizontal part, not at the mouse position as
            // in the game.
            case "scroll" -> mc.gui.screen().mouseScrolled(0, 0, 0, Double.parseDouble(w.get(1)));
            case "type" -> {
                Screen s = mc.gui.screen();
                // Characters reach the screen only while an EditBox has the focus; the game hands
                // each typed character to the open screen either way.
                if (s != null && s.getFocused() instanceof EditBox) rest.codePoints().forEach(c -> s.charTyped(new CharacterEvent(c, 0)));
                else aus.println("[client] no field has the focus");
            }
            case "back" -> {
                for (int i = 0; i < (w.size() > 1 ? Integer.parseInt(w.get(1)) : 1); i++) mc.gui.screen().keyPressed(new KeyEvent(259, 14, 0));
            }
            case "reload" -> ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).geladen(mc.getResourceManager());
            default -> aus.println("[client] unknown: " + w.getFirst());
        }
        mc.arbeite(0);
        // Like the game, a frame is drawn after each input.
        bild();
    }

    private void join(String adresse, String welt, boolean tp, boolean plugin) throws Exception {
        leave();
        this.tp = tp;
        boolean einzel = adresse.equals("-");
        // The world here comes from a hash of address and world name, while the game's client gets
        // its terrain in chunks from the server.
        long seed = (adresse + "/" + welt).hashCode() * 31L + 17;
        ClientLevel level = new ClientLevel(Level.OVERWORLD, seed, 1000);
        LocalPlayer p = new LocalPlayer(t -> aus.println("[chat] " + t));
        p.setPos(8.5, level.boden(8, 8) + 1, 8.5);
        level.ladeUm(0, 0, 6);
        ServerData server = einzel ? null : new ServerData("Server", adresse);
        IntegratedServer is = null;
        if (einzel) {
            Path save = spiel.resolve("saves").resolve(welt);
            Files.createDirectories(save);
            is = new IntegratedServer(save);
        }
        ClientPacketListener v = new ClientPacketListener(server, tp, befehl -> {
            aus.println("[command] " + befehl);
            teleportiere(befehl);
        });
        ClientPlayNetworking.server(plugin && !einzel ? Set.of(KANAL) : Set.of(), t -> aus.println("[send] " + t));
        mc.verbinde(v, server, is, level, p);
        // Fabric passes a PacketSender as the second argument; here it is null.
        ClientPlayConnectionEvents.JOIN.alle().forEach(h -> h.onPlayReady(v, null, mc));
    }

    /** What the server does with a tp command the player may use. */
    private void teleportiere(String befehl) {
        String[] t = befehl.split(" ");
        // Only a tp with three plain numbers moves the player; relative ~ coordinates, which the
        // game's tp takes, make Double.parseDouble throw here.
        if (!tp || t.length != 4 || !t[0].equals("tp")) return;
        double x = Double.parseDouble(t[1]);
        double y = Double.parseDouble(t[2]);
        double z = Double.parseDouble(t[3]);
        mc.player.setPos(x, y, z);
        mc.level.ladeUm((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4, 6);
    }

    private void leave() {
        if (mc.level == null) return;
        ClientPacketListener v = mc.getConnection();
        mc.gui.setScreen(null);
        ClientPlayConnectionEvents.DISCONNECT.alle().forEach(h -> h.onPlayDisconnect(v, mc));
        mc.verbinde(null, null, null, null, null);
    }

    private void tick(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            if (mc.level != null) mc.level.setGameTime(mc.level.getGameTime() + 1);
            ClientTickEvents.END_CLIENT_TICK.alle().forEach(h -> h.onEndTick(mc));
            // A dead player is alive again on the next tick; in the game a death screen stays
            // until the player chooses to respawn.
            if (mc.player != null && mc.player.isDeadOrDying()) mc.player.setTot(false);
            if (mc.player != null) mc.player.tickEffects();
            if (mc.gui.screen() != null) mc.gui.screen().tick();
            mc.arbeite(0);
        }
    }

    /** The open screen's widgets and the texts that screen and HUD draw. */
    public String bild() {
        var f = mc.getWindow();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(f.getGuiScaledWidth(), f.getGuiScaledHeight());
        mc.gui.zeichne(g, -1, -1);
        letztes = g;
        StringBuilder b = new StringBuilder();
        Screen s = mc.gui.screen();
        b.append("[screen] ").append(s == null ? "none" : s.getClass().getSimpleName() + " \"" + s.getTitle().getString() + "\"").append('\n');
        if (s != null) {
            for (AbstractWidget w : s.children()) {
                b.append("  [").append(w.getClass().getSimpleName()).append(w.active ? "" : ", off").append(w.isFocused() ? ", focus" : "")
                        .append("] ").append(text(w)).append(" @").append(w.getX()).append(',').append(w.getY()).append('\n');
            }
        }
        g.texte.forEach(t -> b.append("  | ").append(t).append('\n'));
        if (!g.bilder.isEmpty()) b.append("  textures: ").append(g.bilder.size()).append('\n');
        if (g.tooltip != null) b.append("  tooltip: ").append(g.tooltip).append('\n');
        return b.toString();
    }

    private void zeige() {
        aus.print(bild());
    }

    private static String text(AbstractWidget w) {
        return w instanceof EditBox e ? "\"" + e.getValue() + "\" (" + w.getMessage().getString() + ")" : w.getMessage().getString();
    }

    private void klicke(List<String> w) {
        Screen s = mc.gui.screen();
        if (s == null) throw new IllegalStateException("no screen");
        boolean wert = w.size() > 2 && w.getLast().matches("0(\\.\\d+)?|1(\\.0+)?");
        String text = String.join(" ", w.subList(1, w.size() - (wert ? 1 : 0)));
        AbstractWidget ziel = s.children().stream().filter(x -> text(x).equals(text)).findFirst()
                .or(() -> s.children().stream().filter(x -> text(x).contains(text)).findFirst())
                .orElseThrow(() -> new IllegalArgumentException("no widget " + text));
        double x = ziel instanceof AbstractSliderButton && wert
                ? ziel.getX() + Math.min(Double.parseDouble(w.getLast()) * ziel.getWidth(), ziel.getWidth() - 0.5) : ziel.getX() + ziel.getWidth() / 2.0;
        maus(x, ziel.getY() + ziel.getHeight() / 2.0, 0);
    }

    private void maus(double x, double y, int knopf) {
        Screen s = mc.gui.screen();
        if (s == null) return;
        s.mouseClicked(new MouseButtonEvent(x, y, knopf, 0), false);
        s.mouseReleased(new MouseButtonEvent(x, y, knopf, 0));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("java -jar minecraft-standin.jar <game folder> <mod jar>");
            System.exit(2);
        }
        // No outside server in the stand-in: the update check asks this machine unless told otherwise.
        if (System.getProperty("heroicmap.modrinth") == null) System.setProperty("heroicmap.modrinth", "http://127.0.0.1:9/v2/project/heroic-map/version");
        URLClassLoader lader = new URLClassLoader(new URL[] {new File(args[1]).toURI().toURL()}, MinecraftStandIn.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(lader);
        MinecraftStandIn s = starte(Path.of(args[0]), lader, System.out);
        System.out.println("Ready. join <address>, tick, screen, click <text>, key <name>, quit");
        BlockingQueue<String> zeilen = new LinkedBlockingQueue<>();
        Thread leser = new Thread(() -> {
            try (BufferedReader ein = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String z; (z = ein.readLine()) != null; ) zeilen.add(z);
            } catch (java.io.IOException e) {
                // Ende
            }
            zeilen.add("quit");
        });
        leser.setDaemon(true);
        leser.start();
        while (true) {
            String z = zeilen.poll(50, TimeUnit.MILLISECONDS);
            if (z == null) {
                s.mc.arbeite(0);
                continue;
            }
            if (z.strip().equals("quit")) break;
            try {
                s.zeile(z);
            } catch (Exception | Error e) {
                System.out.println("Fehler: " + e);
            }
        }
        s.leave();
        System.exit(0);
    }
}
