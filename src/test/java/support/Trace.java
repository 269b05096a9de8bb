package support;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads what the engine stand-in received: its trace file, one call a line.
 */
public final class Trace {
    private int mark;

    private static List<String> all() {
        Path path = Paths.get(System.getProperty("luna.trace"));
        try {
            return Files.exists(path) ? Files.readAllLines(path, StandardCharsets.UTF_8) : new ArrayList<>();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts watching: later calls see only what arrives after this. */
    public static Trace start() {
        Trace trace = new Trace();
        trace.mark = all().size();
        return trace;
    }

    public List<String> lines() {
        List<String> lines = all();
        return lines.subList(mark, lines.size());
    }

    /** Lines of calls with this name. */
    public List<String> calls(String name) {
        List<String> found = new ArrayList<>();
        for (String line : lines()) {
            if (line.equals(name) || line.startsWith(name + " ")) {
                found.add(line);
            }
        }
        return found;
    }
}
