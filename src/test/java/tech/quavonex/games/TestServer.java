package tech.quavonex.games;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

import standin.Console;
import standin.Host;

/** The stand-in server on a temporary folder, played by console lines; everything it prints is kept. */
final class TestServer implements AutoCloseable {
    final List<String> out = new ArrayList<>();
    final Host host;
    final Console console;

    TestServer(Path dir) {
        host = new Host(dir.toFile(), out::add);
        host.start();
        console = new Console(host, out::add);
    }

    /** Plays console lines. */
    TestServer run(String... lines) {
        for (String l : lines) console.line(l);
        return this;
    }

    /** Replaces config.yml and reloads it. */
    TestServer config(String yaml) throws IOException {
        Files.writeString(host.getFolder().toPath().resolve("plugins/QuavonexGames/config.yml"), yaml);
        plugin().reloadConfig();
        return this;
    }

    QuavonexGames plugin() { return (QuavonexGames) host.getPlugin(); }

    Game game(String id) { return plugin().game(id, "", false); }

    Player player(String name) { return host.getPlayer(name); }

    /** Whether a printed line contains the text. */
    boolean said(String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    /** The printed lines containing the text. */
    List<String> lines(String text) {
        return out.stream().filter(l -> l.contains(text)).toList();
    }

    @Override
    public void close() { host.stop(); }
}
