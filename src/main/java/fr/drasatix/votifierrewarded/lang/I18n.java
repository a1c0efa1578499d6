package fr.drasatix.votifierrewarded.lang;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.drasatix.votifierrewarded.VotifierRewarded;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Texts by language, read from config/votifierrewarded/lang/<language>.json (flat maps of key to
 * text). A text missing in a language falls back to en_us, then to the key itself.
 */
public class I18n {

    private static final String FALLBACK = "en_us";
    private static final Map<String, Map<String, String>> languages = new ConcurrentHashMap<>();

    /** Writes the bundled en_us and fr_fr files when missing, then reads every file of lang/. */
    public static void load(Path configDir) throws IOException {
        Path langDir = configDir.resolve("lang");
        Files.createDirectories(langDir);
        for (String bundled : new String[]{"en_us", "fr_fr"}) {
            Path file = langDir.resolve(bundled + ".json");
            if (!Files.exists(file)) {
                try (InputStream in = I18n.class.getResourceAsStream("/" + VotifierRewarded.MODID + "/lang/" + bundled + ".json")) {
                    Files.copy(in, file);
                }
            }
        }
        Type type = new TypeToken<Map<String, String>>() {}.getType();
        languages.clear();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(langDir, "*.json")) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                Map<String, String> texts = new Gson().fromJson(Files.readString(file), type);
                if (texts != null) languages.put(name.substring(0, name.length() - 5).toLowerCase(), texts);
            }
        }
        VotifierRewarded.LOGGER.info("[VotifierRewarded] Languages loaded: {}", languages.keySet());
    }

    /** In the player's client language. */
    public static String get(ServerPlayer player, String key) {
        return get(player.clientInformation().language(), key);
    }

    public static String get(String language, String key) {
        Map<String, String> texts = languages.get(language.toLowerCase());
        if (texts != null && texts.containsKey(key)) return texts.get(key);
        return languages.getOrDefault(FALLBACK, Map.of()).getOrDefault(key, key);
    }

    /** In en_us, for the console. */
    public static String getWithFallback(String key) {
        return get(FALLBACK, key);
    }

    /** Replaces each %name% of the text by its value. */
    public static String format(String text, Map<String, String> values) {
        for (Map.Entry<String, String> value : values.entrySet()) {
            text = text.replace("%" + value.getKey() + "%", value.getValue());
        }
        return text;
    }
}
