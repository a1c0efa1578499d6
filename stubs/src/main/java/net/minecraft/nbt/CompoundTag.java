// Stand-in for Minecraft, which no registry here serves: only what the mod and the stand-in server call.
package net.minecraft.nbt;

import com.google.gson.JsonObject;

/** A compound of named tags, held as the JSON object that TagParser read. */
public class CompoundTag {
    private final JsonObject tags;

    CompoundTag(JsonObject tags) {
        this.tags = tags;
    }

    @Override
    public String toString() { return tags.toString(); }
}
