/*
 * Starts the game from a copy of the JAD whose ms-multiLang names lang_fr.dat and checks that the
 * menus and texts came up in French. It then reads every language table straight from the
 * classpath and checks its size, that each entry in USED is filled, and that each has as many %U
 * as its English entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

// Issue 5: ms-multiLang naming a file loads it directly; every table holds what the code reads.
public class LanguageFilesTest extends Harness {

    // Entries the code reads; the others stay empty
    private static final int[][] USED = {{0, 59}, {64, 76}, {81, 97}, {100, 131}, {133, 136}, {138, 146}, {148, 148},
        {151, 151}, {154, 156}, {158, 160}, {167, 169}};

    @BeforeClass
    public static void startGame() throws IOException {
        String jad = new String(Files.readAllBytes(Paths.get("src/main/jad/LemmingsGame.jad")), "UTF-8");
        FileWriter out = new FileWriter("target/named-language.jad");
        // Only the exact text "ms-multiLang: 1" is replaced; written any other way, the copy keeps
        // the shipped value.
        out.write(jad.replaceAll("ms-multiLang: 1", "ms-multiLang: lang_fr.dat"));
        out.close();
        start(false, "target/named-language.jad", 0);
        toMainMenu();
    }

    private static String[] read(String file) throws IOException {
        InputStream stream = LanguageFilesTest.class.getResourceAsStream("/" + file);
        DataInputStream in = new DataInputStream(stream);
        // A table is an int count followed by that many modified-UTF-8 strings, the layout
        // DataOutputStream writes.
        String[] table = new String[in.readInt()];
        for (int i = 0; i < table.length; ++i) {
            table[i] = in.readUTF();
        }
        // -1 proves that nothing follows the last string.
        assertEquals(-1, in.read());
        return table;
    }

    private static int count(String text, String part) {
        int n = 0;
        // Searching again from i + 1 also counts matches that overlap.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            ++n;
        }
        return n;
    }

    @Test
    public void aNamedFileIsLoadedWithoutTheFlagScreen() {
        assertEquals("JOUER", game.mainMenu.items[0]);
        assertEquals("CREUSEUR", GameCanvas.texts[119]);
    }

    @Test
    public void everyTableHoldsEachEntryTheCodeReads() throws IOException {
        String[] english = read(Languages.files[0]);
        for (int f = 0; f < Languages.files.length; ++f) {
            String[] table = read(Languages.files[f]);
            assertEquals(Languages.files[f], 170, table.length);
            for (int r = 0; r < USED.length; ++r) {
                // Ranges in USED are inclusive: {0, 59} checks 60 entries.
                for (int i = USED[r][0]; i <= USED[r][1]; ++i) {
                    assertTrue(Languages.files[f] + " " + i, table[i].length() > 0);
                    assertEquals(Languages.files[f] + " " + i, count(english[i], "%U"), count(table[i], "%U"));
                }
            }
            assertTrue(table[0].indexOf('1') < 0);
        }
    }
}
