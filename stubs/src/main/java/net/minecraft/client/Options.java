// Stand-in for Minecraft's Options (stubs/ is not the game): the language, from options.txt.
package net.minecraft.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class Options {
    public String languageCode = "en_us";

    public Options(Path file) {
        if (!Files.isRegularFile(file)) return;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.startsWith("lang:")) languageCode = line.substring(5).trim();
            }
        } catch (IOException e) {
            System.err.println("Could not read " + file + ": " + e);
        }
    }
}
