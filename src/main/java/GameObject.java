import javax.microedition.lcdui.Graphics;

/**
 * An object of a level: the player, the camera, shots, enemies, pickups, coins, keys, doors,
 * terminals and the exit. Positions are 8.8 fixed point in world pixels (16 a tile), x at the
 * middle and y at the feet; the screen shows the world at 11/16.
 */
public final class GameObject {

    public static boolean slowMotion;
    public static boolean overlayMode;
    public static GameObject primaryTarget;
    public static GameObject secondaryTarget;
    public static GameObject[] cache;
    // The objects of the level by pack id, so an event can reach one (a door to open).
    public static GameObject[] levelCache;
    public static byte[] levelBuffer;
    public static GameObject[] sessionCache;
    public static byte[] sessionBuffer;

    public int x;
    public int y;
    public int flags;
    // Bits 1 (inside the camera's activity box), 4 (inside the view) and 8 (baked into the
    // tile buffer); the top bit paints the object wherever it is.
    public int stateFlags;
    public int type;
    public int state;
    public int health;
    public int[] attributes = new int[26];
    // The player's weapon, 0..3; attributes[5] is its one-hot form the HUD reads.
    public int weapon;
    // The animation playing, -1 for none.
    public int currentAnimation = -1;
    public int anchorX;
    public int originX;
    public int originY;
    public int offsetX;
    public int offsetY;
    public Sprite sprite;
    public int previewX;
    public int previewY;
    public int[] viewBounds = new int[4];
    public int waveId;
    public int layer = 1;

    // The pack record's id (1.., 0 for objects made in play), argument and link; speed; the
    // animation's module and tick; a countdown (hurt time, shot delay); stun time; box size in
    // world pixels.
    int id, arg, link, vx, vy, frame, tick, cooldown, frozen, w = 16, h = 16;
    boolean ready, onGround, hostile, armed;

    GameObject(int type, int x, int y) {
        this.type = type;
        this.x = x;
        this.y = y;
        health = 100;
        if (type == 18954 || type == 19211 || type == 19224) {
            w = 10;
            h = 28;
            hostile = type != 18954;
            if (hostile) health = 50;
        } else if (type == 20510) {
            w = 14;
            h = 14;
        } else if (type == 8) {
            w = h = 4;
            layer = 2;
        } else if ((type >> 12) == 5) {
            // 0x51.. raiders come in waves, 0x55.. gun posts stay; 0x61/0x65 wait for rescue
            hostile = true;
            health = (type >> 8) == 0x51 ? 30 : 60;
        } else if ((type >> 8) <= 4) {
            w = h = 10;
        }
        if (type == 18954 || type == 20510) {
            layer = 2;
            attributes[5] = 1;
            attributes[13] = 10;
            attributes[23] = 100;
        }
    }

    // A level object from a pack record: kind (an objectTypes index), tile, argument, link.
    GameObject(int kind, int col, int row, int arg, int link, int id) {
        this(GameCanvas.objectTypes[kind] >> 8, 0, (row + 1) << 12);
        this.arg = arg;
        this.link = link;
        this.id = id;
        int sheet = (byte) GameCanvas.objectTypes[kind];
        // Kinds without a sheet of their own are drawn from sheet 20, one animation per kind.
        sprite = GameCanvas.spriteSheets[sheet < 0 ? 20 : sheet];
        currentAnimation = sheet < 0 ? kind : 0;
        if (type == 1045) {
            // a door: arg tiles of the map above its cell, a little wider to be touched
            w = 20;
            h = arg << 4;
            currentAnimation = -1;
        } else if (type == 1050) {
            w = arg << 4;
            currentAnimation = -1;
        } else if (type == 1046) {
            h = 24;
        } else if ((type >> 8) == 0x51) {
            waveId = arg;
            currentAnimation = -1;
        }
        x = type == 1050 ? (col << 12) + (w << 7) : (col << 12) + 2048;
    }

    public static boolean overlaps(int l1, int r1, int t1, int b1, int l2, int r2, int t2, int b2) {
        return l1 < r2 && l2 < r1 && t1 < b2 && t2 < b1;
    }

    boolean touches(GameObject o) {
        return overlaps(x - (w << 7), x + (w << 7), y - (h << 8), y,
                o.x - (o.w << 7), o.x + (o.w << 7), o.y - (o.h << 8), o.y);
    }

    // Coins and keys: marks the object for drawing into the tile buffer when its tile is redrawn.
    public void paintRegion(int left, int top, int right, int bottom) {
        int col = x >> 12;
        int row = (y - 1) >> 12;
        if ((flags & 0x80000) == 0 && overlaps(col, col + 1, row, row + 1, left, right, top, bottom)) {
            stateFlags |= 8;
        }
    }

    public void updateVisibility() {
        int l = x - (w << 7);
        int r = x + (w << 7);
        int t = y - (h << 8);
        int[] a = GameCanvas.camera.attributes;
        int[] v = GameCanvas.camera.viewBounds;
        stateFlags &= ~5;
        if (overlaps(l, r, t, y, a[0], a[2], a[1], a[3])) stateFlags |= 1;
        if (overlaps(l, r, t, y, v[0], v[2], v[1], v[3])) stateFlags |= 4;
    }

    public void update() {
        // Off screen 16 (the result screen's preview) the object only animates.
        if (GameCanvas.screenId != 16) {
            animate();
            return;
        }
        GameObject p = GameCanvas.player;
        if (frozen > 0) {
            frozen--;
            return;
        }
        switch (type) {
        case 18954:
            walk();
            return;
        case 20510:
            steer();
            return;
        case 8:
            travel();
            return;
        case 19211:
        case 19224:
            guard();
            return;
        case 1045:
            if (state == 0 && p.attributes[6] > 0 && touches(p)) {
                p.attributes[6]--;
                setAction(1);
            } else if (link != 0 && touches(p) != (GameCanvas.messageId == link)) {
                // a locked door shows its message (link, string table 3) while it is touched
                if (GameCanvas.messageId == link) GameCanvas.clearMessage();
                else GameCanvas.showMessage(link);
            }
            return;
        case 1046:
            // A terminal starts its minigame when the player steps on it, not while standing on
            // it from the start or from the return: arg = game * 8 + level, link = what it opens.
            boolean on = touches(p) && p.state != 2;
            if (on && armed) {
                GameCanvas.levelIndex = arg & 7;
                GameCanvas.minigameLink = link;
                GameCanvas.dirtyFlags = -1;
                GameCanvas.changeScene(26 + (arg >> 3));
                return;
            }
            armed = !on;
            return;
        case 1050:
            if (p.state != 2 && touches(p)) {
                GameCanvas.clearObjectLists();
                GameCanvas.releaseResources(false);
                GameCanvas.screenId = 38;
            }
            return;
        case 1025:
        case 1026:
        case 1027:
        case 1030:
            if (p.state != 2 && touches(p)) {
                if (type == 1025) p.health = p.health > 50 ? 100 : p.health + 50;
                else if (type == 1026) p.attributes[13] += 10;
                else if (type == 1027) p.attributes[14] += 5;
                else p.attributes[23] = 100;
                GameCanvas.hudRepaintMask |= 0x330000;
                remove();
            }
            return;
        default:
            if (hostile) {
                raid();
            } else if ((type >> 12) == 6 && p.state != 2 && touches(p)) {
                p.attributes[22]++;
                GameCanvas.hudRepaintMask |= 0x100000;
                remove();
            }
        }
    }

    // The side-view player: walks, jumps, changes weapon (down), shoots, takes coins and keys.
    private void walk() {
        int keys = GameCanvas.heldKeys;
        int press = GameCanvas.keyState;
        attributes[5] = 1 << weapon;
        if (cooldown > 0) cooldown--;
        // A jump keeps its run, from its take-off frame on: the phone reports one key at a time,
        // so up drops the arrow held.
        if (onGround && (press & 0x404) == 0 || state == 2) vx = 0;
        if (state != 2) {
            if ((keys & 0x1010) != 0) {
                vx = -1024;
                flags |= 1;
            } else if ((keys & 0x2040) != 0) {
                vx = 1024;
                flags &= ~1;
            }
            if ((press & 0x404) != 0 && onGround) vy = -3328;
            if ((press & 0x900) != 0) {
                do {
                    weapon = (weapon + 1) & 3;
                } while (weapon == 1 && attributes[13] == 0 || weapon == 2 && attributes[14] == 0);
                attributes[5] = 1 << weapon;
                GameCanvas.hudRepaintMask |= 0x10000;
            }
            if ((press & 0x4020) != 0) fire();
            // the stun charge (the second bar) refills slowly
            if (attributes[23] < 100 && (GameCanvas.blinkTick & 3) == 0) {
                attributes[23]++;
                GameCanvas.hudRepaintMask |= 0x200000;
            }
        }
        move();
        if (state == 2) return;
        take(GameCanvas.coinObjects, GameCanvas.coinObjectCount);
        take(GameCanvas.keyObjects, GameCanvas.keyCount);
        setAnimation(cooldown > 6 ? 3 : !onGround ? 2 : vx != 0 ? 1 : 0);
    }

    // Weapons 1 (no count), 2 and 4 (ammunition 13 and 14) hurt; 8 stuns and spends the bar.
    private void fire() {
        int damage = 25;
        if (weapon == 1) {
            if (attributes[13] == 0) return;
            attributes[13]--;
            damage = 50;
        } else if (weapon == 2) {
            if (attributes[14] == 0) return;
            attributes[14]--;
            damage = 100;
        } else if (weapon == 3) {
            if (attributes[23] < 25) return;
            attributes[23] -= 25;
            damage = 0;
        }
        GameCanvas.hudRepaintMask |= 0x210000;
        GameCanvas.shotsFired++;
        shoot((flags & 1) != 0 ? -3072 : 3072, 0, damage, false);
    }

    private void take(GameObject[] list, int count) {
        for (int i = 0; i < count; i++) {
            GameObject o = list[i];
            if ((o.flags & 0x80000) == 0 && touches(o)) {
                if (o.type == 17420) GameCanvas.bonusPoints++;
                else attributes[6]++;
                o.remove();
                markDirty(o.x >> 12, (o.y - 1) >> 12, 1);
            }
        }
    }

    // The auto-scrolling player: the view carries it up; it moves across and shoots up.
    private void steer() {
        anchorX = x;
        if (cooldown > 0) cooldown--;
        if (state == 2) return;
        if ((GameCanvas.heldKeys & 0x1010) != 0) x -= 1280;
        else if ((GameCanvas.heldKeys & 0x2040) != 0) x += 1280;
        // The side walls, the map's first and last columns, hold it.
        int left = 4096 + (w << 7);
        int right = (GameCanvas.mapCols - 1 << 12) - (w << 7);
        x = x < left ? left : x > right ? right : x;
        // It stays inside the view, so at the map's top it stops with the view.
        if (y < -GameCanvas.camera.y + (h << 8)) y = -GameCanvas.camera.y + (h << 8);
        if ((GameCanvas.keyState & 0x4020) != 0) {
            GameCanvas.shotsFired++;
            shoot(0, -3584, 25, false);
        }
        // animation 16 (hit) also holds the scroll
        setAnimation(cooldown > 6 ? 16 : 0);
    }

    // Walks with gravity, stopped by solid tiles (class 1, or outside the map); platforms (class
    // 2) carry from above only. Returns true when a wall stopped it.
    private boolean move() {
        boolean blocked = false;
        int half = w << 7;
        if (vx != 0) {
            int nx = x + vx;
            int col = (vx > 0 ? nx + half : nx - half) >> 12;
            if (solid(col, (y - (h << 8)) >> 12, (y - 1) >> 12)) {
                nx = vx > 0 ? (col << 12) - half - 1 : (col + 1 << 12) + half;
                blocked = true;
            }
            x = nx;
        }
        vy += 512;
        if (vy > 3072) vy = 3072;
        int ny = y + vy;
        int l = (x - half) >> 12;
        int r = (x + half - 1) >> 12;
        onGround = false;
        for (int c = l; c <= r; c++) {
            if (vy > 0) {
                int row = ny >> 12;
                int t = GameCanvas.getTile(c, row);
                if (t == 1 || t == -1 || t == 2 && y <= row << 12) {
                    ny = row << 12;
                    vy = 0;
                    onGround = true;
                }
            } else if (solid(c, (ny - (h << 8)) >> 12, (ny - (h << 8)) >> 12)) {
                ny = ((ny - (h << 8) >> 12) + 1 << 12) + (h << 8);
                vy = 0;
            }
        }
        y = ny;
        return blocked;
    }

    private static boolean solid(int col, int top, int bottom) {
        for (int row = top; row <= bottom; row++) {
            int t = GameCanvas.getTile(col, row);
            if (t == 1 || t == -1) return true;
        }
        return false;
    }

    private void shoot(int sx, int sy, int damage, boolean enemy) {
        if (GameCanvas.activeCount == GameCanvas.activeObjects.length) return;
        GameObject s = new GameObject(8, x, y - (h << 7));
        s.vx = sx;
        s.vy = sy;
        s.arg = damage;
        s.hostile = enemy;
        s.flags = 0x40000000;
        s.sprite = GameCanvas.spriteSheets[20];
        s.currentAnimation = enemy ? 1 : 0;
        GameCanvas.activeObjects[GameCanvas.activeCount++] = s;
    }

    // A shot flies until it leaves the view, hits a wall or hits its target.
    private void travel() {
        x += vx;
        y += vy;
        int[] v = GameCanvas.camera.viewBounds;
        if (x < v[0] || x > v[2] || y < v[1] || y > v[3] + 4096 || GameCanvas.getTile(x >> 12, y >> 12) == 1) {
            remove();
            return;
        }
        GameObject p = GameCanvas.player;
        if (hostile) {
            if (touches(p)) {
                p.hurt(arg);
                remove();
            }
            return;
        }
        for (int i = 0; i < GameCanvas.activeCount; i++) {
            GameObject o = GameCanvas.activeObjects[i];
            if (o.hostile && o.type != 8 && o.health > 0 && o.currentAnimation >= 0 && touches(o)) {
                o.hit(arg);
                GameCanvas.shotsHit++;
                remove();
                return;
            }
        }
    }

    // The player loses health, blinks for a while and dies at 0.
    void hurt(int damage) {
        if (state == 2 || cooldown > 0) return;
        health -= damage;
        cooldown = 12;
        GameCanvas.hudRepaintMask |= 0x20000;
        if (type == 20510) GameCanvas.healthFlickerTicks = 6;
        else vy = -1536;
        if (health <= 0) {
            health = 0;
            cooldown = 0;
            state = 2;
            setAnimation(4);
        }
    }

    // An enemy is stunned (damage 0) or loses health; beaten, it counts for the score.
    void hit(int damage) {
        if (damage == 0) {
            frozen = 48;
            return;
        }
        health -= damage;
        if (health > 0) return;
        state = 2;
        setAnimation(1);
        if ((type >> 12) < 5) {
            GameCanvas.guardsBeaten++;
        } else {
            GameCanvas.player.attributes[21]++;
            GameCanvas.hudRepaintMask |= 0x100000;
        }
    }

    // A guard patrols at arg/2 px a frame, turning at walls and ledges, or stands (arg 0); it
    // shoots at the player in front of it and hurts on contact.
    private void guard() {
        GameObject p = GameCanvas.player;
        if (state == 2) {
            vx = 0;
            move();
            if (ready) remove();
            return;
        }
        int dx = p.x - x;
        if (arg == 0) flags = dx < 0 ? flags | 1 : flags & ~1;
        vx = (flags & 1) != 0 ? -arg << 7 : arg << 7;
        int front = (x + (vx > 0 ? w << 7 : -(w << 7))) >> 12;
        if (move() || arg != 0 && GameCanvas.getTile(front, y >> 12) == 0) flags ^= 1;
        if (--cooldown <= 0 && p.state != 2 && GameCanvas.abs(p.y - y) < 4096 && GameCanvas.abs(dx) < 28672
                && dx < 0 == ((flags & 1) != 0)) {
            cooldown = 24;
            shoot(dx < 0 ? -2048 : 2048, 0, 10, true);
        }
        if (touches(p)) p.hurt(20);
        setAnimation(0);
    }

    // Raiders wait for their wave (the first one seen starts it and holds the view), come down
    // from the top and cross the view shooting; gun posts stay and shoot when in view. Both count
    // as targets (attributes[21]) when shot down.
    private void raid() {
        GameObject p = GameCanvas.player;
        int top = -GameCanvas.camera.y;
        if (state == 2) {
            if (ready) remove();
            return;
        }
        if (waveId != 0) {
            if (state == 0) {
                if (GameCanvas.currentWave != waveId) {
                    if (GameCanvas.currentWave == 0 && y > top + 8192) {
                        GameCanvas.currentWave = waveId;
                        GameCanvas.waveViewTop = top;
                        GameCanvas.waveScrolling = true;
                    }
                    return;
                }
                state = 1;
                y = top - 2048;
                vx = (id & 1) != 0 ? 512 : -512;
                setAnimation(0);
            }
            if (state == 1) {
                y += 768;
                if (y >= top + 6144 + id % 3 * 5120) state = 3;
            } else {
                x += vx;
                if (x < 4096 + (w << 7) || x > (GameCanvas.mapCols - 1 << 12) - (w << 7)) vx = -vx;
            }
        } else if (!hasFlag(4)) {
            return;
        }
        if (--cooldown <= 0) {
            cooldown = 18 + (GameCanvas.nextRandom() & 15);
            shoot(0, 2048, 15, true);
        }
        if (touches(p)) p.hurt(25);
    }

    // Leaves the lists at the next compaction and stays gone when the level's objects are rebuilt.
    void remove() {
        flags |= 0x80000;
        stateFlags &= ~8;
        GameCanvas.mapDirty = true;
        if (id > 0 && GameCanvas.goneObjectCount < 232) {
            GameCanvas.goneObjectIds[GameCanvas.goneObjectCount++] = id;
        }
    }

    // Adds rows tiles of column col ending at row to the tiles moveTo redraws.
    static void markDirty(int col, int row, int rows) {
        if (GameCanvas.dirtyLeft == -1) {
            GameCanvas.dirtyLeft = col;
            GameCanvas.dirtyRight = col + 1;
            GameCanvas.dirtyTop = row - rows + 1;
            GameCanvas.dirtyBottom = row + 1;
        } else {
            if (col < GameCanvas.dirtyLeft) GameCanvas.dirtyLeft = col;
            if (col + 1 > GameCanvas.dirtyRight) GameCanvas.dirtyRight = col + 1;
            if (row - rows + 1 < GameCanvas.dirtyTop) GameCanvas.dirtyTop = row - rows + 1;
            if (row + 1 > GameCanvas.dirtyBottom) GameCanvas.dirtyBottom = row + 1;
        }
    }

    // Advances the animation one tick; the last module ends it (isReady), and a dead object's
    // animation stays on its last module.
    public void animate() {
        if (sprite == null || currentAnimation < 0) return;
        if (++tick < sprite.getModuleTicks(currentAnimation, frame)) return;
        tick = 0;
        if (++frame >= sprite.getFrameModuleCount(currentAnimation)) {
            ready = true;
            frame = state == 2 ? frame - 1 : 0;
        }
        // the module's offset is the animation's root motion, which the result screen follows
        int m = (sprite.frameStarts[currentAnimation] + frame) * 5;
        offsetX = sprite.moduleData[m + 2];
        offsetY = sprite.moduleData[m + 3];
        originX += offsetX << 8;
        originY += offsetY << 8;
    }

    // The result screen's preview: at the camera's preview point from the clip's corner.
    public void draw(Graphics g) {
        if (currentAnimation >= 0) {
            sprite.drawAnimationModule(g, currentAnimation, frame, g.getClipX() + (((GameCanvas.camera.previewX + originX) >> 8) * 11 >> 4),
                    g.getClipY() + (((GameCanvas.camera.previewY + originY) >> 8) * 11 >> 4), flags & 1, 0, 0);
        }
    }

    public void paint(Graphics g) {
        // the player blinks while it is hurt
        if (sprite == null || currentAnimation < 0 || (cooldown & 2) != 0 && this == GameCanvas.player) return;
        sprite.drawAnimationModule(g, currentAnimation, frame, ((x + GameCanvas.camera.x) >> 8) * 11 >> 4,
                ((y + GameCanvas.camera.y) >> 8) * 11 >> 4, flags & 1, 0, 0);
    }

    public boolean hasFlag(int flag) {
        return (stateFlags & flag) != 0;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isFrozen() {
        return frozen > 0;
    }

    public void setAnimation(int animation) {
        if (animation != currentAnimation) {
            currentAnimation = animation;
            frame = 0;
            tick = 0;
            ready = false;
        }
    }

    // Puts the object in state action; a door given 1 opens: its tiles become floor.
    public void setAction(int action) {
        state = action;
        vx = 0;
        vy = 0;
        if (type == 1045 && action == 1) {
            int col = x >> 12;
            int row = (y - 1) >> 12;
            for (int r = row - arg + 1; r <= row; r++) {
                GameCanvas.tileMap[col + r * GameCanvas.mapCols] = 0;
            }
            markDirty(col, row, arg);
            remove();
        }
    }
}
