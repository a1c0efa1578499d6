// Stand-in for Minecraft, which no registry here serves: only what the mod and the stand-in server call.
package net.minecraft.server;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * The launcher: does what the loader and a dedicated server do for one mod, and no more. Usage:
 * Main <mod class>, in the server's folder; then console lines on standard input.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        MinecraftServer server = start(args[0]);
        boolean[] stopping = {false};
        Thread thread = new Thread(() -> {
            // The tick that runs the stop task also runs whatever the tasks before it queued.
            while (!stopping[0]) {
                server.tickServer();
                try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            }
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        }, "Server thread");
        thread.start();
        System.out.println("Done! Type a command (vote, votes top, votifier test Alice...), join <name> [language], leave <name>, as <name> <command> or stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            String typed = line.trim();
            if (!typed.isEmpty()) server.execute(() -> console(server, typed));
        }
        server.execute(() -> stopping[0] = true);
        thread.join();
        System.exit(0);
    }

    /** Loads the mod as the loader does, then starts the server in the working directory. */
    public static MinecraftServer start(String modClass) throws Exception {
        IEventBus modBus = BusBuilder.builder().build();
        Class.forName(modClass).getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, new ModContainer());
        modBus.post(new FMLCommonSetupEvent());
        MinecraftServer server = new MinecraftServer(Path.of("").toAbsolutePath());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        return server;
    }

    /** One console line, run on the server thread. */
    public static void console(MinecraftServer server, String line) {
        String[] words = line.split(" +", 3);
        if (words[0].equals("join") && words.length > 1) {
            ServerPlayer player = new ServerPlayer(server, words[1], words.length > 2 ? words[2] : "en_us");
            server.getPlayerList().getPlayers().add(player);
            System.out.println(words[1] + " joined the game");
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        } else if (words[0].equals("leave") && words.length > 1) {
            server.getPlayerList().getPlayers().remove(server.getPlayerList().getPlayerByName(words[1]));
            System.out.println(words[1] + " left the game");
        } else if (words[0].equals("as") && words.length > 2) {
            ServerPlayer player = server.getPlayerList().getPlayerByName(words[1]);
            if (player == null) System.out.println("No player " + words[1] + " online");
            else run(new CommandSourceStack(server, player, 0, false), words[2]);
        } else {
            run(server.createCommandSourceStack(), line);
        }
    }

    private static void run(CommandSourceStack source, String command) {
        try {
            source.getServer().getCommands().getDispatcher().execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }
}
