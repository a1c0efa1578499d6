// Stand-in for Minecraft, which no registry here serves: only what the mod and the stand-in server call.
package net.minecraft.nbt;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.StringReader;

public class TagParser {
    /**
     * Reads SNBT text such as {Unbreakable:1b,display:{Name:'"Vote"'}} with Gson's lenient reader,
     * which takes unquoted names and values and single-quoted strings; anything but one whole
     * {...} compound is refused.
     */
    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        try {
            JsonReader reader = new JsonReader(new StringReader(text));
            JsonElement element = JsonParser.parseReader(reader);
            if (element.isJsonObject() && reader.peek() == JsonToken.END_DOCUMENT) {
                return new CompoundTag(element.getAsJsonObject());
            }
        } catch (Exception e) {
            throw new CommandSyntaxException("Invalid NBT " + text + ": " + e.getMessage());
        }
        throw new CommandSyntaxException("Expected a compound tag: " + text);
    }
}
