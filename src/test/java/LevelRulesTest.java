/*
 * Plays every level and checks single walker rules by driving LemmingsGame with its loop stopped:
 * loadLevel starts a level, each paint runs one frame, and give, tap and put act as the player.
 * PLANS holds, per level, the skill clicks that should win it, and play clicks each lemming once
 * it reaches its place. The other tests place lemmings by hand and read Terrain and lemming fields
 * after a counted number of frames, so their numbers depend on the level layouts and on how far
 * walkers move per frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

// Issue 3: the levels and the rules of the walkers, stepped frame by frame through LemmingsGame.
public class LevelRulesTest extends Harness {

    // Per level, the skills a player gives: {skill (HUD order), lemming, at x, facing (-1 either)}
    private static final int[][][] PLANS = new int[29][][];

    static {
        // Lemming 0 becomes a blocker at x 250, whichever way it faces.
        int[][] blocker = {{3, 0, 250, -1}};
        // Lemming 0, facing right, builds at x 142 and bashes at x 275.
        int[][] bridgeAndBash = {{4, 0, 142, 1}, {5, 0, 275, 1}};
        // Level 1 needs no skill; index 0 of PLANS stays null, as levels run from 1 to 28.
        PLANS[1] = new int[0][];
        // Lemmings 0 to 4 each get skill 1 when they reach x 120.
        PLANS[2] = each(1, 5, 120);
        PLANS[3] = each(0, 5, 100);
        PLANS[4] = new int[][]{{7, 0, 150, -1}};
        PLANS[5] = new int[][]{{5, 0, 195, 1}};
        PLANS[6] = new int[][]{{4, 0, 192, 1}};
        PLANS[7] = blocker;
        PLANS[8] = new int[][]{{6, 0, 150, 1}};
        PLANS[9] = new int[][]{{2, 0, 200, -1}};
        for (int n = 10; n <= 15; ++n) {
            PLANS[n] = blocker;
        }
        PLANS[16] = new int[][]{{7, 0, 200, -1}};
        PLANS[17] = join(each(0, 5, 100), each(1, 5, 150));
        PLANS[18] = bridgeAndBash;
        // Facing 0 is left: on level code 19 bashing to the right is stopped by its one-way walls.
        PLANS[19] = new int[][]{{5, 0, 140, 0}};
        PLANS[20] = new int[][]{{7, 0, 150, -1}};
        // Lemming 0 is in both parts, so it gets skill 0 at x 100 and later skill 5 at x 315
        // facing right; each entry is matched on its own.
        PLANS[21] = join(each(0, 6, 100), new int[][]{{5, 0, 315, 1}});
        PLANS[22] = new int[][]{{4, 0, 196, 1}};
        PLANS[23] = join(each(1, 6, 210), new int[][]{{2, 0, 200, -1}});
        PLANS[24] = new int[][]{{5, 0, 395, 1}};
        PLANS[25] = new int[][]{{7, 0, 150, -1}, {5, 0, 255, 1}};
        PLANS[26] = blocker;
        PLANS[27] = new int[][]{{5, 0, 295, 1}};
        PLANS[28] = bridgeAndBash;
    }

    /**
     * Builds count entries {skill, i, x, -1}, one for each lemming 0 to count - 1.
     */
    private static int[][] each(int skill, int count, int x) {
        int[][] plan = new int[count][];
        for (int i = 0; i < count; ++i) {
            plan[i] = new int[]{skill, i, x, -1};
        }
        return plan;
    }

    private static int[][] join(int[][] a, int[][] b) {
        int[][] plan = new int[a.length + b.length][];
        System.arraycopy(a, 0, plan, 0, a.length);
        System.arraycopy(b, 0, plan, a.length, b.length);
        return plan;
    }

    @BeforeClass
    public static void startGame() {
        start(false);
        toMainMenu();
        stopLoop();
    }

    private static void play(int[][] plan) {
        boolean[] given = new boolean[plan.length];
        // Runs frames until the level state leaves 5; each plan entry is given at most once.
        while (LemmingsGame.state == 5) {
            for (int a = 0; a < plan.length; ++a) {
                Lemming lemming = game.lemmings[plan[a][1]];
                // The match on x is exact, so a lemming that moves past x between two frames never
                // gets its skill; falling (0) and floating (8) lemmings are skipped.
                if (!given[a] && lemming.active && lemming.x == plan[a][2] && (plan[a][3] == -1 || plan[a][3] == lemming.dir)
                        && lemming.state != 0 && lemming.state != 8) {
                    give(lemming, plan[a][0]);
                    given[a] = true;
                }
            }
            game.paint();
        }
    }

    private static int walkUntil(Lemming lemming, int state) {
        int frames = 0;
        // The 2000-frame cap ends the wait for a lemming that never reaches the state; the frame
        // count is returned.
        while (lemming.active && lemming.state != state && frames < 2000) {
            game.paint();
            ++frames;
        }
        return frames;
    }

    @Test
    public void everyLevelIsWonWithItsSkillsAndLostWithout() {
        for (int n = 1; n <= 28; ++n) {
            loadLevel(n);
            int required = game.levelRequiredPercent;
            play(PLANS[n]);
            assertTrue("level " + n + " saved " + game.savedPercent + "% of " + required, game.savedPercent >= required);
            assertEquals(3, LemmingsGame.state);
            // Level 1 has no losing run, since it is won with no skills.
            if (n > 1) {
                loadLevel(n);
                play(new int[0][]);
                assertTrue("level " + n + " won without skills", game.savedPercent < game.levelRequiredPercent);
            }
        }
    }

    @Test
    public void fallsFromHighSplatAndFloatersLand() {
        loadLevel(1);
        // With ground at y 119, high falls 60 and splats, low falls 50 and walks, and the floater
        // falls 60 but lands walking.
        Lemming high = put(0, 300, 119 - 60, 0, 1);
        Lemming low = put(1, 340, 119 - 50, 0, 1);
        Lemming floater = put(2, 380, 119 - 60, 0, 1);
        floater.floater = true;
        step(100);
        assertEquals(9, high.state);
        assertEquals(1, low.state);
        assertEquals(1, floater.state);
    }

    @Test
    public void digBashMineAndBuildChangeTheTerrain() {
        loadLevel(4);
        // The digger at x 300 digs until it walks again; ground below it at y 70 and 77 is gone,
        // while x 310 stays solid.
        Lemming digger = put(0, 300, 69, 3, 1);
        walkUntil(digger, 1);
        assertFalse(Terrain.isSolid(300, 70));
        assertFalse(Terrain.isSolid(300, 77));
        assertTrue(Terrain.isSolid(310, 70));

        loadLevel(5);
        // The basher clears x 205 at y 110, body height, but not 60 higher, then walks on past x
        // 215.
        Lemming basher = put(0, 195, 119, 4, 1);
        walkUntil(basher, 1);
        assertFalse(Terrain.isSolid(205, 110));
        assertTrue(Terrain.isSolid(205, 60));
        step(20);
        assertTrue(basher.x > 215);

        loadLevel(8);
        Lemming miner = put(0, 300, 69, 7, 1);
        step(30);
        assertTrue(miner.y > 69 && miner.x > 300);
        assertFalse(Terrain.isSolid(302, 70));

        loadLevel(6);
        // Before building no brick is at (151, 119); when the builder shrugs, its counter is 8, it
        // stands 16 higher and the bricks reach (172, 105).
        Lemming builder = put(0, 150, 119, 10, 1);
        assertFalse(Terrain.isSolid(151, 119));
        walkUntil(builder, 13);
        assertTrue(Terrain.isSolid(151, 119));
        assertTrue(Terrain.isSolid(172, 105));
        assertEquals(8, builder.counter);
        assertEquals(119 - 16, builder.y);
    }

    @Test
    public void climbersClimbAndWallsTurnWalkers() {
        loadLevel(3);
        // The walker at x 190 turns within 20 frames; the climber from x 150 reaches state 11 at
        // the wall and then passes x 200.
        Lemming walker = put(0, 190, 119, 1, 1);
        Lemming climber = put(1, 150, 119, 1, 1);
        climber.climber = true;
        step(20);
        assertEquals(0, walker.dir);
        walkUntil(climber, 11);
        assertEquals(11, climber.state);
        step(60);
        assertTrue(climber.x > 200);
    }

    @Test
    public void steelAndOneWayWallsStopTheTools() {
        loadLevel(16);
        // Digging on level 16 at x 90 stops on steel: the lemming walks again within 20 frames and
        // the ground stays.
        Lemming onSteel = put(0, 90, 69, 3, 1);
        step(20);
        assertEquals(1, onSteel.state);
        assertTrue(Terrain.isSolid(90, 70));

        loadLevel(19);
        // The zone {296, 88, 8, 32} covers x 296 to 303 and y 88 to 119, so (298, 110) stays solid
        // and the basher leaves state 4.
        Lemming right = put(0, 290, 119, 4, 1);
        step(12);
        assertTrue(Terrain.isSolid(298, 110));
        assertFalse(right.state == 4);
        // Level code 19 has no left zones, so bashing left from x 140 clears (130, 110).
        Lemming left = put(1, 140, 119, 4, 0);
        walkUntil(left, 1);
        assertFalse(Terrain.isSolid(130, 110));
    }

    @Test
    public void bomberCountsDownFiveSecondsThenLeavesACrater() {
        loadLevel(9);
        Lemming bomber = put(0, 200, 69, 1, 1);
        give(bomber, 2);
        // With the timer at fps * 5 - 1, state 6 comes on exactly that frame: one step before it
        // the bomber is not yet exploding.
        assertEquals(GameCanvas.fps * 5 - 1, bomber.bombTimer);
        step(GameCanvas.fps * 5 - 2);
        assertTrue(bomber.state != 6);
        step(1);
        assertEquals(6, bomber.state);
        int x = bomber.x;
        // -1 is no state, so this runs until the bomber is gone or 2000 frames pass.
        walkUntil(bomber, -1);
        assertFalse(bomber.active);
        // The crater reaches y 74, five below the bomber's feet at y 69.
        assertFalse(Terrain.isSolid(x, 74));
    }

    @Test
    public void blockersTurnWalkersBothWays() {
        loadLevel(1);
        // Blocker at x 300; walkers 30 to either side turn and stay at least 10 away from it.
        put(0, 300, 119, 5, 1);
        Lemming fromLeft = put(1, 270, 119, 1, 1);
        Lemming fromRight = put(2, 330, 119, 1, 0);
        step(30);
        assertEquals(0, fromLeft.dir);
        assertEquals(1, fromRight.dir);
        assertTrue(fromLeft.x <= 290 && fromRight.x >= 310);
    }

    @Test
    public void trapsAndSpecialsKillAsTheirKindSays() {
        int[] levels = {10, 11, 12};
        // Levels 10, 11 and 12 kill both walkers at once with states 12, 9 and 14, and the dead
        // are gone within 40 more frames.
        int[] deaths = {12, 9, 14};
        for (int i = 0; i < levels.length; ++i) {
            loadLevel(levels[i]);
            Lemming a = put(0, 296, 119, 1, 1);
            Lemming b = put(1, 290, 119, 1, 1);
            step(12);
            assertEquals("level " + levels[i], deaths[i], a.state);
            assertEquals("level " + levels[i], deaths[i], b.state);
            step(40);
            assertFalse(a.active);
        }
        // the press, the noose and the spring take one walker at a time at their bottom centre
        for (int n = 13; n <= 15; ++n) {
            loadLevel(n);
            // The timer is 0 before anything happens on levels 13 and 14, -1 on 15.
            assertEquals(n == 15 ? -1 : 0, game.specialTimer[0]);
            // a, at x 306, is taken within 4 frames; b, 2 pixels behind, lives while the timer
            // runs.
            Lemming a = put(0, 306, 119, 1, 1);
            Lemming b = put(1, 304, 119, 1, 1);
            step(4);
            assertFalse(a.active);
            assertTrue(b.active);
            assertTrue(game.specialTimer[0] > 0);
        }
        loadLevel(14);
        // On level 14 a floater 8 above the ground with caught set is also taken.
        Lemming above = put(0, 308, 119 - 8, 8, 1);
        above.caught = true;
        step(4);
        assertFalse(above.active);
    }

    // Holds select or the pointer on a panel cell for some frames
    private static void hold(int slot, int x, int y, int frames) {
        game.viewX = x;
        game.viewY = y;
        // keysLast holds the key down for every frame of the step, unlike tap's one-frame
        // keysPressed.
        GameCanvas.keysLast[slot] = 1;
        step(frames);
        GameCanvas.keysLast[slot] = 0;
    }

    @Test
    public void panelCellsSetTheRatePauseAndNuke() {
        loadLevel(1);
        // Holding the cell at (75, 280) for 5 frames sets the target rate to 55; holding (45, 280)
        // for 10 frames sets it to 50.
        hold(29, 75, 280, 5);
        assertEquals(55, game.releaseRateTarget);
        hold(29, 45, 280, 10);
        assertEquals(50, game.releaseRateTarget);
        // the first press on the paw pauses, the second opens the level's menu
        tap(45, 305);
        assertTrue(game.paused);
        tap(45, 305);
        assertTrue(game.exitRequested);
        assertEquals(game.inGameMenu, game.currentMenu);
        // Both are cleared by hand so the level goes on.
        game.exitRequested = false;
        game.paused = false;
        // holding the left soft key arms every walker out and ends the level
        step(60);
        assertTrue(game.lemmingsOut > 0);
        // Slot 16 held for fps + 2 frames sets nukeState to 2.
        hold(16, 0, 0, GameCanvas.fps + 2);
        assertEquals(2, game.nukeState);
        step(2000);
        assertEquals(3, LemmingsGame.state);
        // The level ends before every lemming is released.
        assertTrue(game.spawnedCount < game.maxLemmings);
        // * and # step through the skills in stock, round the ends; an empty skill is skipped
        loadLevel(28);
        game.selectedSkill = 0;
        // On level 28 slot 14 goes from 0 round to 7, and slot 15 twice goes from 7 round to 0 and
        // then 1.
        key(14);
        assertEquals(7, game.selectedSkill);
        key(15);
        key(15);
        assertEquals(1, game.selectedSkill);
        loadLevel(16);
        // On level 16 a single frame moves the selection from 0 to 7, the skill its plan uses.
        step(1);
        assertEquals(7, game.selectedSkill);
    }

    private static void key(int slot) {
        GameCanvas.keysPressed[slot] = 1;
        game.paint();
        GameCanvas.keysPressed[slot] = 0;
    }

    @Test
    public void passingTheTopLevelUnlocksTheNextAndBothGroupsOpenTheLast() throws Exception {
        Method advance = LemmingsGame.class.getDeclaredMethod("advanceLevelProgress");
        advance.setAccessible(true);
        Method load = LemmingsGame.class.getDeclaredMethod("loadRecords");
        load.setAccessible(true);
        // Passing level 2 leaves group 0 at 3; passing level 3, the top unlocked, raises it to 4.
        game.unlockedLevels = new int[]{3, 1, 1};
        game.groupLocked = 1;
        game.currentGroup = 0;
        game.levelIndex = 2;
        advance.invoke(game);
        assertEquals(3, game.unlockedLevels[0]);
        game.levelIndex = 3;
        advance.invoke(game);
        assertEquals(4, game.unlockedLevels[0]);
        game.currentGroup = 1;
        // Level 11 is the first of group 1, so passing it raises that group from 1 to 2.
        game.levelIndex = 11;
        advance.invoke(game);
        assertEquals(2, game.unlockedLevels[1]);
        game.unlockedLevels = new int[]{10, 10, 1};
        // With the first two groups at 10, groupLocked drops to 0.
        advance.invoke(game);
        assertEquals(0, game.groupLocked);
        // the record store gives back what was saved
        game.unlockedLevels = new int[]{1, 1, 1};
        game.groupLocked = 1;
        // After the reset, loadRecords brings back the values the last advance left in the record
        // store.
        load.invoke(game);
        assertEquals(10, game.unlockedLevels[0]);
        assertEquals(10, game.unlockedLevels[1]);
        assertEquals(0, game.groupLocked);
    }
}
