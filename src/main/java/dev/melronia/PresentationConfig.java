/*
 * Layers the user's presentation.yml over the bundled defaults and publishes the merged map in
 * values. The file is rewritten only when a default key was missing from it.
 */
package dev.melronia;

import java.nio.file.*;
import java.util.Map;

final class PresentationConfig {
    static Map<String, Object> values;

    static void migrate(Path folder) throws java.io.IOException {
        Path file = folder.resolve("presentation.yml");
        Map<String, Object> user = NativeConfig.load(file), merged = new org.yaml.snakeyaml.Yaml().load(PresentationConfig.class.getResourceAsStream("/presentation.yml"));
        merged.putAll(user);
        if (!merged.equals(user)) Files.writeString(file, new org.yaml.snakeyaml.Yaml().dump(merged));
        values = merged;
    }
}
