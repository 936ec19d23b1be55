package com.caltetor.heroicmap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.Reader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelDispatcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Erkennt Bodenpflanzen an ihren Modellen: ein Blockzustand gilt als Bodenpflanze, wenn alle
 * seine Modelle von einer der Pflanzenvorlagen ({@link #vorlage}) erben. */
final class Pflanzen {
    /** Wie weit wir der Kette der Elternmodelle höchstens folgen. */
    private static final int TIEFE = 32;

    /** Was sich über Zustände und Modelle schon ergeben hat. */
    private record Merker(Map<BlockState, Boolean> zustaende, Map<Identifier, Boolean> modelle) {
        Merker() {
            this(new ConcurrentHashMap<>(), new ConcurrentHashMap<>());
        }
    }

    /** Wird beim Neuladen der Ressourcen als Ganzes ersetzt. */
    private static volatile Merker merker = new Merker();

    private Pflanzen() {}

    /** Vergisst alles Gemerkte, etwa nach dem Neuladen der Ressourcen. */
    static void neuGeladen() {
        merker = new Merker();
    }

    /** Ist dieser Zustand eine Bodenpflanze? Beim ersten Aufruf für einen Block werden alle
     * seine Zustände auf einmal bestimmt. */
    static boolean bodenpflanze(BlockState state) {
        Merker m = merker;
        Boolean ja = m.zustaende().get(state);
        if (ja == null) {
            ResourceManager packs = Minecraft.getInstance().getResourceManager();
            Function<Identifier, Identifier> eltern = id -> eltern(packs, id);
            Block block = state.getBlock();
            eintragen(block.getStateDefinition().getPossibleStates(), lies(packs, block),
                id -> erbt(id, eltern, m.modelle()), m.zustaende());
            ja = m.zustaende().get(state);
        }
        return ja;
    }

    /** Trägt für jeden Zustand ein, ob er Modelle hat und alle davon erben. */
    static <S> void eintragen(Collection<S> alle, Map<S, Set<Identifier>> modelle, Predicate<Identifier> erbt,
        Map<S, Boolean> ziel) {
        for (S s : alle) {
            Set<Identifier> m = modelle.getOrDefault(s, Set.of());
            ziel.put(s, !m.isEmpty() && m.stream().allMatch(erbt));
        }
    }

    /** Ist das Modell selbst eine der Pflanzenvorlagen? */
    static boolean vorlage(Identifier modell) {
        String p = modell.getPath();
        return modell.getNamespace().equals("minecraft") && (p.equals("block/cross")
        || p.equals("block/tinted_cross")
            || p.equals("block/cross_emissive")
            || p.equals("block/crop") // weizen etc.
            || p.equals("block/template_seagrass")
            || p.startsWith("block/flowerbed_")
            || p.startsWith("block/template_leaf_litter_")
            || p.startsWith("block/stem_growth")
            || p.equals("block/stem_fruit"));
    }

    /** Die Modelle je Zustand aus der obersten Blockstate-Datei; bei einem Fehler leer. */
    private static Map<BlockState, Set<Identifier>> lies(ResourceManager packs, Block block) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        Map<BlockState, Set<Identifier>> aus = new HashMap<>();
        try {
            for (Resource r : packs.getResourceStack(id.withPath(p -> "blockstates/" + p + ".json")).reversed()
                .stream().limit(1).toList()) {
                JsonElement json;
                try (Reader rein = r.openAsReader()) {
                    json = JsonParser.parseReader(rein);
                }
                Optional<BlockStateModelDispatcher> d = BlockStateModelDispatcher.CODEC.parse(JsonOps.INSTANCE, json)
                    .result();
                if (d.isEmpty()) {
                    continue;
                }
                for (Map.Entry<BlockState, BlockStateModel.UnbakedRoot> e : d.get()
                    .instantiate(block.getStateDefinition(), id::toString).entrySet()) {
                    Set<Identifier> modelle = new HashSet<>();
                    e.getValue().resolveDependencies(modelle::add);
                    aus.put(e.getKey(), modelle);
                }
            }
            return aus;
        } catch (Exception gescheitert) {
            return Map.of();
        }
    }

    /** Das Elternmodell laut {@code parent}, oder {@code null}. */
    private static Identifier eltern(ResourceManager packs, Identifier modell) {
        Optional<Resource> r = packs.getResourceStack(modell.withPath(p -> "models/" + p + ".json")).reversed()
            .stream().findFirst();
        if (r.isEmpty()) {
            return null;
        }
        try (Reader rein = r.get().openAsReader()) {
            JsonObject json = JsonParser.parseReader(rein).getAsJsonObject();
            return json.has("parent") ? Identifier.parse(json.get("parent").getAsString()) : null;
        } catch (Exception gescheitert) {
            return null;
        }
    }

    /** Ist das Modell oder einer seiner Vorfahren eine Vorlage? Das Ergebnis wird gemerkt. */
    static boolean erbt(Identifier modell, Function<Identifier, Identifier> eltern, Map<Identifier, Boolean> merker) {
        return erbt(modell, eltern, merker, 0);
    }

    private static boolean erbt(
        Identifier modell, Function<Identifier, Identifier> eltern, Map<Identifier, Boolean> merker, int tiefe) {
        Boolean ja = merker.get(modell);
        if (ja != null) {
            return ja;
        }
        boolean erbt = vorlage(modell);
        if (!erbt && tiefe < TIEFE) {
            Identifier e = eltern.apply(modell);
            erbt = e != null && erbt(e, eltern, merker, tiefe + 1);
        }
        merker.put(modell, erbt);
        return erbt;
    }
}
