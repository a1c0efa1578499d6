// Stand-in for Minecraft, which no registry here serves: only what the mod and the stand-in server call.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A player logged in on the stand-in server: what they are told, given and drop prints on the console. */
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final String name;
    private final ClientInformation information;
    private final Inventory inventory = new Inventory();

    public ServerPlayer(MinecraftServer server, String name, String language) {
        this.server = server;
        this.name = name;
        this.information = new ClientInformation(language);
    }

    public Component getName() { return Component.literal(name); }

    /** The offline-mode UUID, made from the name as the game makes it. */
    public UUID getUUID() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getStringUUID() { return getUUID().toString(); }
    public MinecraftServer getServer() { return server; }
    public ClientInformation clientInformation() { return information; }
    public Inventory getInventory() { return inventory; }

    public void sendSystemMessage(Component message) {
        System.out.println("[to " + name + "] " + message);
    }

    public void drop(ItemStack stack, boolean throwRandomly) {
        System.out.println("[" + name + " drops] " + stack);
    }

    /** The 36 slots of a player's inventory, one stack a slot. */
    public class Inventory {
        private final List<ItemStack> items = new ArrayList<>();

        public boolean add(ItemStack stack) {
            if (items.size() >= 36) return false;
            items.add(stack);
            System.out.println("[" + name + " receives] " + stack);
            return true;
        }
    }
}
