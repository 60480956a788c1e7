import javax.microedition.lcdui.Graphics;

/**
 * An object of a level: the player, the camera, enemies, pickups, coins, keys, doors, terminals
 * and the exit. Positions are 8.8 fixed point in world pixels.
 */
public final class GameObject {

    public static boolean slowMotion;
    public static boolean overlayMode;
    public static GameObject primaryTarget;
    public static GameObject secondaryTarget;
    public static GameObject[] cache;
    public static GameObject[] levelCache;
    public static byte[] levelBuffer;
    public static GameObject[] sessionCache;
    public static byte[] sessionBuffer;

    public int x;
    public int y;
    public int flags;
    public int stateFlags;
    public int type;
    public int state;
    public int health;
    public int[] attributes = new int[24];
    public int mode;
    public int behavior;
    public int anchorX;
    public int originX;
    public int originY;
    public int offsetX;
    public int offsetY;
    public Sprite sprite;
    public int maskA;
    public int maskB;
    public int[] viewBounds = new int[4];
    public int waveId;
    public int layer;

    public static boolean overlaps(int l1, int r1, int t1, int b1, int l2, int r2, int t2, int b2) {
        return l1 < r2 && l2 < r1 && t1 < b2 && t2 < b1;
    }

    public static void paintRegion(int left, int top, int right, int bottom) {
    }

    public static void updateVisibility() {
    }

    public void update() {
    }

    public void draw() {
    }

    public void draw(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public boolean isReady() {
        return true;
    }

    public boolean isFrozen() {
        return false;
    }

    public void setAnimation(int animation) {
        state = animation;
    }

    public void setAction(int action) {
        state = action;
    }
}
