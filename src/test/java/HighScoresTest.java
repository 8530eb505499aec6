/*
 * Drives name entry, the local high-score tables and the online score requests through
 * LemmingsGame with its loop stopped, so each test steps the menu screens itself with update and
 * reaches private methods by reflection through call. The tests run in name order and share one
 * game and one score server: a leaves a saved score in group 0, b fills group 2, c enters a name
 * on top of that, d sends and fetches scores, and e stops the server, so renaming or reordering
 * them changes what each one starts from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Issue 4: name entry, the local tables and the online scores through the stand-in score server.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoresTest extends Harness {

    private static ScoreServer server;

    @BeforeClass
    public static void startGame() throws Exception {
        start(false);
        toMainMenu();
        // After this no frame runs unless a test calls update or paint itself.
        stopLoop();
        server = ScoreServer.start(0);
        // Every request these tests make goes to the local server just started, on the port it
        // reports.
        GameCanvas.highscoreUrl = "http://127.0.0.1:" + server.port() + "/score";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    // One frame of the menu screens, with a soft key or select pressed in it
    private static void frame(int slot) {
        // The slot is set for exactly one update and cleared after it, so the next update does not
        // see the press again.
        GameCanvas.keysPressed[slot] = 1;
        game.update();
        GameCanvas.keysPressed[slot] = 0;
    }

    // Drawn frames of the menu screens, as the paint callback runs them
    private static void updates(int count) {
        for (int i = 0; i < count; ++i) {
            game.update();
        }
    }

    private static void type(int keyCode, int times) {
        for (int i = 0; i < times; ++i) {
            // Presses and releases follow each other with no frame between, so all presses of one
            // call fall inside one multi-tap window.
            GameCanvas.instance.keyPressed(keyCode);
            GameCanvas.instance.keyReleased(keyCode);
        }
        // The 11 updates after the presses let that window close, so the next call starts a new
        // letter; test c's "AAZ" depends on it.
        updates(11);
    }

    private static Object call(String name, Class[] types, Object[] args) throws Exception {
        // getDeclaredMethod finds only methods declared in LemmingsGame itself, private ones
        // included; an exception thrown inside reaches the test wrapped by invoke.
        Method method = LemmingsGame.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(game, args);
    }

    // Chooses an item of the records menus as select does, then waits for the request to end
    private static String online(Menu menu, int item) throws Exception {
        menu.selected = item;
        call("onMenuSelect", new Class[]{Menu.class, int.class}, new Object[]{menu, new Integer(item)});
        // The request runs apart from this thread; its answer is shown once submitting is clear
        // and the screen is back to state 0.
        waitUntil("the answer", new Check() {
            public boolean ok() {
                return !GameCanvas.submitting && game.screenState == 0;
            }
        });
        return game.currentMenu.title + ": " + page();
    }

    @Test
    public void a_aHighScoreIsEnteredByNameAndKept() throws Exception {
        // Level 1 is won with no skills, and step stops as soon as the level state ends, so 3000
        // frames is only a ceiling.
        loadLevel(1);
        step(3000);
        assertEquals(13, game.screenState);
        frame(17);
        frame(17);
        frame(17);
        // Multi-tap: 2 twice gives B, 6 three times gives O, 2 twice gives B again.
        type(50, 2);
        type(54, 3);
        type(50, 2);
        frame(16);
        assertEquals(2, game.screenState);
        assertEquals("BOB", LemmingsGame.highScoreNames[0][0]);
        // loadLevel(1) puts the level in group 0, since (1 - 1) / 10 = 0.
        assertEquals(game.finalScore, LemmingsGame.highScores[0][0]);
        // Clearing the name in memory and reading the record store back shows the entry was saved,
        // not only kept in the array.
        LemmingsGame.highScoreNames[0][0] = "";
        call("loadRecords", new Class[0], new Object[0]);
        assertEquals("BOB", LemmingsGame.highScoreNames[0][0]);
        game.openMenu(game.recordsListMenu);
        game.recordsListMenu.selected = 0;
        call("onMenuSelect", new Class[]{Menu.class, int.class}, new Object[]{game.recordsListMenu, new Integer(0)});
        assertTrue(page(), page().startsWith("1. BOB - " + game.finalScore));
    }

    @Test
    public void b_scoresGoInAtTheirRank() throws Exception {
        game.currentGroup = 2;
        for (int i = 0; i < 10; ++i) {
            LemmingsGame.highScores[2][i] = 1000 - i * 100;
            LemmingsGame.highScoreNames[2][i] = "";
        }
        Class[] types = {int.class, String.class};
        // 1500 goes in at rank 0 and 100 drops off the end; the new score is marked unsent and
        // kept as the group's last score.
        call("insertHighScore", types, new Object[]{new Integer(1500), "TOP"});
        assertEquals("TOP", LemmingsGame.highScoreNames[2][0]);
        assertFalse(LemmingsGame.scoreSent[2]);
        assertEquals(1500, LemmingsGame.lastScores[2]);
        // The table is now 1500, 1000, 900, 800 ... 200, so 850 goes in at rank 3, 800 moves to 4
        // and 200 drops off, leaving 300 lowest.
        call("insertHighScore", types, new Object[]{new Integer(850), "MID"});
        assertEquals("MID", LemmingsGame.highScoreNames[2][3]);
        assertEquals(800, LemmingsGame.highScores[2][4]);
        assertEquals(300, LemmingsGame.highScores[2][9]);
        Class[] rank = {int.class, int.class};
        // A score equal to the lowest does not enter; one point more does.
        assertEquals(Boolean.FALSE, call("isHighScore", rank, new Object[]{new Integer(300), new Integer(2)}));
        assertEquals(Boolean.TRUE, call("isHighScore", rank, new Object[]{new Integer(301), new Integer(2)}));
        LemmingsGame.scoreSent[2] = true;
    }

    @Test
    public void c_multiTapCyclesWithinItsWindowAndStopsAtEight() throws Exception {
        game.finalScore = 99999;
        call("finishLevelSequence", new Class[0], new Object[0]);
        frame(17);
        frame(17);
        frame(17);
        // Four presses on 2 in one window go round the key's letters back to A.
        type(50, 4);
        assertEquals("A", field(game, "nameBuffer").toString());
        type(50, 1);
        type(57, 4);
        assertEquals("AAZ", field(game, "nameBuffer").toString());
        // Eight single presses alternate 3 (D) and 4 (G), but the name holds at most eight
        // letters, so only DGDGD lands after AAZ.
        for (int i = 0; i < 8; ++i) {
            type(51 + (i & 1), 1);
        }
        assertEquals("AAZDGDGD", field(game, "nameBuffer").toString());
        // Within name entry slot 17 removes the last letter, and slot 16 below confirms.
        frame(17);
        assertEquals("AAZDGDG", field(game, "nameBuffer").toString());
        frame(16);
        assertEquals(2, game.screenState);
    }

    @Test
    public void d_scoresSentFromTheGameComeBackRanked() throws Exception {
        // a group with no scores yet answers an empty table
        assertFalse(online(game.onlineScoresMenu, 2).indexOf(GameCanvas.texts[136]) > 0);
        // Groups 0 and 1 hold unsent scores; group 2 counts as sent, so its blank name does not go
        // out.
        LemmingsGame.scoreSent = new boolean[]{false, false, true};
        LemmingsGame.lastNames = new String[]{"ANN", "BEN", " "};
        LemmingsGame.lastScores = new int[]{1234, 2222, 0};
        assertTrue(online(game.recordsMenu, 2).indexOf(GameCanvas.texts[158]) > 0);
        assertTrue(LemmingsGame.scoreSent[0] && LemmingsGame.scoreSent[1]);
        // A second unsent score for group 0; 3000 ranks above ANN's 1234 on the server.
        LemmingsGame.scoreSent[0] = false;
        LemmingsGame.lastNames[0] = "CAT";
        LemmingsGame.lastScores[0] = 3000;
        online(game.recordsMenu, 2);
        String table = online(game.onlineScoresMenu, 0);
        assertTrue(table, table.indexOf("1. CAT 3000 2. ANN 1234") > 0);
        assertTrue(online(game.onlineScoresMenu, 1).indexOf("1. BEN 2222") > 0);
        // With nothing left unsent, the same item answers with texts[134].
        assertTrue(online(game.recordsMenu, 2).indexOf(GameCanvas.texts[134]) > 0);
    }

    @Test
    public void e_aBadRequestOrNoServerShowsTheFailurePage() throws Exception {
        // A request with empty fields and score 0 comes back as the failure page; no menu is
        // involved, so only submitting is waited for.
        GameCanvas.instance.submit(3, "", "", "", "", 0);
        waitUntil("the answer", new Check() {
            public boolean ok() {
                return !GameCanvas.submitting;
            }
        });
        assertTrue(page(), page().startsWith(GameCanvas.texts[136]));
        server.stop();
        assertTrue(online(game.onlineScoresMenu, 0).indexOf(GameCanvas.texts[136]) > 0);
        assertEquals(0, game.screenState);
        // a score that could not be sent stays unsent
        LemmingsGame.scoreSent[1] = false;
        // The send fails, so scoreSent[1] stays false and the score can go out on a later try.
        assertTrue(online(game.recordsMenu, 2).indexOf(GameCanvas.texts[136]) > 0);
        assertFalse(LemmingsGame.scoreSent[1]);
    }
}
