/*
 * Models one animated combatant (hero, zombie or another kind) and keeps units in a static doubly
 * linked list headed by listHead. A unit's kind, plus a variant offset for zombies, picks a row of
 * frameNames and an entry of animationPaths. setFrame turns a frame index into a track name and
 * starts that track through ResourceManager. setState and takeDamage pick frame indexes as a base
 * plus direction. buildHitOffsets must run after the hero animation records are in
 * ResourceManager.htRecords and before getHitOffset reads the per-step "KA" offsets it stores;
 * takeDamage uses those offsets to move Dump's camera.
 */
import java.util.Hashtable;

public final class BattleUnit {

    /**
     * Codes stored in state; DEAD (10) is the only one takeDamage checks, and a DEAD unit ignores
     * further damage.
     */
    public final static int IDLE        = 0;
    public final static int BUSY        = 1;
    public final static int ENGAGED     = 2;
    public final static int WAITING     = 3;
    public final static int DEAD        = 10;

    public boolean selected;
    /**
     * Selects the row in the static tables; the code treats 0 as the hero, 1 as a zombie, 13 as a
     * kind whose frame number is its own track name, and 14 as an attacker that triggers the
     * hero's hit frame.
     */
    public byte kind;
    /**
     * For zombies, variants 0 and 1 both use row 1; a variant v above 1 shifts to row v.
     */
    public byte variant;
    public byte rank;
    public byte reachCells;
    public byte state;
    /**
     * Takes 0 or 1 here and is added to a base frame index, so animations come in pairs; in
     * knockback, direction 1 moves toward +x.
     */
    public byte direction;
    public boolean attacking;
    /**
     * Index into the unit's frameNames row, or -1 until setFrame picks an animation.
     */
    public int frame;
    public int hitPoints;
    public int moveSpeed;
    /**
     * Time the current animation began; getHitOffset measures elapsed time from it.
     */
    public long startTime;
    public long lastMoveTime;
    public int prevHitPoints;
    public int minDamage;
    public int maxDamage;
    public int idleTimer;
    public boolean looping;
    public boolean animationDone;
    public int targetX;
    public int targetY;
    public long moveStartTime;
    public int posY;
    public int posX;
    public int[] frameIndexes = null;
    public int delay;

    // -------------------------------------------------------------------------
    // Static tables
    // -------------------------------------------------------------------------

    public static String[][] frameNames = {
        { "910","10","10","10","919","19","919","19","920","20","911","11",
          "929","29","921","21","943","43","948","48","931","31","932","32",
          "919","19","955","55","59","57","58","56","960","60",
          "913","13","913","13","915","15","915","15","915","15","915","15",
          "923","23","923","23","925","25","925","25","925","25","925","25",
          "930","30","936","36","938","38","939","39","945","45",
          "936","36","938","38","939","39","945","45",
          "942","42","942","42","933","33","933","33","68","69","949","49",
          "949","49","947","47","923","23","974","74","971","71",
          "971","71","971","71","971","71","941","41","936","36","938","38",
          "961","61","962","62","952","52","918","18","928","28","928","28",
          "975","75","975","75","951","51","53","964","64",
          "951","51","53","951","51","966","66","977","77","978","78" },

        { "910","10","910","10","921","21","912","12","913","13","914","14",
          "915","15","918","18","919","19","923","23","917","17","922","22","26" },

        { "117" },
        { "10","9","8","7" },
        { "1","2" },
        { "7","8","9","36","35" },
        { "19","20","13","14" },
        { "4","5","15","6" },
        { "10","16","11","17" },
        { "0" },
        { "27","28","33" },
        { "31","29","32","30" },
        {},
        { "0" },
        { "23","24" },
        { "12" }
    };

    /**
     * One animation file per table row, indexed by the same kind + variantOffset as frameNames, so
     * the two arrays must keep matching lengths (16 rows).
     */
    public static String[] animationPaths = {
        "/geroi.anm","/vr1.anm","/vr1.anm","/innerf.anm",
        "/functional.anm",
        "/functional.anm","/functional.anm","/functional.anm","/functional.anm","/functional.anm",
        "/functional.anm","/functional.anm","/functional.anm","/functional.anm","/functional.anm",
        "/innerf.anm"
    };

    /**
     * Parallel to animationPaths, one entry per row index 0 to 15.
     */
    public static String[] objectPaths = {
        "ger.obj","vr1.obj","vr1.obj","interfeis.obj",
        "functional.obj",
        "functional.obj","functional.obj","functional.obj","functional.obj","functional.obj",
        "functional.obj","functional.obj","functional.obj","functional.obj","functional.obj",
        "interfeis.obj"
    };

    public static String[] imagePaths = {
        "ger_osn.png","zombi.png","zombi.png","interfeis.png",
        "functional_object.png",
        "functional_object.png","functional_object.png","functional_object.png","functional_object.png","functional_object.png",
        "functional_object.png","functional_object.png","functional_object.png","functional_object.png","functional_object.png",
        "interfeis.png"
    };

    /**
     * Entry i belongs to hero frame i and holds x,y byte pairs, one pair per sample step; the byte
     * cast wraps each offset into -128..127.
     */
    public static byte[][] hitOffsets;

    /**
     * The list keeps the order of linkIntoList calls.
     */
    public BattleUnit nextUnit = null;
    public BattleUnit prevUnit = null;
    public BattleUnit linkedUnit;
    /**
     * Shared by every unit; null while the list is empty.
     */
    public static BattleUnit listHead = null;

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    public BattleUnit(byte kind, long curTime) {
        this.state = IDLE;
        this.frame = -1;
        this.kind = kind;
        // Also seeds lastMoveTime, which setFrame refreshes only for zombies.
        this.lastMoveTime = curTime;
        this.reachCells = 0;
        this.variant = 0;
    }

    // -------------------------------------------------------------------------
    // State
    // -------------------------------------------------------------------------

    public final void setState(long curTime, int newState) {
        // newState only chooses the animation and timer; any value other than 0 to 3 changes
        // neither.
        switch (newState) {
            case IDLE:
            case BUSY:
                setFrame(curTime, 0 + this.direction, true);
                break;

            case ENGAGED:
            case WAITING:
                setFrame(curTime, 2 + this.direction, true);
                // The timer is 500 plus the random roll, so a roll of 1200 gives 1700.
                this.idleTimer = 500 + ResourceManager.randomInt(2000);
                break;
        }
        // The stored state ends as BUSY for every newState.
        this.state = BUSY;
    }

    // -------------------------------------------------------------------------
    // Hit offsets
    // -------------------------------------------------------------------------

    // For every hero animation, stores per 100 ms step the x/y offset of the "KA" key
    // relative to the track's LOCATOR event.
    public static void buildHitOffsets() {
        // The hero's tracks are keyed by frame name, so row 0 of frameNames lists the keys to look
        // up.
        Hashtable tracks = (Hashtable) ResourceManager.htRecords.get(animationPaths[0]);
        hitOffsets = new byte[frameNames[0].length][];
        for (int i = 0; i < frameNames[0].length; ++i) {
            try {
                // Any exception, such as a missing track, skips only this frame and leaves
                // hitOffsets[i] null; getHitOffset needs a non-null entry for the unit's frame.
                AudioBuffer track = (AudioBuffer) tracks.get(frameNames[0][i]);
                for (int j = 0; j < track.events.length; ++j) {
                    String eventName = ResourceManager.readStringAt(track.data, track.events[j], true);
                    // Every event is checked, so if a track has several "KA" events, the last
                    // one's array replaces the earlier ones.
                    if (eventName.startsWith("KA")) {
                        int step = 100 / ResourceManager.scale;
                        // Each entry holds an x byte and a y byte; with ResourceManager.scale 10 the step
                        // is 10 and a length of 95 gives (95 + 10) / 10 = 10 steps, so 20
                        // bytes.
                        hitOffsets[i] = new byte[(track.length + step) / step * 2];
                        for (int k = 0; k < (track.length + step) / step; ++k) {
                            // Converts step k back to animation time, so step k samples time k *
                            // 100 / ResourceManager.scale.
                            int frame = k * 100 / ResourceManager.scale;
                            int locatorX = 0, locatorY = 0;
                            // A negative locatorIndex means the track has no LOCATOR event; the
                            // offset is then taken against the origin.
                            if (track.locatorIndex >= 0) {
                                short locatorEvent = track.events[track.locatorIndex];
                                // seekKey reports through the shared ResourceManager.iResult, so
                                // each result must be read before the next call; channel 0 gives x
                                // and channel 1 gives y.
                                ResourceManager.seekKey(track.data, track.data, locatorEvent, locatorEvent, 0, frame, 0, ResourceManager.formatVersion);
                                locatorX = ResourceManager.iResult;
                                ResourceManager.seekKey(track.data, track.data, locatorEvent, locatorEvent, 1, frame, 0, ResourceManager.formatVersion);
                                locatorY = ResourceManager.iResult;
                            }
                            ResourceManager.seekKey(track.data, track.data, track.events[j], track.events[j], 0, frame, 0, ResourceManager.formatVersion);
                            // Stores LOCATOR minus "KA" for x; the y byte follows at index k * 2 +
                            // 1.
                            hitOffsets[i][k * 2]     = (byte)(locatorX - ResourceManager.iResult);
                            ResourceManager.seekKey(track.data, track.data, track.events[j], track.events[j], 1, frame, 0, ResourceManager.formatVersion);
                            hitOffsets[i][k * 2 + 1] = (byte)(locatorY - ResourceManager.iResult);
                        }
                    }
                }
            } catch (Exception exception) {
            }
        }
    }

    public static int getHitOffset(BattleUnit unit, boolean isX, long animTime) {
        int index = (isX ? 0 : 1);
        // Uses one table step per 100 ms of elapsed time: 350 ms gives step 3, which reads bytes 6
        // and 7. Negative time clamps to step 0, and time past the end holds the last step.
        int step = ResourceManager.clamp((int)((animTime - unit.startTime) / 100L), 0, (hitOffsets[unit.frame].length >> 1) - 1);
        // The table stores LOCATOR position minus "KA" position, so negating gives the "KA"
        // offset from the LOCATOR.
        return -hitOffsets[unit.frame][step * 2 + index];
    }

    // -------------------------------------------------------------------------
    // Health bar
    // -------------------------------------------------------------------------

    public static void refreshHealthBar(BattleUnit unit) {
        switch (unit.kind) {
            case 0: // hero
                // A hero is reset to a full 110 hit points and state 1 (BUSY) on every call.
                unit.hitPoints = 110;
                unit.state = 1;
                break;

            case 1: // zombie
                // Only variant 1 gets stats here; other variants keep their current values.
                switch (unit.variant) {
                    case 1:
                        // Zombie health and damage grow by 10 per GameCanvas.phase; at phase 2
                        // this is 90 hit points and 25 damage a hit.
                        unit.hitPoints = 70 + GameCanvas.phase * 10;
                        unit.maxDamage = 5 + GameCanvas.phase * 10;
                        unit.minDamage = 5 + GameCanvas.phase * 10;
                        unit.prevHitPoints = unit.hitPoints;
                        return;
                }
                break;
        }
        // In the remaining cases prevHitPoints just mirrors the current hit points.
        unit.prevHitPoints = unit.hitPoints;
    }

    // -------------------------------------------------------------------------
    // Position / movement
    // -------------------------------------------------------------------------

    public final void setPosition(int posX, int posY, byte direction) {
        this.posX = posX;
        this.posY = posY;
        this.direction = direction;
    }

    public final void linkIntoList() {
        BattleUnit unit = listHead;
        // Walks to the tail on every call, so appending costs time linear in the list length.
        for (BattleUnit node = listHead; node != null; node = node.nextUnit) {
            unit = node;
        }
        // An empty list makes this unit the head.
        if (unit == null) {
            this.prevUnit = null;
            this.nextUnit = null;
            listHead = this;
        } else {
            this.nextUnit = null;
            this.prevUnit = unit;
            unit.nextUnit = this;
        }
    }

    public final void removeFromList() {
        // The unit's own links are left as they were; linkIntoList overwrites them when it re-adds
        // the unit.
        if (this.nextUnit != null) {
            this.nextUnit.prevUnit = this.prevUnit;
        }
        // Call only on a linked unit: a unit with no prevUnit is taken as the head, and listHead
        // becomes its nextUnit.
        if (this.prevUnit != null) {
            this.prevUnit.nextUnit = this.nextUnit;
        } else {
            listHead = this.nextUnit;
        }
    }

    /**
     * Only records the target and timing; the position does not change here.
     */
    public final void setMove(int targetX, int targetY, long startTime, int speed) {
        this.targetX = targetX;
        this.targetY = targetY;
        this.moveStartTime = startTime;
        this.moveSpeed = speed;
    }

    // -------------------------------------------------------------------------
    // Combat
    // -------------------------------------------------------------------------

    /** Returns true if the unit was already dead */
    public final boolean takeDamage(BattleUnit attacker, int damage, long curTime) {
        // Returns true only for an already dead unit, which is then left unchanged; every other
        // path returns false.
        if (this.state == DEAD) return true;

        this.hitPoints -= damage;
        // Any hit, lethal or not, stops the current attack.
        this.attacking = false;

        if (this.hitPoints <= 0) {
            // Hit points clamp at 0, so overkill damage is not kept.
            this.hitPoints = 0;
            if (this.kind == 1) {           // zombie death
                setFrame(curTime, 22 + this.direction, false);
                Dump.killCount++;
            } else if (this.kind == 0) {    // hero death
                setFrame(curTime, 136 + this.direction, false);
                SoundPlayer.play(1);
            }
            // Kinds other than 0 and 1 become DEAD without a death animation.
            this.state = DEAD;
            return false;
        }

        // Alive -- play hit reaction
        switch (this.kind) {
            case 0: // hero hit reaction
                // Frame 133 holds the timed lever while its countdown bar runs, so the hit
                // cancels the countdown.
                if (Dump.marker != null && this.frame == 133) {
                    Dump.hideMarker();
                }
                if (attacker.kind == 1 && attacker.variant == 1) {
                    // The hero is placed one cell beyond the attacker in the attacker's facing and
                    // turned toward it: an attacker at x 100 facing 1, with a cellSize of 16, puts
                    // the hero at 116 facing 0.
                    int knockDirX = (attacker.direction == 1) ? 1 : -1;
                    this.direction = (byte)((attacker.direction == 1) ? 0 : 1);
                    setPosition(attacker.posX + knockDirX * Dump.cellSize, attacker.posY, this.direction);
                    setFrame(curTime, 129 + this.direction, false);
                    // setFrame has just set startTime to curTime, so the camera follows the "KA"
                    // point at Dump.gameClock's offset into the new hit frame.
                    Dump.cameraX = this.posX + getHitOffset(this, true, Dump.gameClock);
                    Dump.cameraY = this.posY + getHitOffset(this, false, Dump.gameClock);
                } else if (attacker.kind == 14) {
                    setFrame(curTime, 129 + this.direction, false);
                    Dump.cameraX = this.posX + getHitOffset(this, true, Dump.gameClock);
                    Dump.cameraY = this.posY + getHitOffset(this, false, Dump.gameClock);
                }
                break;

            case 1: // zombie hit reaction
                // The roll picks between two reactions: a roll of 1 plays frame 16 + direction and
                // any other roll plays frame 14 + direction.
                int roll = ResourceManager.randomInt(2);
                if (roll == 1) {
                    setFrame(curTime, 16 + this.direction, false);
                } else {
                    // From frames 8 to 11 the zombie first shifts one cell, toward +x when facing
                    // 1 and toward -x otherwise.
                    if (this.frame == 8 || this.frame == 9 || this.frame == 10 || this.frame == 11) {
                        setPosition(this.posX + ((this.direction == 1) ? Dump.cellSize : -Dump.cellSize),
                                    this.posY, this.direction);
                    }
                    setFrame(curTime, 14 + this.direction, false);
                }
                break;
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // Animation
    // -------------------------------------------------------------------------

    public final void setFrame(long startTime, int frameIndex, boolean loop) {
        this.frame = frameIndex;
        int variantOffset = 0;
        if (this.kind == 1) {
            // A zombie's variant shifts the table row: variant 2 gives offset 1 and so row 2.
            // Variants 0 and 1 clamp to offset 0.
            variantOffset = this.variant - 1;
        }
        if (variantOffset < 0) {
            variantOffset = 0;
        }
        // Kind 13's track name is the frame number as a decimal string, so frame 5 plays track
        // "5".
        if (this.kind == 13) {
            ResourceManager.setTrackTime(this.frame + "", animationPaths[this.kind + variantOffset], startTime);
        } else {
            ResourceManager.setTrackTime(frameNames[this.kind + variantOffset][this.frame], animationPaths[this.kind + variantOffset], startTime);
        }
        this.startTime = startTime;
        this.animationDone = false;
        this.looping = loop;
        if (this.kind == 1) {
            // Only zombies reset lastMoveTime when an animation starts.
            this.lastMoveTime = startTime;
        }
    }

    public final String getFrameName() {
        if (this.kind == 13) {
            return this.frame + "";
        }
        // Reads row kind without the zombie variant offset that setFrame applies.
        return frameNames[this.kind + 0][this.frame];
    }
}
