// Stand-in for NeoForge, which no registry here serves: only what the mod and the stand-in server call.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLCommonSetupEvent extends Event {
}
