package fr.drasatix.votifierrewarded.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

/**
 * Reads one JSON file of config/votifierrewarded with Gson. A missing file is first written with
 * the defaults, pretty-printed, so a server admin finds it to edit; a field missing from the file
 * keeps the default its class gives it.
 */
final class JsonConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private JsonConfig() {}

    static <T> T load(Path configDir, String fileName, Class<T> type, Supplier<T> defaults) throws IOException {
        Path file = configDir.resolve(fileName);
        if (!Files.exists(file)) {
            Files.createDirectories(configDir);
            Files.writeString(file, GSON.toJson(defaults.get()));
        }
        T config = GSON.fromJson(Files.readString(file), type);
        // An empty file reads as null: the defaults are used, and the file is left as it is.
        return config != null ? config : defaults.get();
    }
}
