// Stand-in for Minecraft, which no registry here serves: only what the mod and the stand-in server call.
package net.minecraft.core.registries;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class BuiltInRegistries {
    /** A handful of the game's items, enough for the default rewards; an unknown id gives air. */
    public static final Registry<Item> ITEM = new Registry<>(ResourceLocation.parse("air"));

    static {
        for (String id : new String[]{"air", "diamond", "emerald", "iron_ingot", "gold_ingot", "golden_apple",
                "experience_bottle", "diamond_sword", "paper", "cookie"}) {
            ResourceLocation location = ResourceLocation.parse(id);
            ITEM.entries.put(location, new Item(location));
        }
    }

    public static class Registry<T> {
        private final Map<ResourceLocation, T> entries = new HashMap<>();
        private final ResourceLocation defaultId;

        Registry(ResourceLocation defaultId) { this.defaultId = defaultId; }

        public T get(ResourceLocation id) { return entries.getOrDefault(id, entries.get(defaultId)); }
        public boolean containsKey(ResourceLocation id) { return entries.containsKey(id); }
    }
}
