/*
 * Checks that the music follows the game. A level tune plays in a level and stops while the game
 * is paused, while sound is off, and while the MIDlet or canvas is hidden; it comes back when the
 * game is shown, and level tunes cycle through the track list. The tests run in name order on one
 * game, and the last two stop the loop and drive loadLevel and update by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// Issue 6: the music player through the game loop, and the game hidden and shown again.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest extends Harness {

    @BeforeClass
    public static void startGame() {
        start(true);
        toMainMenu();
    }

    /**
     * Runs three frames so the loop can act on the last change, then expects Sound state 2 when
     * music should play and 0 when it should not.
     */
    private static void playing(boolean expected) {
        frames(3);
        assertEquals(expected ? 2 : 0, Sound.getState());
    }

    @Test
    public void a_aLevelTuneLoopsPausesWithTheGameAndStopsWhenSwitchedOff() {
        playing(true);
        choose(84);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        waitState(5, -1);
        // The first level started uses level slot 1.
        assertEquals(1, game.levelSlot);
        playing(true);
        // The first SOFT_RIGHT pauses and silences the tune, and FIRE resumes it.
        press(SOFT_RIGHT);
        playing(false);
        press(FIRE);
        playing(true);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        // Turning sound off from the in-game menu sets mode 0, and continuing the level stays
        // silent. Turning it back on to mode 2 restarts the tune straight away.
        choose(86);
        press(FIRE);
        assertEquals(0, Sound.getMode());
        playing(false);
        press(SOFT_RIGHT);
        choose(81);
        playing(false);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        choose(86);
        press(FIRE);
        assertEquals(2, Sound.getMode());
        playing(true);
    }

    @Test
    public void b_hidingTheGamePausesTheLevelAndShowingItComesBack() throws Exception {
        // the host pauses and resumes the MIDlet
        MIDletBridge.getMIDletAccess(EngineEntry.instance).pauseApp();
        frames(2);
        // Hiding puts the game in state 9 with no music. Showing it again brings the level back
        // paused, with the in-game menu open.
        assertEquals(9, LemmingsGame.state);
        playing(false);
        MIDletBridge.getMIDletAccess(EngineEntry.instance).startApp();
        waitState(5, -1);
        assertTrue(game.paused);
        assertSame(game.inGameMenu, game.currentMenu);
        choose(81);
        playing(true);
        // a second interruption, told by the canvas calls, is caught as well
        GameCanvas.instance.hideNotify();
        frames(2);
        assertEquals(9, LemmingsGame.state);
        GameCanvas.instance.showNotify();
        waitState(5, -1);
        choose(81);
        assertFalse(game.paused);
    }

    @Test
    public void c_levelTunesCycleWithoutTheLastTrackAndModeZeroPlaysNothing() {
        GameCanvas.instance.hideNotify();
        stopLoop();
        // Starting at tracks.length-2, one load moves the slot to tracks.length-1 and the next
        // wraps it to 1. Since the tune queued is levelSlot-1, the last track is never a level
        // tune.
        game.levelSlot = Sound.tracks.length - 2;
        loadLevel(1);
        assertEquals(Sound.tracks.length - 1, game.levelSlot);
        loadLevel(1);
        assertEquals(1, game.levelSlot);
        assertEquals(2, Sound.getState());
        // setMode(0) stops playback at once, and a later level load does not restart it.
        Sound.setMode(0);
        assertEquals(0, Sound.getState());
        loadLevel(2);
        assertEquals(0, Sound.getState());
    }

    @Test
    public void d_theLevelTuneComesBackASecondAfterTheGameIsShown() {
        Sound.setMode(2);
        // A running level with nothing queued is set up by hand, so only showNotify can queue a
        // track.
        LemmingsGame.state = 5;
        game.exitRequested = false;
        LemmingsGame.pendingTrack = -1;
        GameCanvas.instance.showNotify();
        // For fps-1 updates after showNotify nothing is queued. The fps-th update queues track
        // levelSlot-1 with pendingLoops -1, so the tune returns one second after the game is
        // shown.
        for (int i = 1; i < GameCanvas.fps; ++i) {
            game.update();
        }
        assertEquals(-1, LemmingsGame.pendingTrack);
        game.update();
        assertEquals(game.levelSlot - 1, LemmingsGame.pendingTrack);
        assertEquals(-1, LemmingsGame.pendingLoops);
    }
}
