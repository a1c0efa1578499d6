/*
 * Ties a Votifier listener into the mod lifecycle. Configs, translations and vote storage load
 * during common setup, or at server start if no config directory was set by then. Server start
 * then builds the reward manager and a socket server whose votes arrive in onVoteReceived. All
 * handlers share the instance fields, and the static instance lets commands reach storage and the
 * reward manager. Logins deliver pending rewards, every 1200 post-ticks drive the reward manager's
 * periodic work, and stopping the server stops the socket and saves storage.
 */
package fr.drasatix.votifierrewarded;

import fr.drasatix.votifierrewarded.commands.VoteCommands;
import fr.drasatix.votifierrewarded.config.GeneralConfig;
import fr.drasatix.votifierrewarded.config.RewardsConfig;
import fr.drasatix.votifierrewarded.config.SitesConfig;
import fr.drasatix.votifierrewarded.config.TokensConfig;
import fr.drasatix.votifierrewarded.lang.I18n;
import fr.drasatix.votifierrewarded.rewards.RewardManager;
import fr.drasatix.votifierrewarded.storage.VoteStorage;
import fr.drasatix.votifierrewarded.votifier.Vote;
import fr.drasatix.votifierrewarded.votifier.VotifierServer;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(VotifierRewarded.MODID)
public class VotifierRewarded {
    public static final String MODID = "votifierrewarded";
    public static final Logger LOGGER = LoggerFactory.getLogger(VotifierRewarded.class);

    /**
     * Set in the constructor; getInstance returns null before the mod object is built.
     */
    private static VotifierRewarded instance;
    private VotifierServer votifierServer;
    private RewardManager rewardManager;
    private VoteStorage storage;
    private GeneralConfig generalConfig;
    private SitesConfig sitesConfig;
    private TokensConfig tokensConfig;
    private RewardsConfig rewardsConfig;
    private Path configDir;

    public VotifierRewarded(IEventBus modEventBus, ModContainer modContainer) {
        // Assigned before any listener is registered, so static accessors already see this object
        // when events start firing.
        instance = this;
        // Mod bus: common setup
        modEventBus.addListener(this::commonSetup);
        // Game bus: @SubscribeEvent handlers of this instance
        NeoForge.EVENT_BUS.register(this);
        LOGGER.info("[VotifierRewarded] Mod initialization - Port libre, choisissez ce que vous voulez (ex: 8192, 31042, 25560, etc.)");
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        LOGGER.info("[VotifierRewarded] Common setup - Loading configs from FMLPaths");
        try {
            // configDir is set before the loads run, so if a later load throws it stays non-null.
            // onServerStarting then skips its fallback and the remaining fields stay null.
            configDir = FMLPaths.CONFIGDIR.get().resolve(MODID);
            LOGGER.info("[VotifierRewarded] Config dir: {}", configDir);
            generalConfig = GeneralConfig.load(configDir);
            tokensConfig = TokensConfig.load(configDir);
            rewardsConfig = RewardsConfig.load(configDir);
            sitesConfig = SitesConfig.load(configDir);
            I18n.load(configDir);
            storage = new VoteStorage(configDir);
            storage.loadAll();
            LOGGER.info("[VotifierRewarded] Configs pre-loaded, port configured = {} (you can use ANY port you want, not just 8192 or 31042)", generalConfig.getPort());
        } catch (Exception e) {
            LOGGER.error("[VotifierRewarded] Failed to pre-load configs!", e);
        }
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        LOGGER.info("[VotifierRewarded] Registering commands /vote /votes /votifier");
        try {
            // Covers a setup that set configDir but failed before sitesConfig loaded. The empty
            // SitesConfig guarantees register gets a non-null config. The object passed here is
            // the one /vote keeps using, even if the field is reassigned later at server start.
            if (sitesConfig == null && configDir != null) {
                sitesConfig = SitesConfig.load(configDir);
            }
            if (sitesConfig == null) sitesConfig = new SitesConfig();
            VoteCommands.register(event.getDispatcher(), sitesConfig);
            LOGGER.info("[VotifierRewarded] Commands registered!");
        } catch (Exception e) {
            LOGGER.error("[VotifierRewarded] Failed to register commands", e);
        }
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        LOGGER.info("[VotifierRewarded] Server starting - starting VotifierServer...");
        try {
            // Load configs relative to server directory if not done at commonSetup
            if (configDir == null) {
                // Fallback location is <server directory>/config/votifierrewarded, used only when
                // common setup never set configDir.
                configDir = event.getServer().getServerDirectory().resolve("config").resolve(MODID);
                generalConfig = GeneralConfig.load(configDir);
                tokensConfig = TokensConfig.load(configDir);
                rewardsConfig = RewardsConfig.load(configDir);
                sitesConfig = SitesConfig.load(configDir);
                I18n.load(configDir);
                storage = new VoteStorage(configDir);
                storage.loadAll();
            }

            // Init RewardManager with the server
            if (storage != null && rewardsConfig != null && generalConfig != null) {
                rewardManager = new RewardManager(event.getServer(), rewardsConfig, storage, generalConfig);
            }

            // Start the Votifier socket server
            if (generalConfig != null && tokensConfig != null) {
                // Each vote the server accepts is passed to onVoteReceived; nothing listens unless
                // both general and token configs loaded.
                votifierServer = new VotifierServer(generalConfig, tokensConfig, this::onVoteReceived);
                votifierServer.start();
                LOGGER.info("[VotifierRewarded] VotifierServer listening on {}:{} (V1={}, V2={}) - Port is fully configurable, use any free port!",
                        generalConfig.getHost(), generalConfig.getPort(), generalConfig.isEnableV1(), generalConfig.isEnableV2());
            }
        } catch (Exception e) {
            LOGGER.error("[VotifierRewarded] Failed to start VotifierServer!", e);
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        LOGGER.info("[VotifierRewarded] Server stopping - shutting down Votifier server...");
        // Null checks cover a start that failed or never ran; storage is saved last so state
        // changed up to shutdown is persisted.
        if (votifierServer != null) {
            votifierServer.stop();
        }
        if (storage != null) {
            storage.saveAll();
        }
    }

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Pending rewards are keyed by the player's name string, so the lookup uses the same
            // name form as the vote's username.
            if (rewardManager != null && storage != null && storage.hasPending(player.getName().getString())) {
                // Give pending rewards on login (save-until-claim mechanic)
                // Handed to the server thread after a small delay, without holding that thread.
                CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS, player.getServer()::execute).execute(() -> {
                    if (rewardManager != null) {
                        rewardManager.givePendingRewards(player);
                    }
                });
            }
        }
    }

    // runs periodically via ticks (on server thread)
    private int tickCounter = 0;
    /**
     * Counts post-tick events and resets at 1200, so rewardManager.tick runs once every 1200 ticks
     * (60 seconds at the standard 20 ticks per second).
     */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        tickCounter++;
        if (tickCounter >= 1200) {
            tickCounter = 0;
            if (rewardManager != null) {
                rewardManager.tick(event.getServer());
            }
        }
    }

    /**
     * Callback handed to VotifierServer. Without a reward manager, for example when the rewards
     * config failed to load, the vote is logged and dropped.
     */
    private void onVoteReceived(Vote vote) {
        LOGGER.info("[VotifierRewarded] Vote received: {} voted on {} from {}", vote.username(), vote.serviceName(), vote.address());
        if (rewardManager != null) {
            rewardManager.handleVote(vote);
        }
    }

    /**
     * Each getter can return null until setup or server start has filled the field.
     */
    public static VotifierRewarded getInstance() { return instance; }
    public GeneralConfig getGeneralConfig() { return generalConfig; }
    public RewardManager getRewardManager() { return rewardManager; }
    public VoteStorage getStorage() { return storage; }
    public SitesConfig getSitesConfig() { return sitesConfig; }
}
