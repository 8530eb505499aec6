import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The music player over MMAPI. Mode 0 is silent; the mode is saved with the records.
public final class Sound {

    // Levels cycle through all but the last; the last is the jingle of sound switched on
    public static final String[] tracks = new String[]{"/title.mid", "/level1.mid", "/level2.mid", "/level3.mid",
        "/level4.mid", "/level5.mid", "/level6.mid", "/jingle.mid"};

    /**
     * Starts non-silent. Any non-zero mode plays.
     */
    private static int mode = 2;
    private static Player player;

    public static int getMode() {
        return mode;
    }

    public static void setMode(int newMode) {
        mode = newMode;
        if (mode == 0) {
            stop();
        }
    }

    // Readies a track; where no Player can be made the game goes on silently
    public static void play(int track) {
        // The previous Player is closed first, so at most one exists at a time.
        stop();
        if (mode == 0) {
            return;
        }
        try {
            // A missing resource or an unsupported format ends in the catch with player null.
            player = Manager.createPlayer(Sound.class.getResourceAsStream(tracks[track]), "audio/midi");
            // The track is only realized here and resume starts it, so play alone makes no sound.
            player.realize();
            System.out.println(new StringBuffer().append("music ").append(tracks[track]).toString());
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("no music: ").append(e).toString());
            player = null;
        }
    }

    // Starts the readied track: loops -1 plays it for ever
    public static void resume(int loops) {
        if (player == null || mode == 0) {
            return;
        }
        try {
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
        }
    }

    public static void pause() {
        // With no player, the NullPointerException lands in the catch, so pause may be called
        // while silent.
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    public static void stop() {
        if (player != null) {
            player.close();
            // Null tells resume and getState that no track is ready.
            player = null;
        }
    }

    // 2 while a track plays
    public static int getState() {
        // Also gives 0 while a track is realized but stopped or paused.
        return player != null && player.getState() == Player.STARTED ? 2 : 0;
    }
}
