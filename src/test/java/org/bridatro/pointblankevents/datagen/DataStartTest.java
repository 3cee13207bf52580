/*
 * Runs the data generator into a fresh temporary folder and compares its output with the shipped
 * resources, found as the folder holding pack.mcmeta on the test classpath. files lists each root
 * the same way, restricted to GENERATED_DIRS. The name lists are compared first, so a missing or
 * extra file is reported by name before the byte-by-byte check of every generated file.
 */
package org.bridatro.pointblankevents.datagen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import org.bridatro.pointblankevents.InGame;
import standin.start.DataStart;

class DataStartTest {
    /**
     * Only these folders are compared; output written anywhere else is not checked by this test.
     */
    private static final List<String> GENERATED_DIRS = List.of("data/pointblankevents/pointblankevents/combat_traits",
            "assets/pointblankevents/lang");

    @Test
    void dataRunRegeneratesTheShippedFilesByteForByte() throws Throwable {
        InGame.run(DataStartTest.class, "regenerate");
    }

    static void regenerate() throws Exception {
        Path out = Files.createTempDirectory("datagen");
        // The returned list is compared exactly, so adding a provider or a language changes this
        // expected value.
        assertEquals(List.of("Point Blank Events server data", "Languages: en_us"), DataStart.run(out));
        // Path.of on the resource URI needs pack.mcmeta to sit in a directory on the classpath,
        // not inside a jar.
        Path shipped = Path.of(DataStartTest.class.getClassLoader().getResource("pack.mcmeta").toURI()).getParent();
        assertEquals(files(shipped), files(out), "the generated files are the shipped built-in traits and languages");
        for (String file : files(out)) {
            assertArrayEquals(Files.readAllBytes(shipped.resolve(file)), Files.readAllBytes(out.resolve(file)),
                    file + " drifted from its generator: rerun standin.start.DataStart src/main/resources");
        }
    }

    /** The files directly in the generated folders (not the hand-written examples/ below them), as relative paths. */
    private static List<String> files(Path root) throws IOException {
        List<String> files = new ArrayList<>();
        for (String dir : GENERATED_DIRS) {
            // A folder missing from one root contributes no names instead of throwing, leaving the
            // list comparison to report it.
            if (Files.isDirectory(root.resolve(dir))) {
                try (Stream<Path> list = Files.list(root.resolve(dir))) {
                    // Files.list goes one level deep and the filter drops subfolders, so nested
                    // files are never listed.
                    list.filter(Files::isRegularFile).forEach(f -> files.add(root.relativize(f).toString()));
                }
            }
        }
        // Natural-order sorting removes any dependence on directory listing order, so the two
        // roots compare equal as lists.
        files.sort(null);
        return files;
    }
}
