/*
 * The running configuration, read once from config.yml. lies checks every value that the plugin
 * relies on and throws IllegalArgumentException with the reason, so Setzer's check and the start
 * both refuse a file that would not work. Relative paths count from the server folder, except
 * tiles, which counts from the plugin's folder.
 */
package com.caltetor.heroicmap;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Was in config.yml steht, geprüft.
 */
record Konfiguration(Path welt, Path kacheln, List<Path> assets, ClientJar clientJar, List<Baum> baeume,
                     Webserver webserver, int updateMinuten, Karte karte, String renderer,
                     boolean gebiete, boolean nexo, String skins) {

    /** Ob der Renderer das Client-Jar von Mojang laden darf. */
    record ClientJar(boolean zugestimmt) { }

    /**
     * Ein Baum der Karte. {@code ordner} ist sein Ordner unter den Kacheln; {@code relief} ist
     * {@code null}, wenn keines gesetzt ist.
     */
    record Baum(String kamera, String ordner, Integer scale, boolean cinematic, boolean download, boolean flat,
                String relief) {

        Baum(String kamera, String ordner, Integer scale, boolean cinematic, boolean download, boolean flat) {
            this(kamera, ordner, scale, cinematic, download, flat, null);
        }
    }

    /**
     * {@code adresse} ist {@code host:port} wie in webserver.listen; {@code url} ist leer, wenn
     * keine gesetzt ist; {@code zertifikat} ist {@code null} ohne HTTPS.
     */
    record Webserver(boolean an, String adresse, int port, String url, int oeffentlicherPort, Path zertifikat) { }

    /**
     * Der Name der Karte und die Adresse einer anderen Karte, deren Ebenen diese zeigt; leer
     * heisst: keiner gesetzt.
     */
    record Karte(String name, String von) { }

    /**
     * Liest und prüft die Konfiguration.
     *
     * @param plugin    der Ordner des Plugins
     * @param hauptwelt der Ordner der Hauptwelt, für ein leeres world
     * @throws IllegalArgumentException mit dem Grund, wenn ein Wert nicht taugt
     */
    static Konfiguration lies(YamlConfiguration c, Path plugin, Path hauptwelt) {
        Path server = plugin.toAbsolutePath().getParent().getParent();
        String w = c.getString("world", "");
        Path welt = w.isBlank() ? hauptwelt : server.resolve(w);
        Path kacheln = plugin.resolve(c.getString("tiles", "tiles"));
        if (Ampeln.istWelt(kacheln, welt)) {
            throw new IllegalArgumentException("tiles ist der Ordner der Welt");
        }
        List<Path> assets = c.getStringList("renderer.assets").stream().map(server::resolve).toList();

        String listen = c.getString("webserver.listen", "");
        int doppelpunkt = listen.lastIndexOf(':');
        int port;
        try {
            port = Integer.parseInt(listen.substring(doppelpunkt + 1));
        } catch (NumberFormatException e) {
            port = -1;
        }
        if (doppelpunkt <= 0 || port < 1 || port > 65535) {
            throw new IllegalArgumentException("webserver.listen ist keine Adresse mit Port: „" + listen + "“");
        }
        String zertifikat = c.getString("webserver.certificate", "");
        Webserver web = new Webserver(c.getBoolean("webserver.enabled"), listen, port,
                c.getString("webserver.url", ""), c.getInt("webserver.public-port", 0),
                zertifikat.isEmpty() ? null : server.resolve(zertifikat));

        ArrayList<Baum> baeume = new ArrayList<>();
        HashSet<String> ordner = new HashSet<>();
        for (Map<?, ?> b : c.getMapList("trees")) {
            Baum baum = baum(b);
            if (!ordner.add(baum.ordner())) {
                throw new IllegalArgumentException("trees: zwei Bäume zeichnen in den Ordner " + baum.ordner());
            }
            baeume.add(baum);
        }
        return new Konfiguration(welt, kacheln, assets, new ClientJar(c.getBoolean("renderer.download-client-jar")),
                List.copyOf(baeume), web, c.getInt("update-minutes", 0), new Karte(c.getString("karte.name", ""),
                c.getString("karte.von", "")), c.getString("renderer.binary", ""), c.getBoolean("renderer.quality-areas"),
                c.getBoolean("renderer.nexo"), c.getString("skins", "http://textures.minecraft.net"));
    }

    /** Ein Baum aus trees; sein Ordner folgt aus Kamera, scale, cinematic und flat, etwa top-north-s4. */
    private static Baum baum(Map<?, ?> b) {
        String kamera = b.get("camera") instanceof String k ? k.strip() : null;
        if (!Setzer.KAMERAS.contains(kamera)) {
            throw new IllegalArgumentException("trees: camera " + kamera + " ist keine von " + String.join(", ", Setzer.KAMERAS));
        }
        Object s = b.get("scale");
        if (s != null && !(s instanceof Integer i && i > 0)) {
            throw new IllegalArgumentException("trees: scale " + s + " ist keine ganze Zahl über 0");
        }
        Integer scale = (Integer) s;
        boolean cinematic = Boolean.TRUE.equals(b.get("cinematic"));
        boolean flat = Boolean.TRUE.equals(b.get("flat"));
        String ordner = kamera.replace(':', '-') + (scale == null ? "" : "-s" + scale)
                + (cinematic ? "-cinematic" : "") + (flat ? "-flat" : "");
        return new Baum(kamera, ordner, scale, cinematic, Boolean.TRUE.equals(b.get("download")), flat,
                b.get("relief") == null ? null : b.get("relief").toString());
    }
}
