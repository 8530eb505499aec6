// One walker. States: 0 fall, 1 walk, 2 exit, 3 dig, 4 bash, 5 block, 6 explode, 7 mine,
// 8 float, 9 splat, 10 build, 11 climb, 12 trapped, 13 shrug, 14 killed by a hazard.
public final class Lemming {

    public int id;
    public int x;
    public int y;
    /**
     * 1 faces right and 0 faces left. New walkers face right.
     */
    public int dir = 1;
    public int state;
    public int frame;
    public boolean active;
    public boolean caught;
    public boolean climber;
    public boolean floater;
    /**
     * -1 means no countdown runs. Clicking a bomber sets this to fps*5-1.
     */
    public int bombTimer = -1;
    public int counter;
    public int fall;
    public int pull;

    public Lemming(int id, int x, int y) {
        this.id = id;
        this.x = x;
        this.y = y;
    }

    // A new fall starts its height and floater count from 0
    public void setState(int state) {
        this.state = state;
        // The frame is reset so it indexes the new state's list, which may be shorter than the old
        // one.
        frame = 0;
        if (state == 0) {
            fall = 0;
            counter = 0;
        }
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void nextFrame() {
        // Wraps after the state's last frame, so the 4 climb frames run 0, 1, 2, 3, 0.
        if (++frame >= LevelData.animations[state].length) {
            frame = 0;
        }
    }

    /**
     * True only on the last frame, for example frame 5 of the 6 float frames.
     */
    public boolean isAnimDone() {
        return frame == LevelData.animations[state].length - 1;
    }

    public void moveX(int dx) {
        x += dx;
    }

    public void moveY(int dy) {
        y += dy;
    }

    public void addCounter(int n) {
        counter += n;
    }

    public void addFall(int n) {
        fall += n;
    }

    public void setDir(int dir) {
        this.dir = dir;
    }
}
