/* Stand-in for Minecraft's BlockStateModelDispatcher: not the real thing, only what Heroic Map calls. */
package net.minecraft.client.renderer.block.dispatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * A blockstates file: "variants" or "multipart". Blocks have one state in the stand-in, so every
 * variant and every part applies to it.
 */
public record BlockStateModelDispatcher(List<Identifier> modelle) {
    public static final Codec<BlockStateModelDispatcher> CODEC = json -> {
        if (!(json instanceof JsonObject o)) return DataResult.error("no object");
        List<Identifier> m = new ArrayList<>();
        if (o.get("variants") instanceof JsonObject v) {
            v.entrySet().forEach(e -> modelle(e.getValue(), m));
        } else if (o.get("multipart") instanceof JsonArray teile) {
            teile.forEach(t -> modelle(t.getAsJsonObject().get("apply"), m));
        } else {
            return DataResult.error("neither variants nor multipart");
        }
        return DataResult.success(new BlockStateModelDispatcher(m));
    };

    private static void modelle(JsonElement e, List<Identifier> m) {
        if (e instanceof JsonArray a) a.forEach(x -> modelle(x, m));
        else if (e instanceof JsonObject o && o.has("model")) m.add(Identifier.parse(o.get("model").getAsString()));
    }

    /**
     * Every possible state gets one list holding the models of all variants and parts; the game
     * matches each variant key and each part's "when" condition against the state's properties.
     */
    public Map<BlockState, BlockStateModel.UnbakedRoot> instantiate(StateDefinition<Block, BlockState> zustaende, Supplier<String> name) {
        Map<BlockState, BlockStateModel.UnbakedRoot> aus = new HashMap<>();
        zustaende.getPossibleStates().forEach(s -> aus.put(s, new BlockStateModel.UnbakedRoot(modelle)));
        return aus;
    }
}
