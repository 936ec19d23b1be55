package com.caltetor.heroicmap;

import com.mojang.logging.LogUtils;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.LongPredicate;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

import org.slf4j.Logger;

/**
 * Die selbst gezeichnete Karte einer Welt ohne Download: Aus den geladenen Chunks werden Höhen
 * und Farben je Spalte gelesen (Bodenpflanzen übersprungen) und als Kacheln {@code 0/x/z.png}
 * samt Reliefcodes geschrieben. Gezeichnet und geschrieben wird auf einem eigenen Faden, der auch
 * andere Arbeit an den Bäumen der Reihe nach erledigt ({@link #nachArbeit}).
 */
final class Selbst {

    static final Selbst INSTANZ = new Selbst();
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Vorsilbe der eigenen Bäume. */
    static final String VORSILBE = "selbst-";
    /** Markiert einen eigenen Baum, der ohne Klick entstand und weggeworfen werden darf. */
    static final String OHNE_KLICK = "ohne-klick.txt";
    /** So viele Chunks um den Spieler werden gezeichnet. */
    static final int WEITE = 4;
    /** Alle so viele Ticks wird gezeichnet. */
    static final int TAKT = 20;

    private final ExecutorService faden = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Heroic Map Selbst");
        t.setDaemon(true);
        return t;
    });
    private final Ring ring = new Ring();
    /** Die Kacheln, die gezeichnet, aber noch nicht geschrieben sind. */
    private final Map<Long, BufferedImage> offen = new HashMap<>();
    private final Map<Long, BufferedImage> reliefOffen = new HashMap<>();
    /** Je gemaltem Chunk der Stand seiner Farben und eigenen Höhen, als er gemalt wurde. */
    private final Map<Long, Integer> gezeichnet = new HashMap<>();
    /** Die Chunks, die {@link Ring} zum Neumalen markiert hat. */
    private final Set<Long> neu = new HashSet<>();
    private volatile Path baum;
    private volatile Path welt;
    private volatile int massstab = 1;
    private volatile boolean ohneKlick = true;
    private int ticks;

    private Selbst() {}

    /** Ob der Baum selbst gezeichnet ist: nach Namen oder als Kopie mit {@code selbst.txt}. */
    static boolean selbst(Path baum) {
        return baum != null && baum.getFileName() != null
                && (baum.getFileName().toString().startsWith(VORSILBE) || Files.exists(baum.resolve("selbst.txt")));
    }

    /** Der Name des eigenen Baums der Dimension für den Server, etwa {@code selbst-overworld-lobby}. */
    static String baum(String dimension, String wer) {
        String d = dimension.startsWith("minecraft:") ? dimension.substring(10) : dimension.replace(':', '.');
        return VORSILBE + d.replace('/', '.') + ("-".equals(wer) ? "" : "-" + wer);
    }

    /** Ob der Baum der eigene des Servers {@code wer} ist. */
    static boolean gehoert(Path baum, String wer) {
        Satz s = selbst(baum) ? Satz.lies(baum) : null;
        return s != null && baum.getFileName().toString().equals(baum(s.dimension(), wer));
    }

    /** Folgt der gespielten Welt, etwa wenn sich der Schlüssel des Servers änderte. */
    void weiter(Minecraft mc) {
        neuGewaehlt(mc);
    }

    /** Wählt das eigene Zeichnen mit diesem Maßstab neu. */
    void waehle(Minecraft mc, int massstab, boolean ohneKlick) {
        this.massstab = Math.max(1, massstab);
        this.ohneKlick = ohneKlick;
        neuGewaehlt(mc);
    }

    /** Sieht nach, was gezeigt wird: Liegt kein anderer Satz für die Welt vor, wird selbst gezeichnet. */
    void neuGewaehlt(Minecraft mc) {
        leeren();
        Path w = Downloads.weltOrdner();
        if (w == null || mc.level == null) {
            baum = null;
            welt = null;
            return;
        }
        String dimension = mc.level.dimension().identifier().toString();
        String wer = Downloads.INSTANZ.wer();
        Satz s = Satz.fuer(w, dimension, wer);
        welt = w;
        baum = s == null || selbst(s.ordner().getParent()) ? w.resolve(baum(dimension, wer)) : null;
        if (baum != null) {
            Path b = baum;
            String name = wer;
            int m = massstab;
            boolean wegwerf = ohneKlick;
            nachArbeit(() -> {
                try {
                    if (Satz.lies(b) == null) {
                        Satz.schreibe(b, name, dimension, m, name);
                        if (wegwerf) Files.writeString(b.resolve(OHNE_KLICK), "Heroic Map: ohne Klick\n", StandardCharsets.UTF_8);
                    }
                } catch (IOException e) {
                    LOGGER.warn("Heroic Map: {} nicht angelegt", b, e);
                }
            });
        }
    }

    /** Vergisst, was gezeichnet und noch nicht geschrieben ist. */
    void leeren() {
        nachArbeit(() -> {
            offen.clear();
            reliefOffen.clear();
            gezeichnet.clear();
            neu.clear();
            ring.leeren();
        });
    }

    /** Der Spieler öffnet die Karte dieser Welt: ihr eigener Baum ist keine Wegwerfkarte mehr. */
    void geoeffnet() {
        Path b = baum;
        if (b == null) return;
        nachArbeit(() -> {
            try {
                Files.deleteIfExists(b.resolve(OHNE_KLICK));
            } catch (IOException e) {
                LOGGER.warn("Heroic Map: {} nicht gelöscht", b.resolve(OHNE_KLICK), e);
            }
        });
    }

    /** Führt die Arbeit auf dem Faden des Zeichnens aus, nach allem, was schon wartet. */
    void nachArbeit(Runnable r) {
        faden.execute(() -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                LOGGER.warn("Heroic Map: Arbeit an den Karten gescheitert", e);
            }
        });
    }

    /** Ob gerade in diese Welt gezeichnet wird. */
    boolean zeichnetIn(Path w) {
        Path b = baum;
        return b != null && b.getParent().equals(w);
    }

    /** Löscht einen Baum auf dem Faden; {@code fertig} bekommt auf dem Spiel-Thread, ob es ganz gelang. */
    void loesche(Path b, Consumer<Boolean> fertig) {
        nachArbeit(() -> {
            boolean ok;
            try {
                Laden.loesche(b);
                ok = true;
            } catch (IOException e) {
                LOGGER.warn("Heroic Map: {} nicht gelöscht", b, e);
                ok = false;
            }
            boolean ergebnis = ok;
            Minecraft.getInstance().execute(() -> fertig.accept(ergebnis));
        });
    }

    /**
     * Sieht je Takt die geladenen Chunks um den Spieler an; gemalt wird, was neu ist oder sich
     * änderte, und was {@link Ring} dafür markierte ({@link #male}).
     */
    void tick(Minecraft mc) {
        Path b = baum;
        ClientLevel level = mc.level;
        // Ein gehaltener Ordner zieht gerade um: dann wird nicht hineingezeichnet.
        if (b == null || level == null || mc.player == null || ++ticks % TAKT != 0 || Downloads.INSTANZ.belegt(b.getParent())) return;
        int cx = mc.player.blockPosition().getX() >> 4;
        int cz = mc.player.blockPosition().getZ() >> 4;
        for (int x = cx - WEITE; x <= cx + WEITE; x++) {
            for (int z = cz - WEITE; z <= cz + WEITE; z++) {
                LevelChunk c = level.getChunkSource().getChunk(x, z, ChunkStatus.FULL, false);
                if (c != null) {
                    int[] hoehen = netz(level, x, z);
                    int[] farben = farben(level, c);
                    int kx = x;
                    int kz = z;
                    nachArbeit(() -> male(b, kx, kz, hoehen, farben));
                }
            }
        }
        nachArbeit(() -> schreibe(b));
        // Nur die Marken der Chunks, die noch gezeichnet werden, bleiben.
        LongPredicate bleibt = k -> Math.abs(ChunkPos.getX(k) - cx) <= WEITE && Math.abs(ChunkPos.getZ(k) - cz) <= WEITE;
        nachArbeit(() -> {
            ring.behalte(bleibt);
            gezeichnet.keySet().removeIf(k -> !bleibt.test(k));
            neu.removeIf(k -> !bleibt.test(k));
        });
    }

    /** Das 49×49-Höhennetz um den Chunk; wo nichts geladen ist, {@link Relief#FEHLT}. */
    private static int[] netz(ClientLevel level, int cx, int cz) {
        int[] h = new int[Relief.SEITE * Relief.SEITE];
        int x0 = cx * 16 - Relief.REICHWEITE;
        int z0 = cz * 16 - Relief.REICHWEITE;
        for (int z = 0; z < Relief.SEITE; z++) {
            for (int x = 0; x < Relief.SEITE; x++) {
                LevelChunk c = level.getChunkSource().getChunk((x0 + x) >> 4, (z0 + z) >> 4, ChunkStatus.FULL, false);
                h[z * Relief.SEITE + x] = c == null ? Relief.FEHLT : hoehe(level, c, x0 + x, z0 + z);
            }
        }
        return h;
    }

    /** Die Höhe der Spalte ohne Bodenpflanzen. */
    static int hoehe(ClientLevel level, LevelChunk c, int x, int z) {
        int y = c.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        while (y > level.getMinY() && Pflanzen.bodenpflanze(c.getBlockState(p.set(x, y, z)))) y--;
        return y;
    }

    private static int[] farben(ClientLevel level, LevelChunk c) {
        int[] f = new int[256];
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 256; i++) {
            int x = c.getPos().x() * 16 + (i & 15);
            int z = c.getPos().z() * 16 + (i >> 4);
            BlockState s = c.getBlockState(p.set(x, hoehe(level, c, x, z), z));
            f[i] = s.isAir() ? 0 : 0xFF000000 | s.getMapColor(level, p).col();
        }
        return f;
    }

    /**
     * Malt einen Chunk in seine Kachel und seine Reliefcodes in die Reliefschicht daneben, wenn er
     * neu ist, sich seine Farben oder Höhen änderten oder Ring ihn markierte; Nachbarn, deren Relief
     * von ihm abhängt, markiert Ring, wenn sich seine Höhen änderten.
     */
    private void male(Path b, int cx, int cz, int[] hoehen, int[] farben) {
        long pos = ChunkPos.pack(cx, cz);
        int stand = 31 * java.util.Arrays.hashCode(farben) + java.util.Arrays.hashCode(Relief.eigene(hoehen));
        if (!neu.remove(pos) && Integer.valueOf(stand).equals(gezeichnet.get(pos))) return;
        byte[] codes = Relief.codes(hoehen);
        int seite = 16 * massstab;
        int[] pixel = new int[seite * seite];
        for (int p = 0; p < pixel.length; p++) pixel[p] = farben[(p / seite / massstab) * 16 + p % seite / massstab];
        long k = ChunkPos.pack(Math.floorDiv(cx * seite, 256), Math.floorDiv(cz * seite, 256));
        int ox = Math.floorMod(cx * seite, 256);
        int oz = Math.floorMod(cz * seite, 256);
        offen.computeIfAbsent(k, x -> lies(kachel(b, ChunkPos.getX(x), ChunkPos.getZ(x)))).setRGB(ox, oz, seite, seite, pixel, 0, seite);
        reliefOffen.computeIfAbsent(k, x -> lies(schicht(b, ChunkPos.getX(x), ChunkPos.getZ(x))))
                .setRGB(ox, oz, seite, seite, Relief.schicht(codes, massstab), 0, seite);
        gezeichnet.put(pos, stand);
        ring.abgezogen(cx, cz, Relief.eigene(hoehen), Relief.fehlende(hoehen), neu::add);
    }

    private BufferedImage lies(Path datei) {
        try {
            if (Files.isRegularFile(datei)) {
                BufferedImage alt = ImageIO.read(datei.toFile());
                if (alt != null && alt.getWidth() == 256) {
                    BufferedImage k = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
                    k.getGraphics().drawImage(alt, 0, 0, null);
                    return k;
                }
            }
        } catch (IOException e) {
            LOGGER.warn("Heroic Map: {} nicht gelesen", datei);
        }
        return new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
    }

    /** Die Datei einer Kachel des Baums. */
    Path kachel(Path b, int tx, int tz) {
        return b.resolve(Integer.toString(massstab)).resolve("0").resolve(Integer.toString(tx)).resolve(tz + ".png");
    }

    /** Die Datei der Reliefschicht einer Kachel: die Codes als Grauwert. */
    Path schicht(Path b, int tx, int tz) {
        return b.resolve(Integer.toString(massstab)).resolve("relief").resolve("0").resolve(Integer.toString(tx)).resolve(tz + ".png");
    }

    private void schreibe(Path b) {
        if (offen.isEmpty()) return;
        try {
            Path ordner = b.resolve(Integer.toString(massstab));
            Files.createDirectories(ordner);
            if (!Files.exists(ordner.resolve("map.json"))) {
                Files.writeString(ordner.resolve("map.json"), "{\"tileSize\":256,\"scale\":" + massstab + "}", StandardCharsets.UTF_8);
            }
            if (!Files.exists(b.resolve("selbst.txt"))) {
                Files.writeString(b.resolve("selbst.txt"), "Heroic Map: selbst gezeichnet\n", StandardCharsets.UTF_8);
            }
            for (var e : offen.entrySet()) {
                schreibe(e.getValue(), kachel(b, ChunkPos.getX(e.getKey()), ChunkPos.getZ(e.getKey())));
            }
            for (var e : reliefOffen.entrySet()) {
                schreibe(e.getValue(), schicht(b, ChunkPos.getX(e.getKey()), ChunkPos.getZ(e.getKey())));
            }
            offen.clear();
            reliefOffen.clear();
            // Geschrieben: die Karte lädt die Kacheln neu.
            Minecraft.getInstance().execute(Karte.KACHELN::leeren);
        } catch (IOException e) {
            LOGGER.warn("Heroic Map: Kacheln in {} nicht geschrieben", b, e);
        }
    }

    private static void schreibe(BufferedImage bild, Path datei) throws IOException {
        Files.createDirectories(datei.getParent());
        Path neu = datei.resolveSibling(datei.getFileName() + ".neu");
        ImageIO.write(bild, "png", neu.toFile());
        Files.move(neu, datei, java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }

}
