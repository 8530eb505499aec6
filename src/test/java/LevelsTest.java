/*
 * Drives one running game by key presses through three tests that run in name order, so each
 * starts where the last one stopped: level one is won and level two opened, a level is quit
 * through its confirmation, then all groups are unlocked. The game starts and reaches the main
 * menu once, before all of them, and each assertion reads the game's fields right after a press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Issue 3: levels played by keys in the running MIDlet, from the Play menu to the results.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest extends Harness {

    /**
     * Key codes of the 0 and # keys, which are the ASCII codes of those characters.
     */
    private static final int KEY_0 = 48, POUND = 35;

    @BeforeClass
    public static void startGame() {
        start(false);
        toMainMenu();
    }

    @Test
    public void a_levelOneIsWonByWalkingAndOpensLevelTwo() {
        choose(84);
        press(FIRE);
        waitState(3, 8);
        assertEquals(1, game.levelIndex);
        press(RIGHT);
        // RIGHT leaves the index at 1 here, before level two has been unlocked.
        assertEquals(1, game.levelIndex);
        press(FIRE);
        assertEquals(1, game.screenState);
        assertEquals(50, game.requiredPercent);
        press(FIRE);
        waitState(5, -1);
        // the first press pauses, the second opens the in-game menu; continue goes on
        press(SOFT_RIGHT);
        assertTrue(game.paused);
        press(SOFT_RIGHT);
        assertSame(game.inGameMenu, game.currentMenu);
        choose(81);
        assertFalse(game.paused);
        // 0 locks the cursor on a walker
        waitUntil("a walker", new Check() {
            public boolean ok() {
                return game.lemmingsOut > 0;
            }
        });
        press(KEY_0);
        assertEquals(1, game.scrollMode);
        waitUntil("the name entry", new Check() {
            public boolean ok() {
                return game.screenState == 13;
            }
        });
        // The win is measured against the 50 percent the first level screen showed as required.
        assertTrue(game.savedPercent >= 50);
        press(SOFT_LEFT);
        waitState(3, 2);
        // After the win, the first group's unlocked count is 2, and FIRE on the level list now
        // starts index 2.
        assertEquals(2, game.unlockedLevels[0]);
        press(FIRE);
        assertEquals(1, game.screenState);
        assertEquals(2, game.levelIndex);
    }

    @Test
    public void b_quitLevelAsksFirst() {
        press(FIRE);
        waitState(5, -1);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        choose(82);
        assertSame(game.quitLevelMenu, game.currentMenu);
        // The question opens on selection 1, so UP is needed to reach the other answer before FIRE
        // accepts it and returns to the main menu.
        assertEquals(1, game.currentMenu.selected);
        press(UP);
        press(FIRE);
        waitState(3, 0);
        assertSame(game.mainMenu, game.currentMenu);
    }

    @Test
    public void c_poundNineTimesOnTheGroupsUnlocksAll() {
        choose(84);
        press(POUND, 9);
        // Nine # presses on the group list clear groupLocked and set the second group's unlocked
        // count to 10.
        assertEquals(0, game.groupLocked);
        assertEquals(10, game.unlockedLevels[1]);
        press(UP);
        // UP now reaches selection 2, the group that MenusTest sees skipped while it is locked.
        assertEquals(2, game.currentMenu.selected);
        press(FIRE);
        waitState(3, 8);
        assertEquals(28, game.levelIndex);
        press(LEFT);
        assertEquals(27, game.levelIndex);
    }
}
