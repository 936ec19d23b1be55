/*
 * Fabric client entry point. onInitializeClient loads the saved minimap settings, registers the
 * network channel, the map key, the HUD minimap, a per-tick handler, join and disconnect handlers
 * and a resource reload listener, then starts a version query and a background clean-up thread.
 * Joining a server points layers and waypoints at that world's folder and greets the server
 * plugin. Disconnecting clears all per-server state and cached tiles. weltOrdnerGewechselt repeats
 * the folder-dependent steps when the folder changes during a session.
 */
package com.caltetor.heroicmap;

import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Der Start des Mods: liest die Einstellungen, meldet den Kanal, die Minimap im HUD, die Taste der
 * Karte und die Ereignisse des Spiels an, auf die Ausweise, Teleport, Webkarte, Downloads und das
 * eigene Zeichnen hören. Von der Karte aus geht es zur Kartenliste und zu den Einstellungen.
 */
public final class HeroicMap implements ClientModInitializer {

    /**
     * Namespace for the identifiers of the HUD element, key category, reload listener and
     * textures.
     */
    static final String ID = "heroicmap";
    /** Taste M öffnet die Karte. */
    static final KeyMapping KARTE = new KeyMapping("key.heroicmap.karte", 77,
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath(ID, "karte")));

    @Override
    public void onInitializeClient() {
        // Read before the HUD element is registered, so the first drawn minimap already uses the
        // saved shape and relief.
        Minimap.INSTANZ.lies(einstellungen());
        Kanal.registriere();
        KeyBindingHelper.registerKeyBinding(KARTE);
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(ID, "minimap"), Minimap.INSTANZ::zeichneHud);
        // Runs at the end of every client tick, whether or not a world is loaded; each handler is
        // given the client.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            Ausweise.INSTANZ.tick(mc);
            Teleport.tick(mc);
            Minimap.INSTANZ.tick(mc);
            Selbst.INSTANZ.tick(mc);
            NeueVersion.zeige(mc);
            // Drains every queued press. The map opens only in a world and with no screen open, so
            // a press while typing in another screen is consumed without effect, and later presses
            // in the same tick find the map already open.
            while (KARTE.consumeClick()) {
                if (mc.level != null && mc.gui.screen() == null) mc.gui.setScreen(new Karte());
            }
        });
        ClientPlayConnectionEvents.JOIN.register((verbindung, sender, mc) -> {
            // Runs before the two wechsel calls, which read Downloads.weltOrdner().
            Downloads.INSTANZ.betreten(mc);
            Ebenenreihe.INSTANZ.wechsel(Downloads.weltOrdner());
            Wegpunkte.INSTANZ.wechsel(Downloads.weltOrdner());
            Ausweise.INSTANZ.betreten(mc);
            // Sent last; it returns false when the server has no plugin.
            Kanal.hallo();
        });
        // Resets per-server state; null stands for no world, so layers and waypoints detach from
        // any folder.
        ClientPlayConnectionEvents.DISCONNECT.register((verbindung, mc) -> {
            Ausweise.INSTANZ.verlassen();
            Webkarte.INSTANZ.leeren();
            Symbole.INSTANZ.basis(null, null);
            Ebenen.lade(null);
            Downloads.INSTANZ.verlassen();
            Selbst.INSTANZ.neuGewaehlt(mc);
            Ebenenreihe.INSTANZ.wechsel(null);
            Wegpunkte.INSTANZ.wechsel(null);
            Karte.KACHELN.leeren();
        });
        // Calls Pflanzen.neuGeladen after each reload of client resources.
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override
            public Identifier getFabricId() {
                return Identifier.fromNamespaceAndPath(ID, "pflanzen");
            }

            @Override
            public void onResourceManagerReload(ResourceManager manager) {
                Pflanzen.neuGeladen();
            }
        });
        NeueVersion.frage();
        // A daemon thread, so it does not keep the game process alive on exit.
        Thread.ofPlatform().daemon().name("Heroic Map Wegwerf").start(Wegwerf::raeume);
    }

    /** Die Datei der Einstellungen. */
    static Path einstellungen() {
        // heroicmap.json in Fabric's config directory; read at start and written when the settings
        // screen closes.
        return FabricLoader.getInstance().getConfigDir().resolve("heroicmap.json");
    }

    /** Der Weltordner wechselte: Reihe, Wegpunkte, Ausweis und Zeichnen folgen ihm. */
    static void weltOrdnerGewechselt() {
        Minecraft mc = Minecraft.getInstance();
        // Called before the folder is read again, so welt reflects the change.
        Downloads.INSTANZ.folge(mc);
        Path welt = Downloads.weltOrdner();
        Ebenenreihe.INSTANZ.wechsel(welt);
        Wegpunkte.INSTANZ.wechsel(welt);
        Ausweise.INSTANZ.ordnerGewechselt();
        // Cached tiles belong to the old folder's tile sets.
        Karte.KACHELN.leeren();
        Selbst.INSTANZ.neuGewaehlt(mc);
    }
}
