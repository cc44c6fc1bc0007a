/*
 * Runs a fixed-point pool-style table game one frame at a time: the host calls step() with a
 * smoothed frame delta and a Graphics, and step advances the shared clocks, applies any pending
 * state change, then loads assets (state 1), plays with physics and drawing (state 2), or shows
 * the well-done, game-over or ready-go screens (states 3, 8, 9 and 10). The input methods set
 * either a touch cue point or a key-driven angle and pull, and releaseShot turns the cue offset
 * into the cue ball's motion. After that, applyShot moves all balls and resolves walls, pockets,
 * nails, bumpers and ball contacts. Positions are 12-bit fixed point (4096 is one pixel) and are
 * handled with mul, div, sqrt and a 256-step sine table built in the constructor. Table bounds,
 * radii, clocks and the sine table are static and shared, and resetGame, run from state 1, must
 * set the bounds before any pocket test, since percentX and percentY divide by the table size.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

final public class PoolGame {

    /**
     * One turn is 256 entries scaled so 4096 is 1.0; entries 256 to 319 repeat the first quarter
     * turn and are the last part buildSinTable fills.
     */
    public static short[] sinTable = new short[320];
    /**
     * Half a turn and a quarter turn in sine-table steps, plus the CORDIC gain correction, read
     * only by buildSinTable.
     */
    public final int halfTurn = 128;
    public final int quarterTurn = 64;
    public final int cordicGain = 2487;
    /**
     * Seeded from the clock in the constructor; it stays null until a PoolGame is built, so
     * randomPositive needs one to exist first.
     */
    private static Random rng;

    /**
     * Current screen: 1 loading, 2 play, 3 round won, 8 game over, 9 and 10 ready-go; step
     * dispatches on it.
     */
    private int state;
    /**
     * State to enter at the next applyTransition; reset to 0 once entered.
     */
    private int nextState;
    /**
     * 0 when nothing is pending, else 1 plus the delay passed to setNextState; applyTransition
     * tests its 2 and 4 bits, and every call in this class passes a delay of 0.
     */
    private int pendingTransition;
    /**
     * Value of elapsed when the current state was entered, stamped again one frame later by step;
     * the well-done, game-over and ready-go timers count from it.
     */
    private long stateStart;
    /**
     * Set by applyTransition so that the following step call stamps stateStart again.
     */
    private boolean stateJustChanged = false;

    /**
     * Makes step return -1; set by a tap or the fire key on the game-over screen.
     */
    public boolean quitRequested;

    /**
     * Eight ball sprites indexed by variant: 0 to 6 load from /balla.bin to /ballg.bin and 7 from
     * /fakeball.bin; variant 7 balls score nothing and do not count towards the round end.
     */
    FontLoader.Font2[] ballSprites;
    FontLoader.Font2 nailSprite;
    FontLoader.Font2 bumperSprite;
    FontLoader.Font2 shadowSprite;
    BitmapFont letterFont;
    BitmapFont2 bigFont;
    BitmapFont2 numberFont;
    /**
     * Four cloth tiles drawn as a 2 by 2 grid, each placed using the size of tile 0.
     */
    Media.Animation[] clothSprites;
    /**
     * A 1/16 pixel nudge used to ease balls off a cushion when they creep away from it.
     */
    public static int ballUnit = 256;
    /**
     * Collision radii in 12-bit fixed point; state 1 replaces these defaults with sizes taken from
     * the sprites, shrunk to 7/8.
     */
    public static int ballRadius = 32768;
    public static int cushionZone = 24576;
    public static int nailRadius = 1228;
    public static int bumperRadius = 1228;
    /**
     * Table bounds in 12-bit fixed point, set by resetGame from the screen size; until then all
     * are 0, and percentX and percentY would divide by zero.
     */
    public static int minX = 0;
    public static int maxX = 0;
    public static int minY = 0;
    public static int maxY = 0;
    /**
     * Longest and shortest cue pull in fixed point (defaults 100 and 10 px); resetGame replaces
     * them with half and an eighth of the screen width.
     */
    public static int maxPull = 409600;
    public static int minPull = 40960;

    /**
     * Size of ball sprite 0, taken in state 1 and used to derive the collision radius.
     */
    public int ballWidth;
    public int ballHeight;

    /**
     * 256 colours read from /copperbar.bin, lent to PolygonRenderer for the intro star and the
     * game-over text.
     */
    int[] palette;

    public boolean ready;
    /**
     * Changes only in steps of 10 (pocket points and bonus) or -5 (a shot that draws a penalty),
     * starting from 0.
     */
    public int score;
    public int levelIndex;
    /**
     * Score when the current level began, saved by startLevel.
     */
    public int scoreAtStart;
    public int lives;
    /**
     * Shot countdown from the level data: checkShotEnd takes one unit per finished shot, pocketing
     * the cue ball zeroes it, and clearing the table pays 10 points per unit left.
     */
    public int bonus;
    /**
     * Set after the well-done screen has run; step then returns 1 until loadLevel clears it.
     */
    public boolean won;
    /**
     * True once the cue ball has touched another ball or gone into a pocket during the current
     * shot; releaseShot clears it.
     */
    public boolean foul;
    /**
     * True when a bumped ball was pocketed in the current shot; together with foul it selects the
     * NICE SHOT message.
     */
    public boolean ballPocketed;
    /**
     * Held-key repeat direction: 0 for none, or 2, 4, 6 or 8 as set by handleKey; repeatKeyMove
     * repeats the matching change.
     */
    public int aimDirection;
    /**
     * elapsed at the last aim key press; repeating starts 500 ms after it.
     */
    public long lastKeyTime;
    int lastBall;
    /**
     * Level objects built by parseLevel; only the first ballCount, nailCount and bumperCount
     * entries exist.
     */
    Walker[] nails;
    Spawner[] balls;
    Bot[] bumpers;
    private int ballCount;
    private int nailCount;
    private int bumperCount;

    /**
     * Ball the cue acts on: -1 for none, otherwise 0, the cue ball; touchesCueBall only ever
     * yields 0 or -1.
     */
    int selectedBall;
    /**
     * Cue end in screen pixels; releaseShot fires the selected ball away from this point.
     */
    int cueX;
    int cueY;
    /**
     * True from a pointer press on the cue ball until the pointer is released.
     */
    boolean aiming;

    /**
     * Ball 0's numbers from the level data, reused by checkRoundEnd to respawn it after it is
     * pocketed.
     */
    int startX;
    int startY;
    /**
     * 0 for touch aiming with cueX and cueY, 1 for key aiming with aimX and aimY; every pointer
     * event sets 0 and beginAim sets 1.
     */
    int aimMode;

    /**
     * Key aiming: aimX is an angle in sine-table steps shifted left 12 and aimY the pull length in
     * fixed-point pixels; drawAimLine turns them into cueX and cueY.
     */
    int aimX;
    int aimY;

    /**
     * 1 while waiting for a shot, 0 while a fired shot is still rolling; releaseShot clears it and
     * checkShotEnd sets it once the balls settle.
     */
    int moving;
    /**
     * elapsed when message was set; drawMessage shows the message for 1.6 s after that.
     */
    long messageTime;
    String message;
    /**
     * elapsed when the level started; drawRoundIntro times its 4.1 s animation from it.
     */
    long startTime;
    /**
     * Pool of 16 score pop-ups, created in resetGame and reused by addEffect.
     */
    FloatingText[] effects;

    /**
     * Game clocks in milliseconds, advanced by frameMs at the top of every step call, even on a
     * frame that then returns early.
     */
    public static long prevTime;
    public static long time;
    public static long elapsed;
    /**
     * timeAccumulator before this frame's addition; the two together give this frame's delta.
     */
    public static int prevSlot;
    /**
     * Accumulates half of each smoothedDelta; 20 units make 4096 of delta.
     */
    public static int timeAccumulator;

    /**
     * Per-frame time step in fixed point, where 4096 is 20 accumulator units, and prevDelta is the
     * step before it, which applyShot divides by. Once halfDelta is at least 1, delta is at least
     * 204, since one unit adds about 4096/20.
     */
    public static int prevDelta;
    public static int delta;
    /**
     * Comma-separated level description read by startLevel; parseLevel describes the field order.
     */
    private String levelData;

    public int level;
    /**
     * Three built-in level strings chosen by setLevel.
     */
    private String[] levelDataTable;
    private Object bonusSound;
    private Object gameOverSound;
    public int shimmer;

    /**
     * Sets the default level, builds the shared sine table and schedules state 1, so the first
     * step call with a positive delta loads all assets.
     */
    public PoolGame(final int seed) {

        this.score = 0;
        this.levelIndex = 0;
        // Used until setLevelData or setLevel replaces it, and parsed by resetGame in state 1.
        this.levelData = "3,2,50,80,0,50,30,1,0,1,20,50";
        this.levelDataTable = new String[]{
            "8,4,70,70,0,30,30,1,30,70,3,70,30,4,4,25,50,75,50,50,25,50,75,0",
            "8,4,50,50,0,30,50,1,50,30,2,70,50,3,0,1,50,70",
            "5,2,40,20,0,40,80,3,6,40,40,40,50,40,60,60,40,60,50,60,60,0"
        };
        this.quitRequested = false;
        this.won = false;

        // The sine table is static but is rebuilt here, and it must exist before any sin call.
        buildSinTable();
        rng = new Random(System.currentTimeMillis());

        this.setNextState(1, 0);
    }

    /**
     * Schedules a state change that applyTransition performs at the start of the next step call; a
     * second call before then overwrites the first.
     */
    private void setNextState(final int next, final int delay) {
        this.pendingTransition = 1 + delay;
        this.nextState = next;
    }

    /**
     * Enters nextState when a change is pending. It stamps stateStart and flags stateJustChanged,
     * then runs the entry actions (state 1 loads the two sounds, state 8 plays the game-over
     * sound) unless bit 4 of pendingTransition is set. It always clears pendingTransition.
     */
    private void applyTransition() {
        if (this.pendingTransition == 0) {
        } else {
            if ((this.pendingTransition & 2) != 0) {
            } else {
                switch (this.state) {
                    case 1:
                    case 2:
                    case 3:
                    case 8:
                    case 9:
                    case 10:
                    default:
                        break;
                }
            }
            this.state = this.nextState;
            this.nextState = 0;
            this.stateStart = elapsed;
            this.stateJustChanged = true;
            if ((this.pendingTransition & 4) != 0) {
            } else {
                this.pendingTransition = 0;
                switch (this.state) {
                    case 1:
                        // Loaded only here, on entering state 1; scoreBall and the state 8 entry
                        // play these handles.
                        this.bonusSound = AudioManager.getInstance().load("/bonus");
                        this.gameOverSound = AudioManager.getInstance().load("/gameover");
                        break;
                    case 8:
                        AudioManager.getInstance().play(this.gameOverSound, 1);
                        break;
                    default:
                        break;
                }
            }
            this.pendingTransition = 0;
        }
    }

    /**
     * Runs one frame and returns -1 after a quit request, 1 once the round is won, else 0. Clock
     * bookkeeping comes first, then any pending transition, then the current state's loading,
     * physics or drawing.
     */
    public final int step(final Graphics graphics, int smoothedDelta, final int frameMs) {
        // A smoothedDelta of 0 or 1 halves to 0, and the frame ends below without drawing or
        // changing state.
        final int halfDelta = smoothedDelta / 2;
        PoolGame.prevTime = PoolGame.time;
        PoolGame.time += frameMs;
        PoolGame.elapsed += frameMs;
        PoolGame.prevSlot = PoolGame.timeAccumulator;
        PoolGame.timeAccumulator += halfDelta;
        // Converts accumulator units to fixed point at 20 units per 4096. Taking the difference of
        // two rounded totals keeps rounding from building up: going from 7 to 27 units gives 5529
        // - 1433 = 4096.
        final int total = (PoolGame.timeAccumulator << 12) / 20;
        final int prevTotal = (PoolGame.prevSlot << 12) / 20;
        PoolGame.prevDelta = PoolGame.delta;
        PoolGame.delta = total - prevTotal;

        // time and elapsed have already advanced when a frame returns here. delta keeps the last
        // step, because the next frame divides by it as prevDelta.
        if (halfDelta == 0) {
            PoolGame.delta = PoolGame.prevDelta;
            return 0;
        }

        // On the first frame after a transition, stateStart is stamped again, so the on-screen
        // timers count from the frame after the state was entered.
        if (this.stateJustChanged) {
            this.stateStart = PoolGame.elapsed;
        }

        this.stateJustChanged = false;

        // The transition is applied before the switch, so the new state's code runs in the same
        // frame it is entered.
        this.applyTransition();
        switch (this.state) {
            // Fills the screen red, loads sprites, fonts and cloth, derives the collision sizes,
            // resets the game and moves to state 2, all in one frame.
            case 1: {
                graphics.setColor(255, 0, 0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                this.ballSprites = new FontLoader.Font2[8];
                for (int variant = 0; variant < 7; ++variant) {
                    // Builds /balla.bin to /ballg.bin by replacing # with the letters 'a' (97) to
                    // 'g'.
                    final String name = "/ball#.bin".replace('#', (char) (97 + variant));
                    this.ballSprites[variant] = FontLoader.Font2.load(name, 0, null, null);
                }
                this.ballSprites[7] = FontLoader.Font2.load("/fakeball.bin", 0, null, null);

                this.shadowSprite = FontLoader.Font2.load("/shadow.bin", 0, null, null);
                this.nailSprite = FontLoader.Font2.load("/nail.bin", 0, null, null);
                this.bumperSprite = FontLoader.Font2.load("/bumper.bin", 0, null, null);
                this.ballWidth = this.ballSprites[0].width;
                this.ballHeight = this.ballSprites[0].height;
                // Geometry in 12-bit fixed-point pixels from the ball sprite's half-width.
                // Example: a 24 px sprite gives 49152, then 53620 after 12/11 and cushionZone
                // 61812. ballRadius becomes 46917, about 11.5 px, after the 7/8 below.
                PoolGame.ballRadius = this.ballWidth / 2 << 12;
                PoolGame.ballRadius *= 12;
                PoolGame.ballRadius /= 11;
                // cushionZone is taken before the 7/8 shrink, so it lies 2 px (8192) plus that
                // margin beyond ballRadius.
                PoolGame.cushionZone = PoolGame.ballRadius + 8192;
                // Nail and bumper radii are half their sprite widths in fixed point, shrunk by the
                // same 7/8 as the ball.
                PoolGame.nailRadius = this.nailSprite.width / 2 << 12;
                PoolGame.bumperRadius = this.bumperSprite.width / 2 << 12;
                PoolGame.ballRadius = PoolGame.ballRadius * 7 / 8;
                PoolGame.nailRadius = PoolGame.nailRadius * 7 / 8;
                PoolGame.bumperRadius = PoolGame.bumperRadius * 7 / 8;
                this.letterFont = new BitmapFont("/letter.bin", 32);
                this.bigFont = new BitmapFont2("/arialblack.bin", 128);
                this.numberFont = new BitmapFont2("/arialnumbers.bin", 128);
                // 48 is the character code of '0'.
                this.numberFont.firstChar = 48;
                this.clothSprites = new Media.Animation[4];
                this.clothSprites[0] = Media.AnimationLoader.load("/cloth-0", true);
                this.clothSprites[1] = Media.AnimationLoader.load("/cloth-1", true);
                this.clothSprites[2] = Media.AnimationLoader.load("/cloth-2", true);
                this.clothSprites[3] = Media.AnimationLoader.load("/cloth-3", true);
                // resetGame sets the table bounds and parses the level, so the collision and
                // pocket tests are ready before state 2 runs.
                this.resetGame();

                // Palette
                this.palette = new int[256];
                // The file must hold at least 1024 bytes: four little-endian bytes per colour.
                byte[] bytes = GameCanvas.readResource("/copperbar.bin");

                for (int i = 0; i < this.palette.length; i++) {
                    this.palette[i] = this.readIntLE(bytes, i * 4);
                }

                // Polygon drawing picks up this palette from here on, until drawRoundIntro sets it
                // to null.
                PolygonRenderer.palette = this.palette;
                PolygonRenderer.paletteOffset = 0;

                this.setNextState(2, 0);
                // Clears any held-key repeat left over from before loading.
                this.aimDirection = 0;

                break;

            }

            case 2: {

                // Each layer draws over the one before: cloth, then physics, then shadows, balls,
                // nails, bumpers, aim line, HUD, pop-ups, message and round intro.
                drawCloth(graphics);

                // A single substep: with a count of 1 the slice bounds are 0 and the whole of
                // delta and prevDelta.
                for (int i = 0; i < 1; ++i) {
                    final int stepStart = delta * i / 1;
                    final int stepEnd = delta * (i + 1) / 1;
                    final int prevStart = prevDelta * i / 1;
                    final int prevEnd = prevDelta * (i + 1) / 1;

                    applyShot(stepEnd - stepStart, prevEnd - prevStart);
                }
                drawShadows(graphics);
                drawBalls(graphics);
                drawNails(graphics);
                drawBumpers(graphics);
                stepTimers();

                // Held-key repeat runs before drawAimLine, so the line shows this frame's angle
                // and pull.
                repeatKeyMove();
                drawAimLine(graphics);
                // checkShotEnd may schedule game over and checkRoundEnd the well-done state;
                // either takes effect at the next step.
                checkShotEnd();
                checkRoundEnd();
                drawHud(graphics);
                drawEffects(graphics);
                drawMessage(graphics);
                drawRoundIntro(graphics);
                break;
            }
            // Round won: the table is drawn frozen, without physics, until drawWellDone calls
            // setWon after 3.2 s.
            case 3: {
                this.aimDirection = 0;
                drawCloth(graphics);
                drawShadows(graphics);
                drawBalls(graphics);
                drawNails(graphics);
                drawBumpers(graphics);
                drawHud(graphics);
                drawEffects(graphics);
                drawWellDone(graphics);
                break;
            }

            // Game over: the frozen table lies behind the growing GAME OVER text, and a tap or the
            // fire key sets quitRequested.
            case 8: {
                this.aimDirection = 0;
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawCloth(graphics);
                drawShadows(graphics);
                drawBalls(graphics);
                drawNails(graphics);
                drawBumpers(graphics);
                drawGameOver(graphics);
                break;
            }

            // Ready-go screens; drawReadyGo switches to state 2 when the GO text ends.
            case 9:
            case 10: {
                this.aimDirection = 0;
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawReadyGo(graphics);
                break;
            }
            default: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                break;
            }
        }
        // A quit request takes precedence over a won round.
        if (this.quitRequested) {
            return -1;
        }
        return this.won ? 1 : 0;
    }

    /**
     * Reads four bytes starting at i as a little-endian int, shifting in the top byte at i + 3
     * first: bytes 11 22 33 44 (hex) give 0x44332211.
     */
    private int readIntLE(byte[] array, int i) {
        int value = 0;
        for (int k = 0; k < 4; ++k) {
            value = (value << 8) + (array[i + (3 - k)] & 0xFF);
        }
        return value;
    }

    /**
     * Stores a level string and index without parsing them; startLevel reads the string the next
     * time it runs from resetGame.
     */
    public final void setLevelData(final int _levelIndex, final String _levelData) {
        this.levelIndex = _levelIndex;
        this.levelData = _levelData;
    }

    /**
     * Clamps the number to the three built-in levels, 0 to 2, and selects that string for the next
     * startLevel.
     */
    public final void setLevel(int levelNum) {
        if (levelNum < 0) {
            levelNum = 0;
        }
        if (levelNum > 2) {
            levelNum = 2;
        }
        this.level = levelNum;
        this.levelData = this.levelDataTable[levelNum];
    }

    /**
     * steps counts 32 ms steps. The effect spans half a sine turn (128 steps, about 4.1 s), and
     * size grows to 60 px (15360 in 8.8 fixed point) then shrinks.
     */
    public final void drawRoundIntro(Graphics graphics) {
        int maxSize = 15360;
        // Counts 32 ms steps since startTime; at step 128 the sine is back to 0, so the size test
        // below also ends the effect there.
        int steps = (int) (PoolGame.elapsed - this.startTime >> 5);
        if (steps > 128) {
            return;
        }
        int sin = sin(steps);
        int size = maxSize * sin >> 12;
        // Also skips step 0, where the sine is 0.
        if (size <= 0) {
            return;
        }
        // Points 0 to 15 form a rotating star and points 16 to 31 an inner circle; each ring links
        // only within itself, giving the renderer two separate closed loops.
        int[] pointX = new int[32];
        int[] pointY = new int[32];
        int pointCount = 32;
        int[] prevLink = new int[pointCount];
        int[] nextLink = new int[pointCount];
        PolygonRenderer poly = new PolygonRenderer(pointCount);
        // 16 points of 16 steps each make one 256-step turn.
        int angleStep = 16;
        this.shimmer = sin((int) (PoolGame.elapsed >> 3)) >> 4;
        // spin advances one sine step every 16 ms, a full turn in about 4.1 s.
        int spin = (int) (PoolGame.elapsed >> 4);

        int radius;
        int k;
        for (k = 0; k < 16; ++k) {
            // sin(k * 128 + 32) alternates between the values at 32 and 160, so outer radii
            // alternate about 45 px either side of a third of the screen height, giving eight
            // points. sin >> 4 spans ±256, so coordinates come out in 8.8 fixed point.
            int dirX = sin(k * angleStep + spin) >> 4;
            // Adding 64, a quarter turn, gives the cosine.
            int dirY = sin(k * angleStep + spin + 64) >> 4;
            radius = (GameCanvas.screenHeight / 3 + (sin(k * angleStep * 8 + 32) >> 2 >> 4)) * sin >> 12;
            pointX[k] = dirX * radius;
            pointY[k] = dirY * radius;
            pointX[k] += (GameCanvas.screenWidth / 2 << 8);
            pointY[k] += (GameCanvas.screenHeight / 2 << 8);
            // Wraps so that point 0 links back to 15 and point 15 on to 0.
            prevLink[k] = (k - 1 + 16) % 16;
            nextLink[k] = (k + 1) % 16;
        }

        for (k = 0; k < 16; ++k) {
            int dirX = sin(k * angleStep + spin) >> 4;
            int dirY = sin(k * angleStep + spin + 64) >> 4;
            // The inner circle's radius is an eighth of the screen height, scaled by the same sine
            // as the whole effect.
            radius = GameCanvas.screenHeight / 8 * sin >> 12;
            pointX[k + 16] = dirX * radius;
            pointY[k + 16] = dirY * radius;
            pointX[k + 16] += GameCanvas.screenWidth / 2 << 8;
            pointY[k + 16] += GameCanvas.screenHeight / 2 << 8;
            // Offset by 16 so the inner loop links only among points 16 to 31.
            prevLink[k + 16] = 16 + (k - 1 + 16) % 16;
            nextLink[k + 16] = 16 + (k + 1) % 16;
        }

        PolygonRenderer.palette = this.palette;
        PolygonRenderer.paletteOffset = 64 - GameCanvas.screenHeight / 2;
        poly.drawPolygon(graphics, pointX.length, pointX, pointY, prevLink, nextLink, 0, 0, GameCanvas.screenWidth << 8, GameCanvas.screenHeight << 8, 16777215, 806924, 0);
        // Cleared so that later drawing does not pick up this palette or offset.
        PolygonRenderer.palette = null;
        PolygonRenderer.paletteOffset = 0;

        String round = "" + (levelIndex + 1);
        // The call with null graphics is used only for its return value, which, multiplied by the
        // pixel size, centres the digits horizontally on the second call.
        int w = this.numberFont.drawString(null, round, (size >> 8), ((GameCanvas.screenWidth << 8) - size) / 2, ((GameCanvas.screenHeight << 8) - size) / 2, 16777215, 0);
        this.numberFont.drawString(graphics, round, (size >> 8), ((GameCanvas.screenWidth << 8) - w * (size >> 8)) / 2, ((GameCanvas.screenHeight << 8) - size) / 2, 16777215, 0);
        
        int labelY = GameCanvas.screenHeight / 3;

        // labelY slides down from above the top with the effect's sine and is capped at a third of
        // the screen height. On a 320 px screen (third 106) with sine 1024, it is 53 minus the
        // line height.
        labelY = (labelY * sin * 2 >> 12) - this.letterFont.lineHeight;

        if (labelY > GameCanvas.screenHeight / 3) {
            labelY = GameCanvas.screenHeight / 3;
        }
        this.letterFont.drawString(graphics, "ROUND", GameCanvas.screenWidth / 2, labelY, 2);
    }

    public final void stepTimers() {

    }

    /**
     * Draws the four cloth tiles in a 2 by 2 grid, so tiles 1 to 3 sit against tile 0's right and
     * bottom edges.
     */
    public final void drawCloth(Graphics graphics) {
        this.clothSprites[0].draw(graphics, 0, 0);
        this.clothSprites[1].draw(graphics, clothSprites[0].getWidth(), 0);
        this.clothSprites[2].draw(graphics, 0, clothSprites[0].getHeight());
        this.clothSprites[3].draw(graphics, clothSprites[0].getWidth(), clothSprites[0].getHeight());
    }

    /**
     * Keeps the touch cue point between minPull and maxPull pixels from the selected ball without
     * changing its direction. Example: ball at 100,100, cue at 300,100 and maxPull 160 px gives a
     * distance of 200, which becomes an offset of 200 * 160 / 200 = 160, so the cue moves to
     * 260,100.
     */
    public final void clampCue() {
        if (selectedBall == -1) {
            return;
        }

        int ballX = balls[selectedBall].slots[0].position.coords[0] >> 12;
        int ballY = balls[selectedBall].slots[0].position.coords[1] >> 12;
        // The squared pixel distance is shifted into fixed point before sqrt, and the result is
        // shifted back to whole pixels.
        int distance = sqrt((cueX - ballX) * (cueX - ballX) + (cueY - ballY) * (cueY - ballY) << 12) >> 12;

        // A cue exactly on the ball has no direction and would divide by zero below.
        if (distance == 0) {
            return;
        }

        if (distance > PoolGame.maxPull >> 12) {
            int dx = cueX - ballX;
            int dy = cueY - ballY;
            int scaledX = dx * (PoolGame.maxPull >> 12);
            int scaledY = dy * (PoolGame.maxPull >> 12);
            int offsetX = scaledX / distance;
            int offsetY = scaledY / distance;

            cueX = ballX + offsetX;
            cueY = ballY + offsetY;

        } else if (distance < PoolGame.minPull >> 12) {
            int dx = cueX - ballX;
            int dy = cueY - ballY;
            int scaledX = dx * (PoolGame.minPull >> 12);
            int scaledY = dy * (PoolGame.minPull >> 12);
            int offsetX = scaledX / distance;
            int offsetY = scaledY / distance;

            cueX = ballX + offsetX;
            cueY = ballY + offsetY;
        }
    }

    /**
     * Draws the aim only while waiting for a shot. It shows a dark red line from the ball to the
     * cue end, a darker stub a quarter as long on the shot side, a ring whose diameter is half the
     * cue length, and a bright ring pulsing inside it.
     */
    public final void drawAimLine(Graphics graphics) {

        int show = 0;
        int ballX = 0;
        int ballY = 0;
        int endX = 0;
        int endY = 0;

        if (this.moving != 0) {
            // Key aiming: the end point is the ball plus (sin, cos) of the angle times the pull in
            // pixels, and since sin is 1.0 at 4096 the product is already fixed point. This branch
            // also writes cueX and cueY, which releaseShot reads. Angle 0 puts the cue straight
            // below the ball.
            if (this.aimMode == 1) {
                int fixedX = balls[this.selectedBall].slots[0].position.coords[0];
                int fixedY = 0 + balls[this.selectedBall].slots[0].position.coords[1];
                int fixedEndX = fixedX + sin(this.aimX >> 12) * (this.aimY >> 12);
                int fixedEndY = fixedY + sin(((this.aimX >> 12) + 64)) * (this.aimY >> 12);
                ballX = fixedX >> 12;
                ballY = fixedY >> 12;
                endX = fixedEndX >> 12;
                endY = fixedEndY >> 12;
                cueX = endX;
                cueY = endY;
                show = 1;
            } else if (this.selectedBall != -1 && this.aiming) {
                ballX = balls[this.selectedBall].slots[0].position.coords[0] >> 12;
                ballY = balls[this.selectedBall].slots[0].position.coords[1] >> 12;
                endX = this.cueX;
                endY = this.cueY;
                show = 1;
            }
            if (show != 0) {
                // halfLength is half the cue distance, so the ring's diameter is half the cue
                // length.
                int halfLength = (sqrt((endX - ballX) * (endX - ballX) + (endY - ballY) * (endY - ballY) << 12) >> 1);

                // The pulse phase advances one sine step every 4 ms, one cycle in 1024 ms.
                int phase = (int) (PoolGame.elapsed >> 2);

                int ring = halfLength >> 12;
                if (ring < 0) {
                    ring = -ring;
                }
                graphics.setColor(128, 0, 0);
                graphics.drawLine(ballX, ballY, endX, endY);
                // The shot goes opposite the cue, so this stub points where the ball will head.
                int stubX = ballX - (endX - ballX) / 4;
                int stubY = ballY - (endY - ballY) / 4;
                graphics.setColor(48, 0, 0);
                graphics.drawLine(ballX, ballY, stubX, stubY);

                graphics.setColor(128, 0, 0);
                graphics.drawArc(ballX - (ring >> 1), ballY - (ring >> 1), ring, ring, 0, 360);
                // The inner ring scales the outer one by (sin + 1) / 2, from nothing to full size;
                // rings of 8 px or less skip it.
                if (ring > 8) {
                    ring = mul(ring << 12, sin(phase) + 4096 >> 1) >> 12;
                    graphics.setColor(255, 0, 0);
                    graphics.drawArc(ballX - (ring >> 1), ballY - (ring >> 1), ring, ring, 0, 360);
                }
            }
        }
    }

    /**
     * Treats the balls as settled when no enabled ball moved more than 1024 (a quarter pixel,
     * summing x and y) since the last frame. While that holds, it zeroes every ball's carried
     * motion each frame. At the end of a fired shot it also settles the score, bonus, lives and
     * message, then sets moving to 1.
     */
    public final void checkShotEnd() {
        int maxMove = 0;

        for (int i = 0; i < this.ballCount; ++i) {
            if (balls[i].enabled) {
                int dx = balls[i].slots[0].position.coords[0] - balls[i].slots[0].lastPosition.coords[0];
                int dy = balls[i].slots[0].position.coords[1] - balls[i].slots[0].lastPosition.coords[1];
                if (dx < 0) {
                    dx = -dx;
                }
                if (dy < 0) {
                    dy = -dy;
                }
                final int move = dx + dy;
                if (move > maxMove) {
                    maxMove = move;
                }
            }
        }

        if (maxMove < 1024) {
            // Setting lastPosition to position leaves applyShot no motion to carry, so settled
            // balls stop dead.
            this.savePrevPositions();
            if (this.moving == 0) {
                // One bonus unit per completed shot, never below zero.
                if (this.bonus > 0) {
                    --this.bonus;
                }
                for (int j = 0; j < this.ballCount; ++j) {
                    if (balls[j].enabled) {
                        // bumped marks a bumper hit during this shot; clearing it limits the
                        // extra point to one shot.
                        balls[j].bumped = false;
                    }
                }
                // foul false means the cue ball touched no other ball and was not pocketed, so the
                // shot costs 5 points and a life. Since scores change in steps of 5 and 10, a
                // positive score is at least 5 and never drops below 0.
                if (!this.foul) {
                    if (this.score > 0) {
                        this.score -= 5;
                    }
                    // Lives are checked before the decrement, so starting from 3 lives the fourth
                    // penalty ends the game.
                    if (this.lives <= 0) {
                        this.setNextState(8, 0);
                        return;
                    }
                    --this.lives;
                    this.messageTime = PoolGame.elapsed;
                    this.message = "FOUL";
                } else if (this.ballPocketed) {
                    this.messageTime = PoolGame.elapsed;
                    this.message = "NICE SHOT";
                }
                this.moving = 1;
            }
        }
    }

    /**
     * Sets each enabled ball's lastPosition to its current position, which checkShotEnd relies on
     * to stop the balls.
     */
    public final void savePrevPositions() {
        for (int i = 0; i < this.ballCount; ++i) {
            if (balls[i].enabled) {
                balls[i].slots[0].lastPosition = balls[i].slots[0].position.copy();
            }
        }
    }

    /**
     * The cue ball is respawned only after the shot has settled (moving == 1). remaining starts at
     * 1, so the round ends when no other enabled ball of a variant other than 7 remains, and each
     * leftover bonus unit pays 10.
     */
    public final void checkRoundEnd() {
        // Ball 0 comes back only once the shot has settled, at its level start point.
        if (!balls[0].enabled && this.moving == 1) {
            balls[0].spawnAt(this.startX, this.startY);
            balls[0].enabled = true;
        }
        int remaining = 1;
        for (int i = 1; i < this.ballCount; ++i) {
            if (balls[i].enabled && balls[i].variant != 7) {
                remaining += 1;
            }
        }
        if (remaining <= 1) {
            // The bonus is paid once: the state change takes effect at the next step, and state 3
            // does not run this check.
            this.score += this.bonus * 10;
            this.setNextState(3, 0);
        }
    }

    /**
     * Shows WELL DONE! for 100 steps of 32 ms (3.2 s) from stateStart, then sets won on every
     * later frame, which makes step return 1.
     */
    public final void drawWellDone(final Graphics g) {
        final int steps = (int) (PoolGame.elapsed - this.stateStart >> 5);
        if (steps < 100) {
            final int y = GameCanvas.screenHeight / 2;
            this.letterFont.drawString(g, "WELL DONE!", GameCanvas.screenWidth / 2, y, 2);
        } else {
            this.setWon();
        }
    }

    public final void setWon() {
        this.won = true;
    }

    /**
     * Advances every enabled ball one frame by position-based integration, then runs relaxation
     * passes for walls, nails, bumpers and ball pairs. Speed is the implied difference position -
     * lastPosition. step is this frame's time step and prevStep the previous one; 4096 means 20
     * accumulator units.
     */
    public final void applyShot(final int step, final int prevStep) {
        // 4014/4096 is about 0.98, the share of motion kept each frame.
        final int damping = 4014;
        for (int i = 0; i < this.ballCount; ++i) {
            for (int j = 0; j < 1; ++j) {
                balls[i].slots[j].velocity.add(new Vec2(0, 0));
            }
        }
        // Time-corrected carry-over of (step / prevStep) * damping, where damping is 4014/4096.
        // With equal steps this is 4014, so about 98% of last frame's displacement survives. A
        // step twice the previous one gives 8028. prevStep is the divisor and must not be zero.
        final int carry = mul(div(step, prevStep), damping);
        // Position-based step: new position = position + (position - lastPosition) * carry +
        // velocity * step squared. lastPosition then takes the old position and velocity is reset
        // to 0. With equal steps and no velocity, a ball that moved 8192 (2 px) last frame moves
        // 8028 this frame.
        for (int k = 0; k < this.ballCount; ++k) {
            if (balls[k].enabled) {
                for (int l = 0; l < 1; ++l) {
                    final Vec2 pos = balls[k].slots[l].position.copy();
                    final Vec2 vel = balls[k].slots[l].velocity.copy();
                    vel.scale(mul(step, step));
                    final Vec2 position = balls[k].slots[l].position;
                    final Vec2 lastPosition = balls[k].slots[l].lastPosition;
                    final Vec2 move = position.copy();
                    move.subtract(lastPosition);
                    move.scale(carry);
                    move.add(vel);
                    balls[k].slots[l].position.add(move);
                    balls[k].slots[l].lastPosition = pos.copy();
                    balls[k].slots[l].velocity.coords[1] = 0;
                    balls[k].slots[l].velocity.coords[0] = 0;
                }
            }
        }
        // Four relaxation passes: fixing one contact can open another, so repeating lets walls,
        // nails, bumpers and balls settle together.
        for (int n7 = 0; n7 < 4; ++n7) {
            for (int n8 = 0; n8 < this.ballCount; ++n8) {
                if (balls[n8].enabled) {
                    // The ball's radius keeps its centre that far from the table edges.
                    final int n9 = PoolGame.maxY - PoolGame.ballRadius;
                    // Past the bottom wall, the ball restarts from lastPosition plus 0.4
                    // (1638/4096) of its motion, with y reversed and x kept, because (last -
                    // position) is negated only in x. A frame motion of (8192, 4096) becomes
                    // (3276, -1638).
                    if (balls[n8].slots[0].position.coords[1] > n9) {
                        final Vec2 lastPosition2 = balls[n8].slots[0].lastPosition;
                        final Vec2 position2 = balls[n8].slots[0].position;
                        final Vec2 other2 = lastPosition2.copy();
                        other2.subtract(position2);
                        balls[n8].slots[0].position = balls[n8].slots[0].lastPosition.copy();
                        other2.scale(1638);
                        other2.coords[0] = -other2.coords[0];
                        balls[n8].slots[0].position.add(other2);
                        // Hitting the bottom wall within 8% of either end counts as a pocket:
                        // nearCushionX returns 1 there, and scoreBall takes the ball off the
                        // table.
                        final int nearCushionX = this.nearCushionX(balls[n8].slots[0].position.coords[0]);
                        if (nearCushionX > 0) {
                            this.scoreBall(n8, nearCushionX);
                        }
                        // Clamped in case the bounce still leaves the ball past the wall.
                        if (balls[n8].slots[0].position.coords[1] > n9) {
                            balls[n8].slots[0].position.coords[1] = n9;
                        }
                    }
                    final int n11 = PoolGame.maxY - PoolGame.cushionZone;
                    // Inside the cushion band and away from a pocket, a ball drifting upward by
                    // less than one pixel per frame is nudged up by ballUnit; both positions move,
                    // so its speed is unchanged.
                    if (balls[n8].slots[0].position.coords[1] > n11 && this.nearCushionX(balls[n8].slots[0].position.coords[0]) == 0) {
                        final int n12 = balls[n8].slots[0].lastPosition.coords[1] - balls[n8].slots[0].position.coords[1];
                        if (n12 < 4096 && n12 > 0) {
                            final Vec2 other3 = new Vec2(0, -PoolGame.ballUnit);
                            balls[n8].slots[0].position.add(other3);
                            balls[n8].slots[0].lastPosition.add(other3);
                        }
                    }
                    // The top wall mirrors the bottom one with the signs reversed.
                    final int n13 = PoolGame.minY + PoolGame.ballRadius;
                    if (balls[n8].slots[0].position.coords[1] < n13) {
                        final Vec2 lastPosition3 = balls[n8].slots[0].lastPosition;
                        final Vec2 position3 = balls[n8].slots[0].position;
                        final Vec2 other4 = lastPosition3.copy();
                        other4.subtract(position3);
                        balls[n8].slots[0].position = balls[n8].slots[0].lastPosition.copy();
                        other4.scale(1638);
                        other4.coords[0] = -other4.coords[0];
                        balls[n8].slots[0].position.add(other4);
                        final int nearCushionX2 = this.nearCushionX(balls[n8].slots[0].position.coords[0]);
                        if (nearCushionX2 > 0) {
                            this.scoreBall(n8, nearCushionX2);
                        }
                        if (balls[n8].slots[0].position.coords[1] < n13) {
                            balls[n8].slots[0].position.coords[1] = n13;
                        }
                    }
                    final int n15 = PoolGame.minY + PoolGame.cushionZone;
                    if (balls[n8].slots[0].position.coords[1] < n15 && this.nearCushionX(balls[n8].slots[0].position.coords[0]) == 0) {
                        final int n16 = balls[n8].slots[0].lastPosition.coords[1] - balls[n8].slots[0].position.coords[1];
                        if (n16 > -4096 && n16 < 0) {
                            final Vec2 other5 = new Vec2(0, PoolGame.ballUnit);
                            balls[n8].slots[0].position.add(other5);
                            balls[n8].slots[0].lastPosition.add(other5);
                        }
                    }
                    // The side walls reverse x and keep y instead, and test for pockets with
                    // nearCushionY, which also finds the middle pocket (value 2).
                    final int n17 = PoolGame.maxX - PoolGame.ballRadius;
                    if (balls[n8].slots[0].position.coords[0] > n17) {
                        final Vec2 lastPosition4 = balls[n8].slots[0].lastPosition;
                        final Vec2 position4 = balls[n8].slots[0].position;
                        final Vec2 other6 = lastPosition4.copy();
                        other6.subtract(position4);
                        balls[n8].slots[0].position = balls[n8].slots[0].lastPosition.copy();
                        other6.scale(1638);
                        other6.coords[1] = -other6.coords[1];
                        balls[n8].slots[0].position.add(other6);
                        final int nearCushionY = this.nearCushionY(balls[n8].slots[0].position.coords[1]);
                        if (nearCushionY > 0) {
                            this.scoreBall(n8, nearCushionY);
                        }
                        if (balls[n8].slots[0].position.coords[0] > n17) {
                            balls[n8].slots[0].position.coords[0] = n17;
                        }
                    }
                    final int n19 = PoolGame.maxX - PoolGame.cushionZone;
                    if (balls[n8].slots[0].position.coords[0] > n19 && this.nearCushionY(balls[n8].slots[0].position.coords[1]) == 0) {
                        final int n20 = balls[n8].slots[0].lastPosition.coords[0] - balls[n8].slots[0].position.coords[0];
                        if (n20 < 4096 && n20 > 0) {
                            final Vec2 other7 = new Vec2(-PoolGame.ballUnit, 0);
                            balls[n8].slots[0].position.add(other7);
                            balls[n8].slots[0].lastPosition.add(other7);
                        }
                    }
                    final int n21 = PoolGame.minX + PoolGame.ballRadius;
                    if (balls[n8].slots[0].position.coords[0] < n21) {
                        final Vec2 lastPosition5 = balls[n8].slots[0].lastPosition;
                        final Vec2 position5 = balls[n8].slots[0].position;
                        final Vec2 other8 = lastPosition5.copy();
                        other8.subtract(position5);
                        balls[n8].slots[0].position = balls[n8].slots[0].lastPosition.copy();
                        other8.scale(1638);
                        other8.coords[1] = -other8.coords[1];
                        balls[n8].slots[0].position.add(other8);
                        final int nearCushionY2 = this.nearCushionY(balls[n8].slots[0].position.coords[1]);
                        if (nearCushionY2 > 0) {
                            this.scoreBall(n8, nearCushionY2);
                        }
                        if (balls[n8].slots[0].position.coords[0] < n21) {
                            balls[n8].slots[0].position.coords[0] = n21;
                        }
                    }
                    final int n23 = PoolGame.minX + PoolGame.cushionZone;
                    if (balls[n8].slots[0].position.coords[0] < n23 && this.nearCushionY(balls[n8].slots[0].position.coords[1]) == 0) {
                        final int n24 = balls[n8].slots[0].lastPosition.coords[0] - balls[n8].slots[0].position.coords[0];
                        if (n24 > -4096 && n24 < 0) {
                            final Vec2 other9 = new Vec2(PoolGame.ballUnit, 0);
                            balls[n8].slots[0].position.add(other9);
                            balls[n8].slots[0].lastPosition.add(other9);
                        }
                    }
                }
            }
            for (int n27 = 0; n27 < this.ballCount; ++n27) {
                if (balls[n27].enabled) {
                    // Contact distance squared in fixed point; mul keeps the 12-bit scale.
                    final int n28 = mul(PoolGame.ballRadius + PoolGame.nailRadius, PoolGame.ballRadius + PoolGame.nailRadius);
                    for (int n29 = 0; n29 < this.nailCount; ++n29) {
                        final Vec2 position6 = balls[n27].slots[0].position;
                        final Vec2 position7 = nails[n29].position;
                        final Vec2 other10 = position6.copy();
                        other10.subtract(position7);
                        final int n30 = mul(other10.coords[0], other10.coords[0]) + mul(other10.coords[1], other10.coords[1]);
                        // On overlap the ball is placed exactly at contact distance along the line
                        // from the nail, and lastPosition is set there to drop its old motion. The
                        // incoming motion is then reflected about the normal and scaled by 1 -
                        // 0.6|cos| (2458/4096), cos being taken between the motion and the normal.
                        // A head-on hit keeps 1638/4096, about 40%, and a grazing one keeps all of
                        // it.
                        if (n30 < n28) {
                            final Vec2 position8 = balls[n27].slots[0].position;
                            final Vec2 lastPosition6 = balls[n27].slots[0].lastPosition;
                            final Vec2 direction = lastPosition6.copy();
                            direction.subtract(position8);
                            final int n31 = sqrt(n30);
                            other10.scale(PoolGame.ballRadius + PoolGame.nailRadius);
                            other10.divideBy(n31);
                            balls[n27].slots[0].position = nails[n29].position.copy();
                            balls[n27].slots[0].position.add(other10);
                            balls[n27].slots[0].lastPosition = balls[n27].slots[0].position.copy();
                            other10.normalize();
                            final Vec2 other11 = direction.copy();
                            other11.normalize();
                            int abs2 = other11.dot(other10) < 0 ? (-other11.dot(other10)) : other11.dot(other10);
                            abs2 = mul(abs2, -2458) + 4096;
                            direction.scale(abs2);
                            direction.reflect(other10);
                            balls[n27].slots[0].position.add(direction);
                        }
                    }
                }
            }
            for (int n32 = 0; n32 < this.ballCount; ++n32) {
                final int n33 = mul(PoolGame.ballRadius + PoolGame.bumperRadius, PoolGame.ballRadius + PoolGame.bumperRadius);
                if (balls[n32].enabled) {
                    for (int n34 = 0; n34 < this.bumperCount; ++n34) {
                        final Vec2 position9 = balls[n32].slots[0].position;
                        final Vec2 position10 = bumpers[n34].position;
                        final Vec2 other12 = position9.copy();
                        other12.subtract(position10);
                        final int n35 = mul(other12.coords[0], other12.coords[0]) + mul(other12.coords[1], other12.coords[1]);
                        if (n35 < n33) {
                            final Vec2 position11 = balls[n32].slots[0].position;
                            final Vec2 lastPosition7 = balls[n32].slots[0].lastPosition;
                            final Vec2 direction2 = lastPosition7.copy();
                            direction2.subtract(position11);
                            final int n36 = sqrt(n35);
                            other12.scale(PoolGame.ballRadius + PoolGame.bumperRadius);
                            other12.divideBy(n36);
                            balls[n32].slots[0].position = bumpers[n34].position.copy();
                            balls[n32].slots[0].position.add(other12);
                            balls[n32].slots[0].lastPosition = balls[n32].slots[0].position.copy();
                            other12.normalize();
                            final Vec2 other13 = direction2.copy();
                            other13.normalize();
                            int abs3 = other13.dot(other12) < 0 ? (-other13.dot(other12)) : other13.dot(other12);
                            // Bumpers keep the full reflected motion (the 0 factor leaves 4096)
                            // and also add the incoming direction scaled by 12288 and reflected,
                            // so a hit gives back more speed than a nail does.
                            abs3 = mul(abs3, 0) + 4096;
                            direction2.scale(abs3);
                            other13.scale(12288);
                            other13.reflect(other12);
                            direction2.reflect(other12);
                            balls[n32].slots[0].position.add(direction2);
                            balls[n32].slots[0].position.add(other13);
                            // Records the hit time for the 100 ms flash in drawBumpers and flags
                            // the ball for the bump point in scoreBall.
                            bumpers[n34].lastUpdate = PoolGame.elapsed;
                            balls[n32].bumped = true;
                        }
                    }
                }
            }
            for (int n37 = 0; n37 < this.ballCount; ++n37) {
                if (balls[n37].enabled) {
                    // Two balls overlap when their centres are closer than twice ballRadius.
                    final int n38 = mul(PoolGame.ballRadius + PoolGame.ballRadius, PoolGame.ballRadius + PoolGame.ballRadius);
                    // Each pair is visited twice in every pass, as (i, j) and as (j, i).
                    for (int n39 = 0; n39 < this.ballCount; ++n39) {
                        if (balls[n39].enabled && n37 != n39) {
                            final Vec2 position12 = balls[n37].slots[0].position;
                            final Vec2 position13 = balls[n39].slots[0].position;
                            final Vec2 other14 = position12.copy();
                            other14.subtract(position13);
                            final int n40 = mul(other14.coords[0], other14.coords[0]) + mul(other14.coords[1], other14.coords[1]);
                            if (n40 < n38) {
                                int n41 = sqrt(n40);
                                // Coincident centres would otherwise divide by zero.
                                if (n41 == 0) {
                                    n41 = 1;
                                }
                                // Pushes the two balls apart along the line of centres by equal
                                // and opposite amounts; the correction is the overlap over the
                                // distance, further divided by the diameter and halved.
                                other14.scale(div(div(n41 - (PoolGame.ballRadius + PoolGame.ballRadius), n41), PoolGame.ballRadius + PoolGame.ballRadius));
                                other14.scale(2048);
                                balls[n37].slots[0].position.subtract(other14);
                                balls[n39].slots[0].position.add(other14);
                                // Any contact involving the cue ball marks that it touched a ball,
                                // which spares the shot its penalty in checkShotEnd.
                                if (n37 == 0 || n39 == 0) {
                                    this.foul = true;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns 1 in the first and last 8% of the table width, where the top and bottom walls have
     * pockets, else 0. With the table from 20 to 220 px, x = 30 px gives 5%, so 1.
     */
    public final int nearCushionX(final int x) {
        final int percentX = this.percentX(x);
        if (percentX < 8) {
            return 1;
        }
        if (percentX > 92) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns 1 within 8% of the top or bottom, 2 in the middle band from 47% to 53% (integer
     * percent), where the side pockets are, and 0 elsewhere; scoreBall uses the value as the
     * pocket's points.
     */
    public final int nearCushionY(final int y) {
        final int percentY = this.percentY(y);
        if (percentY < 8) {
            return 1;
        }
        if (percentY > 46 && percentY < 54) {
            return 2;
        }
        if (percentY > 92) {
            return 1;
        }
        return 0;
    }

    /**
     * ball is the ball index and pocket the pocket value: 1 at a wall end, 2 in a side wall's
     * middle. Ball 0 costs the bonus and a life, and variant 7 scores nothing. Others add (pocket
     * value + 1 if bumped) * 10, for example 30 for a bumped ball in a middle pocket.
     */
    public final void scoreBall(final int ball, final int pocket) {

        // From here on the physics, drawing and round-end count skip this ball.
        balls[ball].enabled = false;
        if (ball == 0) {
            this.bonus = 0;
            this.foul = true;
            this.messageTime = PoolGame.elapsed;
            this.message = "FOUL";
            // Lives are tested before the decrement, as in checkShotEnd.
            if (this.lives <= 0) {
                this.setNextState(8, 0);
                return;
            }
            --this.lives;
        } else if (balls[ball].variant != 7) {
            int bumpBonus = 0;
            if (balls[ball].bumped) {
                ++bumpBonus;
                this.ballPocketed = true;
            }
            final int points = bumpBonus + pocket;
            this.score += points * 10;
            // The pop-up position is converted from 12-bit to 8.8 fixed point, dropping the pixel
            // fraction.
            this.addEffect(balls[ball].slots[0].position.coords[0] >> 12 << 8, balls[ball].slots[0].position.coords[1] >> 12 << 8, points);
            AudioManager.getInstance().play(this.bonusSound, 1);
        }
    }

    /**
     * Integer percentage across the table, worked in whole pixels; it needs resetGame's bounds,
     * since equal bounds divide by zero, and points outside the table come out below 0 or above
     * 100.
     */
    public final int percentX(final int x) {
        return (x - PoolGame.minX >> 12) * 100 / ((PoolGame.maxX >> 12) - (PoolGame.minX >> 12));
    }

    public final int percentY(final int y) {
        return (y - PoolGame.minY >> 12) * 100 / ((PoolGame.maxY >> 12) - (PoolGame.minY >> 12));
    }

    /**
     * Switches to key aiming on ball 0 with angle 0 (cue straight below) and a pull of half the
     * span between minPull and maxPull, and does nothing if key aiming is already on. On a 240 px
     * wide screen that pull is (120 - 30) / 2 = 45 px.
     */
    public final void beginAim() {
        if (this.aimMode == 0) {
            this.selectedBall = 0;
            this.aimMode = 1;
            this.aimX = 0;
            this.aimY = (PoolGame.maxPull - PoolGame.minPull) / 2;
        }
    }

    /**
     * Fires the selected ball away from the cue: the fixed-point ball-to-cue difference, shifted
     * right 14 to a quarter of the pixel offset, is passed to place with the current position. A
     * cue 40 px straight below the ball gives about (0, -10). It then clears foul and ballPocketed
     * for the new shot and sets moving to 0; nothing happens while a shot is still rolling.
     */
    public final void releaseShot() {
        if (this.moving == 0) {
            return;
        }
        final int ballX = balls[this.selectedBall].slots[0].position.coords[0];
        final int ballY = balls[this.selectedBall].slots[0].position.coords[1];
        final int cueFixedX = this.cueX << 12;
        final int cueFixedY = this.cueY << 12;

        balls[this.selectedBall].place(ballX, ballY, ballX - cueFixedX >> 14, ballY - cueFixedY >> 14, 0, 0);
        this.foul = false;
        this.moving = 0;
        this.ballPocketed = false;
    }

    /**
     * Returns 0 when the point lies within ballRadius of ball 0's centre, else -1. Only the cue
     * ball can be picked, and only while waiting for a shot.
     */
    public final int touchesCueBall(final int x, final int y) {

        if (this.moving == 0) {
            return -1;
        }
        // Compared squared to avoid a square root; a touch exactly on the rim does not count.
        final int reach = mul(PoolGame.ballRadius, PoolGame.ballRadius);
        if (!balls[0].enabled) {
            return -1;
        }
        // Touch pixels are shifted into 12-bit fixed point to match the ball position.
        final Vec2 offset = new Vec2(x << 12, y << 12);
        offset.subtract(balls[0].slots[0].position);
        final int distanceSquared = mul(offset.coords[0], offset.coords[0]) + mul(offset.coords[1], offset.coords[1]);
        if (distanceSquared < reach) {
            return 0;
        }
        return -1;
    }

    /**
     * Draws each enabled ball's sprite centred on its position, in index order, so higher indices
     * overlap lower ones.
     */
    public final void drawBalls(Graphics graphics) {
        graphics.setColor(16777215);

        for (int i = 0; i < this.ballCount; ++i) {
            if (balls[i].enabled) {

                int w = ballSprites[balls[i].variant].width;
                int h = ballSprites[balls[i].variant].height;
                int x = this.balls[i].slots[0].position.coords[0];
                int y = this.balls[i].slots[0].position.coords[1];
                int z = 0;

                // After a spawn, frames 0 and 1 alternate every 256 ms (bit 8 of the milliseconds
                // since the spawn); a lastSpawn of -1 keeps frame 0.
                if (this.balls[i].lastSpawn != -1L) {
                    z = (int) (PoolGame.elapsed - this.balls[i].lastSpawn);
                    z = z >> 8 & 1;
                }

                ballSprites[this.balls[i].variant].draw(graphics, z, (x >> 12) - (w >> 1), (y >> 12) - (h >> 1));
            }
        }
    }

    /**
     * Draws a shadow under each enabled ball, offset right and down by 1/64 of the shorter screen
     * side and clipped to 285/320 of the width and 450/480 of the height, then restores the
     * full-screen clip.
     */
    public final void drawShadows(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.setClip(0, 0, GameCanvas.screenWidth * 285 / 320, GameCanvas.screenHeight * 450 / 480);
        for (int i = 0; i < this.ballCount; ++i) {
            if (balls[i].enabled) {

                int w = ballSprites[balls[i].variant].width;
                int h = ballSprites[balls[i].variant].height;

                int x = this.balls[i].slots[0].position.coords[0];
                int y = this.balls[i].slots[0].position.coords[1];

                int z = 0;

                if (this.balls[i].lastSpawn != -1L) {
                    z = (int) (PoolGame.elapsed - this.balls[i].lastSpawn);
                    z = z >> 8 & 1;
                }

                int xDiff, yDiff;
                if (GameCanvas.screenWidth < GameCanvas.screenHeight) {
                    xDiff = GameCanvas.screenWidth / 64;
                    yDiff = GameCanvas.screenWidth / 64;
                } else {
                    xDiff = GameCanvas.screenHeight / 64;
                    yDiff = GameCanvas.screenHeight / 64;
                }

                // Placed using the ball sprite's size, so the shadow's corner follows the ball
                // sprite's corner plus the offset.
                this.shadowSprite.draw(graphics, 0, (x >> 12) - (w >> 1) + xDiff, (y >> 12) - (h >> 1) + yDiff);
            }
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    private final void drawNails(Graphics graphics) {
        for (int i = 0; i < this.nailCount; ++i) {
            int x = nails[i].position.coords[0];
            int y = nails[i].position.coords[1];
            int width = this.nailSprite.width;
            int height = this.nailSprite.height;
            this.nailSprite.draw(graphics, 0, (x >> 12) - (width >> 1), (y >> 12) - (height >> 1));
        }
    }

    private final void drawBumpers(Graphics graphics) {
        for (int i = 0; i < this.bumperCount; ++i) {
            int x = this.bumpers[i].position.coords[0];
            int y = this.bumpers[i].position.coords[1];
            int width = this.bumperSprite.width;
            int height = this.bumperSprite.height;

            // Shows frame 1 for 100 ms after the last hit.
            int sinceHit = (int) (PoolGame.elapsed - this.bumpers[i].lastUpdate);

            int frame = 0;
            if (sinceHit < 100) {
                frame = 1;
            }
            this.bumperSprite.draw(graphics, frame, (x >> 12) - (width >> 1), (y >> 12) - (height >> 1));
        }
    }

    /**
     * Starts the first idle pop-up; when all 16 are busy, the effect is dropped.
     */
    private void addEffect(final int x, final int y, final int value) {
        for (int i = 0; i < 16; ++i) {
            if (this.effects[i].active == 0) {
                this.effects[i].start(x, y, value);
                return;
            }
        }
    }

    private void drawEffects(final Graphics graphics) {
        for (int i = 0; i < 16; ++i) {
            if (this.effects[i].active == 1) {
                this.effects[i].draw(graphics);
            }
        }
    }

    /**
     * Puts score and bonus centred near the top and lives at the bottom left, each 1/64 of the
     * screen height from its edge.
     */
    private void drawHud(Graphics g) {
        int y = GameCanvas.screenHeight / 64;
        this.letterFont.drawString(g, new StringBuffer().append("SCORE: ").append(this.score).append("  BONUS: ").append(this.bonus).toString(), GameCanvas.screenWidth / 2, y, 2);
        final int drawY = GameCanvas.screenHeight - GameCanvas.screenHeight / 64 - this.letterFont.lineHeight;
        this.letterFont.drawString(g, new StringBuffer().append("LIVES: ").append(this.lives).toString(), GameCanvas.screenWidth / 64, drawY, 0);
    }

    private void drawMessage(final Graphics g) {
        // Shown for 50 steps of 32 ms; startLevel's start value of -10000 puts the message over
        // 300 steps back, so nothing shows at first.
        if ((int) (PoolGame.elapsed - this.messageTime >> 5) < 50) {
            final int drawY = GameCanvas.screenHeight / 2;
            this.letterFont.drawString(g, this.message, GameCanvas.screenWidth / 2, drawY, 2);
        }
    }

    /**
     * Starts a new game with score 0 and 3 lives, derives the pull limits and table bounds from
     * the screen, makes a fresh pop-up pool and parses the current level string. On a 240 by 320
     * screen, minX is 20 and maxX 220 px, minY 16 and maxY 304 px, before the shift into fixed
     * point.
     */
    private void resetGame() {
        this.score = 0;
        this.scoreAtStart = 0;
        this.selectedBall = -1;
        this.lives = 3;

        this.won = false;
        this.ready = true;
        // Pull limits in fixed point: half and an eighth of the screen width in pixels.
        PoolGame.maxPull = GameCanvas.screenWidth / 2 << 12;
        PoolGame.minPull = GameCanvas.screenWidth / 8 << 12;
        PoolGame.minX = GameCanvas.screenWidth / 12;
        PoolGame.maxX = GameCanvas.screenWidth - PoolGame.minX;
        PoolGame.minY = GameCanvas.screenHeight / 20;
        PoolGame.maxY = GameCanvas.screenHeight - PoolGame.minY;
        PoolGame.minX <<= 12;
        PoolGame.minY <<= 12;
        PoolGame.maxX <<= 12;
        PoolGame.maxY <<= 12;
        // A fresh pool, so pop-ups from an earlier game vanish.
        this.effects = new FloatingText[16];
        for (int i = 0; i < 16; ++i) {
            this.effects[i] = new FloatingText();
            this.effects[i].active = 0;
        }
        this.startLevel();
    }

    /**
     * Starts the next round from the given string. It clears won so step stops returning 1,
     * advances levelIndex (shown as the round number), rebuilds the table and goes straight to
     * play without reloading assets.
     */
    public final void loadLevel(final String levelData) {
        this.won = false;
        this.levelIndex++;
        this.levelData = levelData;
        this.startLevel();
        this.setNextState(2, 0);
    }

    /**
     * Rebuilds the table from levelData and prepares a fresh round: ball 0 becomes variant 0
     * whatever the data says, the game waits for a shot, the message is hidden and the round intro
     * starts timing from now.
     */
    private void startLevel() {
        this.scoreAtStart = this.score;
        this.lastBall = 0;
        this.selectedBall = 0;
        this.parseLevel(this.levelData);
        balls[0].variant = 0;
        this.moving = 1;
        this.ballPocketed = false;
        this.messageTime = -10000L;
        this.startTime = PoolGame.elapsed;
    }

    /**
     * Reads, in order, the bonus, the ball count with x, y and variant per ball, the nail count
     * with x, y per nail, and the bumper count with x, y per bumper. Too few numbers throw
     * ArrayIndexOutOfBoundsException, and an empty string leaves the old table in place.
     */
    private void parseLevel(final String s) {
        final int[] splitNumbers = this.splitNumbers(s);
        if (splitNumbers == null) {
            return;
        }
        int next = 0;
        this.bonus = splitNumbers[next++];
        this.ballCount = splitNumbers[next++];
        balls = new Spawner[this.ballCount];
        for (int i = 0; i < this.ballCount; ++i) {
            int x = splitNumbers[next++];
            int y = splitNumbers[next++];
            balls[i] = new Spawner();
            // spawnAt gets the raw level numbers, and checkRoundEnd respawns ball 0 with the same
            // values.
            balls[i].spawnAt(x, y);
            if (i == 0) {
                this.startX = x;
                this.startY = y;
            }
            final int variant = splitNumbers[next++];
            balls[i].variant = variant;
        }
        this.nailCount = splitNumbers[next++];
        nails = new Walker[this.nailCount];
        for (int j = 0; j < this.nailCount; ++j) {
            final int x = splitNumbers[next++];
            final int y = splitNumbers[next++];
            nails[j] = new Walker();
            nails[j].setPosition(x, y);
        }
        this.bumperCount = splitNumbers[next++];

        bumpers = new Bot[this.bumperCount];
        for (int k = 0; k < this.bumperCount; ++k) {
            final int x = splitNumbers[next++];
            final int y = splitNumbers[next++];
            bumpers[k] = new Bot();
            bumpers[k].setPosition(x, y);
        }
    }

    private int[] splitNumbers(final String s) {
        if (s.length() == 0) {
            return null;
        }
        // Counts fields as commas plus one (44 is ','): 1,2,3 gives 3.
        int count = 0;
        int i = -1;
        do {
            ++count;
            i = s.indexOf(44, ++i);
        } while (i != -1);
        final int[] array = new int[count];
        int j = 0;
        int comma = -1;
        // Parses each field between commas; an empty field, as from a trailing comma, or any
        // non-digit text makes Integer.parseInt throw NumberFormatException.
        do {
            int start = ++comma;
            comma = s.indexOf(44, comma);
            if (comma == -1) {
                array[j] = Integer.parseInt(s.substring(start));
            } else {
                array[j] = Integer.parseInt(s.substring(start, comma));
            }
            ++j;
        } while (comma != -1);
        return array;
    }

    /**
     * Grows GAME above the centre and OVER below it over the first second of game over, drawn
     * outlined in style 2 with the palette scrolling by elapsed / 8; PolygonRenderer is left
     * outlined with the palette set afterwards.
     */
    private void drawGameOver(Graphics graphics) {
        // progress reaches 4096 at 1000 ms, then >> 4 gives 0..256. size is the text size in 8.8
        // fixed point, up to a quarter of the screen width.
        int progress = (int) (PoolGame.elapsed - this.stateStart) * 4096 / 1000;

        if (progress > 4096) {
            progress = 4096;
        }
        progress >>= 4;

        PolygonRenderer.outline = true;
        PolygonRenderer.palette = palette;
        PolygonRenderer.paletteOffset = (int) PoolGame.elapsed >> 3;
        this.bigFont.style = 2;
        if (progress > 0) {

            int size = progress * (GameCanvas.screenWidth / 4);
            PolygonRenderer.paletteOffset = (int) PoolGame.elapsed >> 3;
            int gameWidth = this.bigFont.drawString(null, "GAME", size >> 8, ((GameCanvas.screenWidth << 8) - size) / 2, ((GameCanvas.screenHeight << 8) - size) / 2, 16777215, 0);
            this.bigFont.drawString(graphics, "GAME", size >> 8, ((GameCanvas.screenWidth << 8) - gameWidth * (size >> 8)) / 2, ((GameCanvas.screenHeight << 8) - size) / 2, 16777215, 0);
            // Negating the offset scrolls the colours of OVER the opposite way to those of GAME.
            PolygonRenderer.paletteOffset = -PolygonRenderer.paletteOffset;
            int overWidth = this.bigFont.drawString(null, "OVER", size >> 8, ((GameCanvas.screenWidth << 8) - size) / 2, ((GameCanvas.screenHeight << 8) + size) / 2, 16777215, 0);
            this.bigFont.drawString(graphics, "OVER", size >> 8, ((GameCanvas.screenWidth << 8) - overWidth * (size >> 8)) / 2, ((GameCanvas.screenHeight << 8) + size) / 2, 16777215, 0);
        }
    }

    /**
     * Once an aim key has been held for 500 ms, repeats its change on every frame of play at delta
     * << 2, twice the per-press step of handleKey. With delta 4096, aimX turns 4 sine steps (about
     * 5.6 degrees) and aimY changes by 4 px per frame. aimX has no clamp, and sin wraps it to one
     * turn.
     */
    public final void repeatKeyMove() {
        if (this.aimDirection == 0) {
            return;
        }

        int held = (int) (PoolGame.elapsed - this.lastKeyTime);

        if (held < 500) {
            return;
        }
        switch (this.state) {
            case 2: {
                switch (this.aimDirection) {
                    case 2:
                        if (this.aimMode == 0) {
                            this.beginAim();
                            break;
                        }
                        this.aimY += PoolGame.delta << 2;
                        if (this.aimY > PoolGame.maxPull) {
                            this.aimY = PoolGame.maxPull;
                            break;
                        }
                        break;
                    case 4:
                        if (this.aimMode == 0) {
                            this.beginAim();
                            break;
                        }
                        this.aimX -= PoolGame.delta << 2;
                        break;
                    case 6:
                        if (this.aimMode == 0) {
                            this.beginAim();
                            break;
                        }
                        this.aimX += PoolGame.delta << 2;
                        break;
                    case 8:
                        if (this.aimMode == 0) {
                            this.beginAim();
                            break;
                        }
                        this.aimY -= PoolGame.delta << 2;
                        if (this.aimY < PoolGame.minPull) {
                            this.aimY = PoolGame.minPull;
                            break;
                        }
                        break;
                }
                break;
            }
        }
    }

    /**
     * Times READY and then GO in milliseconds from stateStart. Each rises over 128 ms and holds
     * until 384 ms, and READY falls away by 512 ms. GO starts 384 ms after READY and fades its
     * grey, and 896 ms after the start the game switches to state 2.
     */
    private void drawReadyGo(Graphics graphics) {
        int goPhase, grey = 255;

        goPhase = -1;

        int t = (int) (PoolGame.elapsed - this.stateStart);

        int readyPhase;

        if (t > 512) {
            readyPhase = -1;
        } else {
            if (t > 384) {
                readyPhase = (512 - t) * 2;
            } else if (t > 128) {
                readyPhase = 256;
            } else {
                readyPhase = t * 2;
            }
        }

        readyPhase <<= 248;
        if (readyPhase > 0) {

            int readySize = sin(readyPhase / 4) * (GameCanvas.screenWidth / 4);
            int width = this.bigFont.drawString(null, "READY", readySize >> 8, ((GameCanvas.screenWidth << 8) - readySize) / 2, ((GameCanvas.screenHeight << 8) - (readySize / 2)) / 2, 16777215, 0);
            this.bigFont.drawString(graphics, "READY", readySize >> 8, ((GameCanvas.screenWidth << 8) - width * (readySize >> 8)) / 2, ((GameCanvas.screenHeight << 8) - (readySize / 2)) / 2, 16777215, 0);
        }

        t -= 384;

        if (t > 512) {
            this.setNextState(2, 0);
        } else {
            if (t > 384) {
                grey = (512 - t) * 2 >> 248;
                if (grey < 0) {
                    grey = 0;
                }
                if (grey > 255) {
                    grey = 255;
                }
                goPhase = (t - 384 << 3) + 256;
            } else if (t > 128) {
                goPhase = 256;
            } else {
                goPhase = t * 2;
            }
        }

        goPhase <<= 248;

        if (goPhase > 0) {

            int goSize = sin(goPhase / 4) * (GameCanvas.screenWidth / 4);
            // The same grey in all three channels.
            int colour = grey + (grey << 8) + (grey << 16);
            int width = this.bigFont.drawString(null, "GO", goSize >> 8, ((GameCanvas.screenWidth << 8) - goSize) / 2, ((GameCanvas.screenHeight << 8) - (goSize / 2)) / 2, colour, 0);
            this.bigFont.drawString(graphics, "GO", goSize >> 8, ((GameCanvas.screenWidth << 8) - width * (goSize >> 8)) / 2, ((GameCanvas.screenHeight << 8) - (goSize / 2)) / 2, colour, 0);
        }
    }

    /**
     * Stops held-key repeat.
     */
    public final void clearKeyAction(final int keys) {
        this.aimDirection = 0;
    }

    /**
     * On game over any tap quits. In play, a touch switches to touch aiming and starts a cue drag
     * only when it lands on the cue ball while waiting for a shot; otherwise selectedBall becomes
     * -1.
     */
    public final void pointerPressed(final int x, final int y) {
        if (this.state == 8) {
            this.quitRequested = true;
            return;
        }
        this.aimMode = 0;
        if (this.state != 2) {
            return;
        }
        this.selectedBall = this.touchesCueBall(x, y);
        if (this.selectedBall == -1) {
            return;
        }
        this.cueX = x;
        this.cueY = y;
        this.aiming = true;
    }

    /**
     * In play, the fire key first enters key aiming and fires when pressed again. The other four
     * keys also enter key aiming first, then change the pull or angle by delta << 1 per press,
     * keeping the pull within minPull and maxPull. They record aimDirection and the press time for
     * repeatKeyMove. On game over the fire key quits.
     */
    public final void handleKey(final int keys) {
        switch (this.state) {
            case 8: {
                switch (keys) {
                    case 1:
                    case 16384: {
                        this.quitRequested = true;
                        break;
                    }
                }
                break;
            }
            case 2: {
                // A digit that the phone also maps to a game action carries both bits, and the
                // game-action bit decides; a digit without one matches the digit's own case.
                switch ((keys & 0x1F) != 0 ? keys & 0x1F : keys) {
                    case 1:
                    case 16384: {
                        this.aimDirection = 0;
                        this.lastKeyTime = PoolGame.elapsed;
                        if (this.aimMode == 0) {
                            this.beginAim();
                            break;
                        }
                        this.releaseShot();
                        break;
                    }
                    case 8:
                    case 2048: {
                        this.aimDirection = 2;
                        this.lastKeyTime = PoolGame.elapsed;
                        if (this.aimMode == 0) {
                            this.beginAim();
                            break;
                        }
                        this.aimY += PoolGame.delta << 1;
                        if (this.aimY > PoolGame.maxPull) {
                            this.aimY = PoolGame.maxPull;
                            break;
                        }
                        break;
                    }
                    case 2:
                    case 8192: {
                        this.aimDirection = 4;
                        this.lastKeyTime = PoolGame.elapsed;
                        if (this.aimMode == 0) {
                            this.beginAim();
                            break;
                        }
                        this.aimX -= PoolGame.delta << 1;
                        break;
                    }
                    case 4:
                    case 32768: {
                        this.aimDirection = 6;
                        this.lastKeyTime = PoolGame.elapsed;
                        if (this.aimMode == 0) {
                            this.beginAim();
                            break;
                        }
                        this.aimX += PoolGame.delta << 1;
                        break;
                    }
                    case 16:
                    case 131072: {
                        this.aimDirection = 8;
                        this.lastKeyTime = PoolGame.elapsed;
                        if (this.aimMode == 0) {
                            this.beginAim();
                            break;
                        }
                        this.aimY -= PoolGame.delta << 1;
                        if (this.aimY < PoolGame.minPull) {
                            this.aimY = PoolGame.minPull;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Moves the cue end with the pointer and leaves key aiming; clampCue keeps it within the pull
     * limits.
     */
    public final void pointerDragged(final int cueX, final int cueY) {
        this.aimMode = 0;
        this.cueX = cueX;
        this.cueY = cueY;
        this.clampCue();
    }

    /**
     * Fires only when the drag began on the cue ball; aiming is cleared either way.
     */
    public final void pointerReleased(final int cueX, final int cueY) {
        this.aimMode = 0;
        this.cueX = cueX;
        this.cueY = cueY;
        this.clampCue();
        if (this.aiming && this.selectedBall != -1) {
            this.releaseShot();
        }
        this.aiming = false;
    }

    /**
     * Masks off the sign bit, giving 0 to 2147483647.
     */
    static final int randomPositive() {
        return rng.nextInt() & 2147483647;
    }

    /**
     * Computes sine for entries 1 to 64 by CORDIC, then fills the rest of the turn by symmetry.
     * Each entry's angle is entry << 12 in units of 256 per turn, and 11 shift-and-add rotations
     * move (cos, sin) towards it, adding or subtracting each arctangent step as the remaining
     * angle is positive or negative.
     */
    private void buildSinTable() {
        // CORDIC angle steps in fixed point, 256 units per full turn
        int[] arcTanTable = {131072, 77376, 40883, 20753, 10416, 5213, 2607, 1303, 651, 325, 162};
        PoolGame.sinTable[0] = 0;
        for (int entry = 1; entry < 65; ++entry) {
            int angle = entry << 12;
            int cos;
            int sin;
            int current;
            if (angle > 262144) {
                cos = 0;
                sin = 4096;
                current = 64;
            } else if (angle < -262144) {
                cos = 0;
                sin = -4096;
                current = -262144;
            } else {
                cos = 4096;
                sin = 0;
                current = 0;
            }
            // factor halves each pass, 1.0, 0.5, 0.25 and so on, in step with the arctangent
            // table.
            int factor = 4096;
            for (int k = 0; k <= 10; ++k) {
                int step = arcTanTable[k];
                int oldCos = cos;
                if (angle - current < 0) {
                    cos += mul(sin, factor);
                    sin -= mul(oldCos, factor);
                    current -= step;
                } else {
                    cos -= mul(sin, factor);
                    sin += mul(oldCos, factor);
                    current += step;
                }
                factor >>= 1;
            }
            // cordicGain, 2487/4096 or about 0.607, cancels the length gain of the rotations.
            PoolGame.sinTable[entry] = (short) mul(sin, this.cordicGain);
        }
        // Entries 65 to 128 mirror 63 down to 0 about the peak at 64, so entry 128 is 0.
        for (int l = 0; l < this.quarterTurn; ++l) {
            PoolGame.sinTable[l + 65] = PoolGame.sinTable[63 - l];
        }
        // The second half turn is the first one negated: sin(a + 128) = -sin(a).
        for (int i = 0; i < this.halfTurn; ++i) {
            PoolGame.sinTable[i + 128] = (short) (-PoolGame.sinTable[i]);
        }
        // Entries 256..319 repeat 0..63, so a direct lookup of sinTable[i + 64] with i below 256
        // stays inside the arcTanTable.
        System.arraycopy(PoolGame.sinTable, 0, PoolGame.sinTable, 256, 64);
    }

    /**
     * Fixed-point product through a 64-bit intermediate: mul(8192, 6144) = 12288, that is 2.0 *
     * 1.5 = 3.0.
     */
    public static final int mul(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    /**
     * Fixed-point divide: the long division gives (a << 12) / b. Example: div(4096, 8192) = 2048.
     * A b of zero throws ArithmeticException.
     */
    public static final int div(int a, int b) {
        return (int) (((long) a << 12 << 12) / b >> 12);
    }

    /**
     * Eight Newton steps from the guess (value + 1.0) / 2, with no convergence test. Example:
     * sqrt(16384) runs 10240, 8396, 8194, 8192 = 2.0. For zero input the guess halves each step
     * but stays above zero, so div never sees zero.
     */
    public static final int sqrt(final int value) {
        int root = value + 4096 >> 1;
        for (int i = 0; i < 8; ++i) {
            root = root + div(value, root) >> 1;
        }
        return root;
    }

    /**
     * Masking to 0..255 wraps any angle, negative ones too, into one turn; adding 64 gives the
     * cosine, and the result is scaled so 4096 is 1.0.
     */
    public static final int sin(final int angle) {
        return PoolGame.sinTable[angle & 0xFF];
    }
}
