/*
 * Walks every main-menu screen of one started game, returning from each with the right soft key,
 * and checks list wrapping and scrolling, yes/no defaults, soft-key swapping and the text helpers.
 * The tests run in name order on shared state, so each must leave the main menu current for the
 * next. The last one answers yes to quit and waits for the MIDlet to end, so it must stay last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Issue 2: the MIDlet starts, asks about sound, shows the intro and every main-menu screen.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest extends Harness {

    @BeforeClass
    public static void startGame() {
        start(true);
        toMainMenu();
    }

    /**
     * Every screen these tests leave treats the right soft key as back.
     */
    private static void back() {
        press(SOFT_RIGHT);
    }

    @Test
    public void a_playShowsTheGroupsAndSkipsTheLockedOne() {
        choose(84);
        assertSame(game.levelSelectMenu, game.currentMenu);
        assertEquals(3, game.currentMenu.size());
        // The list holds three groups, yet DOWN from 1 wraps to 0, because the locked third group
        // is skipped.
        press(DOWN);
        assertEquals(1, game.currentMenu.selected);
        press(DOWN);
        assertEquals(0, game.currentMenu.selected);
        press(UP);
        assertEquals(1, game.currentMenu.selected);
        back();
        assertSame(game.mainMenu, game.currentMenu);
    }

    @Test
    public void b_highScoresShowTheGroupTable() {
        choose(85);
        assertSame(game.recordsMenu, game.currentMenu);
        choose(128);
        assertSame(game.recordsListMenu, game.currentMenu);
        choose(91);
        assertEquals(2, game.currentMenu.type);
        // The page text is passed as the message, so a failing assertion prints what was shown.
        assertTrue(page(), page().startsWith("1. " + GameCanvas.texts[131] + "0 - "));
        assertTrue(page(), page().indexOf("10. ") > 0);
        back();
        back();
        back();
        assertSame(game.mainMenu, game.currentMenu);
    }

    @Test
    public void c_soundItemToggles() {
        choose(86);
        assertSame(game.soundMenu, game.currentMenu);
        assertSame(GameCanvas.texts[96], game.currentMenu.items[0]);
        // Each FIRE swaps the item between two game texts. The first press sets Sound mode 0 and
        // the second sets 2, so the toggle never stops at mode 1.
        press(FIRE);
        assertSame(GameCanvas.texts[97], game.currentMenu.items[0]);
        assertEquals(0, Sound.getMode());
        press(FIRE);
        assertSame(GameCanvas.texts[96], game.currentMenu.items[0]);
        assertEquals(2, Sound.getMode());
        back();
    }

    @Test
    public void d_helpPagesShowEachSkillControlsAndSoftKeys() {
        choose(87);
        assertSame(game.helpMenu, game.currentMenu);
        choose(107);
        assertSame(game.skillsMenu, game.currentMenu);
        // For each of the eight skills, DOWN is pressed until that item is selected. The page
        // title must be text 112+i, and the body must start with the first eight characters of
        // text 120+i, so both tables follow the list order.
        for (int i = 0; i < 8; ++i) {
            while (game.currentMenu.selected != i) {
                press(DOWN);
            }
            press(FIRE);
            assertEquals(GameCanvas.texts[112 + i], game.currentMenu.title);
            assertTrue(page().startsWith(GameCanvas.texts[120 + i].substring(0, 8)));
            back();
        }
        back();
        choose(108);
        assertEquals(GameCanvas.texts[108], game.currentMenu.title);
        back();
        choose(109);
        // On this page, text 169 must appear before text 168.
        assertTrue(page(), page().indexOf(GameCanvas.texts[169]) < page().indexOf(GameCanvas.texts[168]));
        back();
        back();
        assertSame(game.mainMenu, game.currentMenu);
    }

    @Test
    public void e_aboutShowsTheVersionFromTheJad() {
        choose(88);
        assertTrue(page(), page().indexOf("1.0.0") > 0);
        back();
    }

    @Test
    public void f_upSellPageShowsItsLink() {
        choose(154);
        assertSame(game.upSellMenu, game.currentMenu);
        assertTrue(page(), page().indexOf("http://localhost:8080/more") >= 0);
        assertTrue(game.upSellMenu.confirmable);
        back();
    }

    @Test
    public void g_menuRulesWrapScrollAndYesNoDefault() {
        // a list of eight wraps at both ends and keeps the selection inside a window of four
        choose(87);
        choose(107);
        // Worked trace: UP from 0 wraps to 7 with firstItem 4. DOWN wraps back to 0, six more
        // DOWNs reach 6 with firstItem 4 and lastItem 8, and three UPs reach 3 with firstItem 1.
        press(UP);
        assertEquals(7, game.currentMenu.selected);
        assertEquals(4, field(game, "firstItem"));
        press(DOWN);
        assertEquals(0, game.currentMenu.selected);
        press(DOWN, 6);
        assertEquals(4, field(game, "firstItem"));
        assertEquals(8, field(game, "lastItem"));
        press(UP, 3);
        assertEquals(1, field(game, "firstItem"));
        back();
        back();
        // a yes/no question starts on no
        choose(89);
        assertSame(game.quitMenu, game.currentMenu);
        assertEquals(1, game.currentMenu.selected);
        // FIRE on the default answer only closes the question and goes back to the main menu.
        press(FIRE);
        assertSame(game.mainMenu, game.currentMenu);
    }

    @Test
    public void h_softKeysSwapForTheLeftHanded() {
        // With leftHanded set, the left soft key is recorded in keysNow slot 17, and otherwise in
        // slot 16. Each press is released before the flag changes, so no key stays held.
        LemmingsGame.leftHanded = true;
        GameCanvas.instance.keyPressed(SOFT_LEFT);
        assertEquals(1, GameCanvas.keysNow[17]);
        GameCanvas.instance.keyReleased(SOFT_LEFT);
        LemmingsGame.leftHanded = false;
        GameCanvas.instance.keyPressed(SOFT_LEFT);
        assertEquals(1, GameCanvas.keysNow[16]);
        GameCanvas.instance.keyReleased(SOFT_LEFT);
        frames(3);
    }

    @Test
    public void i_textWrapsAndFormats() {
        String text = GameCanvas.format(111, new String[]{"@1", "@2"});
        // Both strings passed in must appear in order and no "%U" may remain in the formatted
        // text.
        assertTrue(text, text.indexOf("@1") >= 0 && text.indexOf("@1") < text.indexOf("@2") && text.indexOf("%U") < 0);
        // Ten words wrapped at 60 pixels must give more than two lines, none wider than 60 in the
        // small font. A newline must force a break even when 200 pixels would fit both words.
        String[] lines = GameCanvas.wrapText("one two three four five six seven eight nine ten", 60, LemmingsGame.smallFont);
        assertTrue(lines.length > 2);
        for (int i = 0; i < lines.length; ++i) {
            assertTrue(lines[i], LemmingsGame.smallFont.stringWidth(lines[i]) <= 60);
        }
        assertEquals(2, GameCanvas.wrapText("one\ntwo", 200, LemmingsGame.smallFont).length);
    }

    @Test
    public void j_quitYesEndsTheMidlet() {
        choose(89);
        // UP moves from the default answer to the other one. The press then goes straight to the
        // canvas, and waitForEnd waits for the MIDlet to finish.
        press(UP);
        GameCanvas.instance.keyPressed(FIRE);
        waitForEnd();
    }
}
