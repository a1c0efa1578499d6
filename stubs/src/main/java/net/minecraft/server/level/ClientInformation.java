// Stand-in for Minecraft, which no registry here serves: only what the mod and the stand-in server call.
package net.minecraft.server.level;

/** What the client told the server of itself: here only its language, such as en_us or fr_fr. */
public record ClientInformation(String language) {
}
