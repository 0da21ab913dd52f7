/*
 * Loads the kick and ban thresholds and the escalation list from config.yml into static fields.
 * load also serves the other YAML files and copies a bundled default when a file is absent.
 */
package dev.melronia;

import java.io.*;
import java.nio.file.*;
import java.util.*;

final class NativeConfig {
    static int kickAfter, banAfter;
    static List<?> banEscalation;

    static void install(AegisPlugin plugin) {
        try {
            Map<String, Object> config = load(plugin.getDataFolder().toPath().resolve("config.yml"));
            // A missing key makes intValue throw NullPointerException.
            kickAfter = ((Number) config.get("kick-after")).intValue();
            banAfter = ((Number) config.get("ban-after")).intValue();
            banEscalation = (List<?>) config.get("ban-escalation");
        } catch (IOException error) { throw new UncheckedIOException(error); }
    }

    static Map<String, Object> load(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        // An existing file is left untouched, so user edits survive.
        if (Files.notExists(file)) try (InputStream in = NativeConfig.class.getResourceAsStream("/" + file.getFileName())) { Files.copy(in, file); }
        return new org.yaml.snakeyaml.Yaml().load(Files.readString(file));
    }
}
