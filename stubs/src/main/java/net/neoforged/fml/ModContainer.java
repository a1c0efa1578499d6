// Stand-in for NeoForge, which no registry here serves: only what the mod and the stand-in server call.
package net.neoforged.fml;

/** What the loader hands a mod's constructor beside its bus; the mod calls nothing on it. */
public class ModContainer {
}
