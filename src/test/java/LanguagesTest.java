/*
 * Starts from the shipped JAD with sound on and one right press on the flag screen, which picks
 * lang_de.dat, index 1 of Languages.files, and checks German on the menus, a skill list and the
 * multi-tap letters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

// Issue 5: the flag screen of the shipped JAD chooses the language of every screen.
public class LanguagesTest extends Harness {

    @BeforeClass
    public static void startGame() {
        start(true, "src/main/jad/LemmingsGame.jad", 1);
        toMainMenu();
    }

    @Test
    public void theSecondFlagGivesGermanMenusLevelsAndLetters() {
        assertEquals(1, LemmingsGame.focusIndex);
        assertEquals("SPIELEN", game.mainMenu.items[0]);
        assertEquals("HAUPTMENÜ", game.mainMenu.title);
        assertEquals("EINFACH LAUFEN", GameCanvas.texts[4]);
        // choose compares items with texts entries by reference, so the menus must hold those same
        // String objects.
        choose(87);
        choose(107);
        assertEquals("GRÄBER", game.currentMenu.items[7]);
        // Two right soft keys back out of both lists to the main menu.
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertSame(game.mainMenu, game.currentMenu);
        assertEquals("ABCÄ", GameCanvas.texts[139]);
    }
}
