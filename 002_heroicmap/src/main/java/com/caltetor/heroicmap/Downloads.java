package com.caltetor.heroicmap;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * Wo die Karten des gespielten Servers liegen, und ihre Downloads: Je Server und Welt gibt es
 * einen {@code welt-}Ordner, darin je Kartenbaum einen Ordner. Ein laufender Download hält seinen
 * Baum, damit ihn niemand derweil verschiebt oder löscht.
 */
final class Downloads {

    static final Downloads INSTANZ = new Downloads();
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Der Standardport, wie er im Ordnernamen steht. */
    static final String STANDARD = "_25565";
    /** Höchstgröße einer Datei eines Downloads. */
    static final int MAX_DATEI = 64 * 1024 * 1024;
    private static final Pattern KACHEL = Pattern.compile("[A-Za-z0-9_./-]+");

    /** Wo die Welten liegen: unter der Adresse des Servers, oder nach ihrem Hash allein. */
    enum Ablage {
        ADRESSE, HASH
    }

    /** Ein angebotener Baum. */
    record Baum(String id) {
    }

    private final Set<Path> gehalten = ConcurrentHashMap.newKeySet();
    private final List<Baum> baeume = new ArrayList<>();
    private static volatile Map<String, String> uids = Map.of();
    private static volatile Path welt;
    /** Der Ordner mit dem Zeiger, der auf den gespielten lenkt; null ohne. */
    private static volatile Path zeigend;
    private volatile String wer = "-";

    private Downloads() {}

    /** {@code heroicmap/} im Spielordner. */
    static Path wurzel() {
        return FabricLoader.getInstance().getGameDir().resolve("heroicmap");
    }

    /** Der Server der Verbindung; null im Einzelspieler oder ohne Verbindung. */
    static ServerData server() {
        return Minecraft.getInstance().getCurrentServer();
    }

    /** Der {@code welt-}Ordner der gespielten Welt; null außerhalb einer Welt. */
    static Path weltOrdner() {
        return welt;
    }

    /** Der Ordner, dessen {@link Zeiger} auf den gespielten lenkt; null, wenn keiner lenkt. */
    static Path zeigerOrdner() {
        return zeigend;
    }

    /** Die UID je Dimension, wie der Server sie meldete. */
    static Map<String, String> uids() {
        return uids;
    }

    static void uids(Map<String, String> neu) {
        uids = Map.copyOf(neu);
    }

    /** Der Name des Servers, {@code -}, wenn er keinen hat. */
    String wer() {
        return wer;
    }

    /** Die Bäume, die der Server zum Download anbietet. */
    synchronized List<Baum> baeume() {
        return List.copyOf(baeume);
    }

    /** Der Ordnername einer Adresse: klein, der Port mit Unterstrich, andere Zeichen als Unterstrich. */
    static String name(String roh) {
        String s = roh.strip().toLowerCase(Locale.ROOT).replace(':', '_');
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            b.append(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.' || c == '-' || c == '_' ? c : '_');
        }
        return b.toString();
    }

    /** Eine Größe zum Lesen: ganze MB unter einem GB, sonst GB mit einer Stelle. */
    static String groesse(long bytes) {
        return bytes < 1_000_000_000L
                ? Math.max(bytes > 0 ? 1 : 0, Math.round(bytes / 1e6)) + " MB"
                : String.format(Locale.GERMAN, "%.1f GB", bytes / 1e9);
    }

    /** Hält den Baum; false, wenn er schon gehalten wird. */
    boolean halte(Path baum) {
        return gehalten.add(baum.toAbsolutePath().normalize());
    }

    void gibFrei(Path baum) {
        gehalten.remove(baum.toAbsolutePath().normalize());
    }

    boolean belegt(Path baum) {
        return gehalten.contains(baum.toAbsolutePath().normalize());
    }

    /**
     * Legt beim Betreten fest, wo die Welt liegt: Adresse oder Spielstand, der Kartenname und der
     * Hash der Welt; ein Zeiger kann auf einen anderen Ordner lenken.
     */
    void betreten(Minecraft mc) {
        Path o = ort(mc);
        ServerData s = server();
        String frueher = o == null || s == null || "-".equals(wer) ? null
                : Uebergang.einmal(wurzel(), s.ip, mc.level.getBiomeManager().biomeZoomSeed(), wer);
        Path alt = frueher == null ? null : o.getParent().resolveSibling(Ort.KARTE + frueher).resolve(o.getFileName());
        if (alt != null && Files.isDirectory(alt) && !Files.exists(o)) {
            // Bis der Ordner umgezogen ist, gilt der alte.
            welt = alt;
            // Gelingt der Umzug nicht, bleibt der Eintrag für das nächste Betreten.
            String werNeu = wer;
            long seed = mc.level.getBiomeManager().biomeZoomSeed();
            ziehe(mc, alt, o, frueher, wer, () -> Uebergang.merke(wurzel(), s.ip, seed, werNeu, frueher), () -> { });
            return;
        }
        folge(mc);
    }

    /** Folgt dem Ort der Welt, etwa nach einem neuen Namen, und legt ihren Ordner an. */
    void folge(Minecraft mc) {
        welt = ort(mc);
        if (welt == null) return;
        try {
            Files.createDirectories(welt);
        } catch (IOException e) {
            LOGGER.warn("Heroic Map: {} nicht angelegt", welt, e);
        }
    }

    /**
     * Der Ordner der gespielten Welt: unter dem gemerkten Namen der Adresse (sonst der Adresse
     * selbst) oder dem Spielstand, dem Kartennamen und dem Hash; ein Zeiger kann umlenken.
     */
    private Path ort(Minecraft mc) {
        if (mc.level == null) return null;
        String hash = java.util.HexFormat.of().toHexDigits(mc.level.getBiomeManager().biomeZoomSeed());
        ServerData s = server();
        Path wurzel = wurzel();
        String adresse;
        if (s != null) {
            long seed = mc.level.getBiomeManager().biomeZoomSeed();
            KARTEN.betreten(seed, Kartenname.lies(wurzel, s.ip, seed), (k, x) -> true);
            String karte = KARTEN.fuer(seed);
            wer = karte == null ? "-" : karte;
            String gemerkt = Servername.lies(wurzel, s.ip);
            String name = name(gemerkt != null ? gemerkt : s.ip);
            adresse = Minimap.INSTANZ.ablage() == Ablage.HASH ? "" : name.endsWith(STANDARD)
                    ? name.substring(0, name.length() - STANDARD.length()) : name;
        } else {
            wer = "-";
            var einzel = mc.getSingleplayerServer();
            adresse = einzel == null ? "" : Ort.speicherordner(einzel.getWorldPath(LevelResource.ROOT).normalize().getFileName().toString());
        }
        Path o = Ort.ordner(wurzel, new Ort.Teile(adresse, "-".equals(wer) ? "" : wer, hash));
        Path ziel = Zeiger.ziel(o, mc.level.dimension().identifier().toString());
        zeigend = ziel != null ? o : null;
        return ziel != null ? ziel : o;
    }

    /**
     * Zieht den Weltordner auf dem Faden des Zeichnens an seinen neuen Ort, die eigenen Bäume für
     * den neuen Server umbenannt; gelingt es nicht, läuft {@code sonst} und die Sitzung bleibt im
     * alten Ordner. Danach, auf dem Spiel-Thread, {@code danach}.
     */
    private void ziehe(Minecraft mc, Path alt, Path neu, String werAlt, String werNeu, Runnable sonst, Runnable danach) {
        if (!Files.isDirectory(alt)) {
            HeroicMap.weltOrdnerGewechselt();
            danach.run();
            return;
        }
        if (!halte(alt)) {
            // Belegt: Diese Sitzung bleibt im alten Ordner.
            sonst.run();
            danach.run();
            return;
        }
        Path wurzel = wurzel();
        Selbst.INSTANZ.nachArbeit(() -> {
            boolean ok;
            try {
                Ort.zieheOrdner(wurzel, alt, neu, werAlt, werNeu);
                LOGGER.info("Heroic Map: {} nach {} umgezogen", alt, neu);
                ok = true;
            } catch (IOException e) {
                LOGGER.warn("Heroic Map: {} nicht nach {} umgezogen", alt, neu, e);
                ok = false;
            }
            boolean fertig = ok;
            mc.execute(() -> {
                gibFrei(alt);
                if (fertig) HeroicMap.weltOrdnerGewechselt();
                else sonst.run();
                danach.run();
            });
        });
    }

    /** Vergisst beim Verlassen Ort, Name, UIDs und Angebote. */
    synchronized void verlassen() {
        welt = null;
        zeigend = null;
        uids = Map.of();
        wer = "-";
        baeume.clear();
        KARTEN.neueSitzung();
    }

    /** Der Kartenname dieser Sitzung. */
    static final Kartenname KARTEN = new Kartenname();

    /**
     * Nimmt den Willkommen-Block: Name des Servers, UIDs und die angebotenen Bäume, die mit dem
     * Token geladen werden. Läuft auf dem Spiel-Thread.
     */
    void willkommen(Minecraft mc, JsonObject w) {
        String karte = w.has("karte") ? Kartenname.gueltig(w.get("karte").getAsString()) : null;
        synchronized (this) {
            baeume.clear();
            if (w.get("baeume") instanceof JsonArray a) a.forEach(b -> baeume.add(new Baum(b.getAsString())));
        }
        ServerData server = server();
        URI basis = Symbole.INSTANZ.basis();
        String token = w.has("token") ? w.get("token").getAsString() : null;
        // Geladen wird in den Ordner, in dem die Welt liegt, wenn ein Umzug durch ist.
        Runnable laden = () -> {
            Path o = welt;
            if (basis != null && token != null && o != null && mc.level != null) {
                String dimension = mc.level.dimension().identifier().toString();
                for (Baum b : baeume()) lade(basis, token, o, b.id(), dimension);
            }
        };
        boolean zieht = false;
        if (mc.level != null && server != null) {
            long seed = mc.level.getBiomeManager().biomeZoomSeed();
            Path wurzel = wurzel();
            String vorher = wer;
            // Ein DNS-Name in der Adresse der Karte wird der Name der Adresse.
            String host = w.has("basis") ? java.net.URI.create(w.get("basis").getAsString()).getHost() : null;
            boolean neuerName = host != null && Servername.gueltig(host) != null && host.contains(".") && !host.matches("[0-9.]+")
                    && !host.equals(Servername.lies(wurzel, server.ip));
            if (neuerName) Servername.nachAngebot(wurzel, server.ip, host);
            boolean neueKarte = KARTEN.vomServer(karte, List.of(seed), (k, s) -> true);
            if (neueKarte) Kartenname.merke(wurzel, server.ip, List.of(seed), karte);
            if (neuerName || neueKarte) {
                Path alt = welt;
                Path neu = ort(mc);
                String werNeu = wer;
                if (alt != null && neu != null && !alt.equals(neu)) {
                    zieht = true;
                    ziehe(mc, alt, neu, vorher, werNeu, () -> {
                        // Jetzt nicht umgezogen: beim nächsten Betreten folgt der Ordner einmal.
                        if (neueKarte && karte != null && !"-".equals(vorher)) Uebergang.merke(wurzel, server.ip, seed, karte, vorher);
                    }, laden);
                }
            }
        }
        if (w.get("uids") instanceof JsonObject u) {
            java.util.HashMap<String, String> neu = new java.util.HashMap<>();
            u.entrySet().forEach(e -> {
                String uid = e.getValue().getAsString().toLowerCase(Locale.ROOT);
                if (Reset.uid(uid)) neu.put(e.getKey(), uid);
            });
            uids(neu);
            Ausweise.INSTANZ.uidsGekommen(mc);
        }
        if (!zieht) laden.run();
    }

    /** Lädt einen Baum nebenher: map.json, manifest und jede Kachel, die es nennt. */
    private void lade(URI basis, String token, Path welt, String id, String dimension) {
        if (!KACHEL.matcher(id).matches() || id.contains("..") || id.contains("/")) return;
        Path baum = welt.resolve(id);
        if (!halte(baum)) return;
        Thread.ofPlatform().daemon().name("Heroic Map Download " + id).start(() -> {
            boolean ok = false;
            try {
                Path neu = welt.resolve("." + id + ".neu");
                Laden.loesche(neu);
                byte[] karte = hole(basis, token, id + "/map.json");
                // Der Maßstab aus der map.json, Pixel je Block; ohne ihn 1.
                int massstab = 1;
                try {
                    if (JsonParser.parseString(new String(karte, StandardCharsets.UTF_8)).getAsJsonObject().get("scale") instanceof JsonPrimitive p
                            && p.isNumber() && p.getAsInt() > 0) massstab = p.getAsInt();
                } catch (RuntimeException e) {
                    // Eine unlesbare map.json hat keinen Maßstab.
                }
                Path ordner = neu.resolve(Integer.toString(massstab));
                Files.createDirectories(ordner);
                byte[] manifest = hole(basis, token, id + "/manifest");
                Files.write(ordner.resolve("map.json"), karte);
                Files.write(ordner.resolve("manifest"), manifest);
                int n = 0;
                for (String zeile : new String(manifest, StandardCharsets.UTF_8).split("\n")) {
                    String pfad = zeile.strip().split(" ")[0];
                    if (pfad.isEmpty() || !KACHEL.matcher(pfad).matches() || pfad.contains("..")) continue;
                    Path datei = ordner.resolve(pfad);
                    Files.createDirectories(datei.getParent());
                    Files.write(datei, hole(basis, token, id + "/" + pfad));
                    n++;
                }
                Satz.schreibe(neu, id, dimension, massstab, wer);
                Laden.loesche(baum);
                Files.move(neu, baum, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
                LOGGER.info("Heroic Map: {} geladen, {} Kacheln", id, n);
                Zeigt.setze(welt, wer, dimension, id);
                ok = true;
            } catch (IOException | Laden.Fehler e) {
                LOGGER.warn("Heroic Map: {} nicht geladen: {}", id, e.getMessage());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            boolean fertig = ok;
            Minecraft.getInstance().execute(() -> {
                gibFrei(baum);
                if (fertig) {
                    Selbst.INSTANZ.neuGewaehlt(Minecraft.getInstance());
                }
            });
        });
    }

    private static byte[] hole(URI basis, String token, String pfad) throws Laden.Fehler, InterruptedException, IOException {
        HttpRequest anfrage = HttpRequest.newBuilder(URI.create(basis + "/" + pfad)).timeout(Symbole.FRIST)
                .header("Authorization", "Bearer " + token).GET().build();
        HttpResponse<byte[]> antwort = Laden.sende(Symbole.CLIENT, anfrage, MAX_DATEI, Laden.Grund.NETZ, Symbole.FRIST, pfad);
        if (antwort.statusCode() != 200) throw new IOException(pfad + ": HTTP " + antwort.statusCode());
        return antwort.body();
    }

    /**
     * Zieht die Welten der gewählten Ablage nach: bei HASH aus den Adressordnern hinauf, sonst aus
     * der Wurzel unter die Adresse. Danach auf dem Spiel-Thread {@code danach}.
     */
    void ablageGewechselt(Runnable danach) {
        Minecraft mc = Minecraft.getInstance();
        ServerData s = server();
        Path o = welt;
        if (s == null || o == null) {
            danach.run();
            return;
        }
        Path wurzel = wurzel();
        String name = name(s.ip);
        Path adresse = wurzel.resolve(name.endsWith(STANDARD) ? name.substring(0, name.length() - STANDARD.length()) : name);
        String hash = o.getFileName().toString();
        boolean hashAblage = Minimap.INSTANZ.ablage() == Ablage.HASH;
        Selbst.INSTANZ.nachArbeit(() -> {
            Ort.zieheAblagen(wurzel, hashAblage ? wurzel : adresse, List.of(hashAblage ? adresse : wurzel), hash, this::belegt);
            mc.execute(() -> {
                betreten(mc);
                danach.run();
            });
        });
    }
}
