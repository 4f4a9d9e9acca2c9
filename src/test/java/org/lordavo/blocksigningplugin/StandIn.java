package org.lordavo.blocksigningplugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

/**
 * The stand-in server with the plug-in from the test classpath, enabled in a folder of the test's,
 * driven by console lines as a person drives it.
 */
final class StandIn {
    private final File folder;
    /**
     * One buffer holds all output and is reset at each run.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final StandInServer server;

    private StandIn(File folder) throws Exception {
        this.folder = folder;
        // Autoflush is on, so every printed line is in the buffer before run reads it.
        server = new StandInServer(folder, getClass().getClassLoader(), new PrintStream(out, true, StandardCharsets.UTF_8));
        server.enable();
    }

    /** Starts with the config.yml that is there, or the bundled one on a first start. */
    static StandIn start(File folder) throws Exception {
        return new StandIn(folder);
    }

    /** Starts with the bundled config.yml, each given "key: value" line in place of that key's. */
    static StandIn start(File folder, String... settings) throws Exception {
        // The text always comes from the bundled resource. Any config.yml already in the folder is
        // overwritten.
        String config;
        try (InputStream in = StandIn.class.getClassLoader().getResourceAsStream("config.yml")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String setting : settings) {
            String key = setting.substring(0, setting.indexOf(':'));
            // (?m) makes ^ and $ match at each line, so only a line starting with the key is
            // replaced. A key absent from the bundled file adds nothing.
            config = config.replaceFirst("(?m)^" + key + ":.*$", setting);
        }
        File file = new File(folder, "plugins/BlockSigningPlugin/config.yml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), config);
        return new StandIn(folder);
    }

    /** Runs the lines and gives what the server printed for them. */
    String run(String... lines) {
        // Each result holds only what these lines printed.
        out.reset();
        for (String line : lines) {
            server.console(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    JavaPlugin plugin() {
        return server.getPlugin();
    }

    /** A file of the plug-in's data folder. */
    File data(String name) {
        // The plug-in's data folder lies under plugins/BlockSigningPlugin of the given folder.
        return new File(folder, "plugins/BlockSigningPlugin/" + name);
    }

    String read(String name) throws IOException {
        return Files.readString(data(name).toPath());
    }
}
