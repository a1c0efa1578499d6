// Stand-in for Minecraft, which no registry here serves: only what the mod and the stand-in server call.
package net.minecraft.world.entity.player;

/** The game's player type, as PlayerEvent hands it; the server's players are ServerPlayer. */
public abstract class Player {
}
