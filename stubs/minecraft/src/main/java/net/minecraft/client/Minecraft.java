/* Stand-in for Minecraft's Minecraft: not the real thing, only what Heroic Map calls. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.LevelStorageSource;

/** The game: one instance, its client thread runs what execute hands it. */
public final class Minecraft {
    private static final Minecraft INSTANZ = new Minecraft();

    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final DebugScreenEntryList debugEntries = new DebugScreenEntryList();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public volatile ClientLevel level;
    public volatile LocalPlayer player;
    private volatile ClientPacketListener verbindung;
    private volatile ServerData server;
    private volatile IntegratedServer einzel;
    private final ResourceManager ressourcen = new ResourceManager();
    private final TextureManager texturen = new TextureManager();
    private final Window fenster = new Window(1708, 960, 2);
    private final BlockingQueue<Runnable> auftraege = new LinkedBlockingQueue<>();
    private volatile Thread faden;
    private volatile LevelStorageSource spielstaende;
    private volatile ClassLoader lader = Minecraft.class.getClassLoader();

    private Minecraft() {}

    public static Minecraft getInstance() {
        return INSTANZ;
    }

    /** Runs on the client thread: at once on it, else with its next turn. */
    public void execute(Runnable r) {
        if (Thread.currentThread() == faden) r.run();
        else auftraege.add(r);
    }

    /** For the runner: this thread is the client thread; runs what waits for it, waiting up to ms for the first. */
    public void arbeite(long ms) throws InterruptedException {
        faden = Thread.currentThread();
        Runnable r = auftraege.poll(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
        while (r != null) {
            r.run();
            r = auftraege.poll();
        }
    }

    public ClientPacketListener getConnection() {
        return verbindung;
    }

    public ServerData getCurrentServer() {
        return server;
    }

    public IntegratedServer getSingleplayerServer() {
        return einzel;
    }

    /** For the runner: the connection and world, or all null after leaving. */
    public void verbinde(ClientPacketListener v, ServerData s, IntegratedServer e, ClientLevel l, LocalPlayer p) {
        verbindung = v;
        server = s;
        einzel = e;
        level = l;
        player = p;
    }

    public ResourceManager getResourceManager() {
        return ressourcen;
    }

    public TextureManager getTextureManager() {
        return texturen;
    }

    public Window getWindow() {
        return fenster;
    }

    public LevelStorageSource getLevelSource() {
        return spielstaende;
    }

    /** The class loader that sees the game and its mods. */
    public ClassLoader lader() {
        return lader;
    }

    public void setzeLader(ClassLoader l) {
        lader = l;
    }

    public void setzeSpielstaende(LevelStorageSource s) {
        spielstaende = s;
    }
}
