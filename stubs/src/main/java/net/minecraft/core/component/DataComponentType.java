// Stand-in for Minecraft, which no registry here serves: only what the mod and the stand-in server call.
package net.minecraft.core.component;

public record DataComponentType<T>(String name) {
    @Override
    public String toString() { return name; }
}
