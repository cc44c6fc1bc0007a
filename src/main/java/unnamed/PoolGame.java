package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

final public class PoolGame {

    /**
     * 256 entries per turn plus 64 repeated at the end.
     */
    public static short[] sinTable = new short[320];
    public final int halfTurn = 128;
    public final int quarterTurn = 64;
    public final int cordicGain = 2487;
    private static Random rng;

    private int state;
    private int nextState;
    private int pendingTransition;
    private long stateStart;
    private boolean stateJustChanged = false;

    public boolean quitRequested;

    FontLoader.Font2[] ballSprites;
    FontLoader.Font2 nailSprite;
    FontLoader.Font2 bumperSprite;
    FontLoader.Font2 shadowSprite;
    BitmapFont letterFont;
    BitmapFont2 bigFont;
    BitmapFont2 numberFont;
    Media.Animation[] clothSprites;
    /**
     * Lengths use 12 fraction bits, so ballUnit is 1/16 px.
     */
    public static int ballUnit = 256;
    public static int ballRadius = 32768;
    public static int cushionZone = 24576;
    public static int nailRadius = 1228;
    public static int bumperRadius = 1228;
    public static int minX = 0;
    public static int maxX = 0;
    public static int minY = 0;
    public static int maxY = 0;
    /**
     * Fixed-point pull limits of 100 and 10 px until resetGame sets them from the screen width.
     */
    public static int maxPull = 409600;
    public static int minPull = 40960;

    public int ballWidth;
    public int ballHeight;

    int[] palette;

    public boolean ready;
    public int score;
    public int levelIndex;
    public int scoreAtStart;
    public int lives;
    public int bonus;
    public boolean won;
    public boolean foul;
    public boolean ballPocketed;
    public int aimDirection;
    public long lastKeyTime;
    int lastBall;
    Walker[] nails;
    Spawner[] balls;
    Bot[] bumpers;
    private int ballCount;
    private int nailCount;
    private int bumperCount;

    int selectedBall;
    int cueX;
    int cueY;
    boolean aiming;

    int startX;
    int startY;
    int aimMode;

    int aimX;
    int aimY;

    /**
     * 1 while waiting for a shot, 0 while a shot is in flight.
     */
    int moving;
    long messageTime;
    String message;
    long startTime;
    FloatingText[] effects;

    public static long prevTime;
    public static long time;
    public static long elapsed;
    public static int prevSlot;
    /**
     * Accumulates half of each smoothedDelta; 20 units make 4096 of delta.
     */
    public static int timeAccumulator;

    public static int prevDelta;
    public static int delta;
    private String levelData;

    public int level;
    private String[] levelDataTable;
    private Object bonusSound;
    private Object gameOverSound;
    public int shimmer;

    public PoolGame(final int seed) {

        this.score = 0;
        this.levelIndex = 0;
        this.levelData = "3,2,50,80,0,50,30,1,0,1,20,50";
        this.levelDataTable = new String[]{
            "8,4,70,70,0,30,30,1,30,70,3,70,30,4,4,25,50,75,50,50,25,50,75,0",
            "8,4,50,50,0,30,50,1,50,30,2,70,50,3,0,1,50,70",
            "5,2,40,20,0,40,80,3,6,40,40,40,50,40,60,60,40,60,50,60,60,0"
        };
        this.quitRequested = false;
        this.won = false;

        buildSinTable();
        rng = new Random(System.currentTimeMillis());

        this.setNextState(1, 0);
    }

    /**
     * The change happens at the next applyTransition. delay is added to 1 and tested as bits: 2
     * skips the exit step and 4 skips the entry actions.
     */
    private void setNextState(final int next, final int delay) {
        this.pendingTransition = 1 + delay;
        this.nextState = next;
    }

    /**
     * A nonzero pendingTransition means a change is queued. It is always cleared afterwards, so
     * one call makes at most one change.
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
     * One frame: advance the clocks, apply a queued state change, then update and draw. Returns -1
     * after a quit request, 1 once the level is won, else 0.
     */
    public final int step(final Graphics graphics, int smoothedDelta, final int frameMs) {
        // A smoothedDelta of 0 or 1 halves to 0, and the frame ends below without drawing or
        // changing state.
        final int n2 = smoothedDelta / 2;
        PoolGame.prevTime = PoolGame.time;
        PoolGame.time += frameMs;
        PoolGame.elapsed += frameMs;
        PoolGame.prevSlot = PoolGame.timeAccumulator;
        PoolGame.timeAccumulator += n2;
        // delta comes from running totals, so rounding is carried rather than lost: 20 accumulator
        // units make 4096. Example: halves of 7, 7 and 6 give 1433, 1434 and 1229, exactly 4096
        // together.
        final int n3 = (PoolGame.timeAccumulator << 12) / 20;
        final int n4 = (PoolGame.prevSlot << 12) / 20;
        PoolGame.prevDelta = PoolGame.delta;
        PoolGame.delta = n3 - n4;

        // time and elapsed have already advanced when a frame returns here. delta keeps the last
        // step, because the next frame divides by it as prevDelta.
        if (n2 == 0) {
            PoolGame.delta = PoolGame.prevDelta;
            return 0;
        }

        // A state entered last frame has its start reset to now, so the frame that made the
        // change, such as the loading frame, is not counted in its timers.
        if (this.stateJustChanged) {
            this.stateStart = PoolGame.elapsed;
        }

        this.stateJustChanged = false;

        // Runs before the switch, so setNextState called while drawing takes effect on the next
        // frame.
        this.applyTransition();
        switch (this.state) {
            case 1: {
                graphics.setColor(255, 0, 0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                this.ballSprites = new FontLoader.Font2[8];
                for (int n8 = 0; n8 < 7; ++n8) {
                    // Sprites a..g fill variants 0..6 ('a' is 97), and variant 7 uses the fake
                    // ball. Level variants must stay within 0..7.
                    final String string = "/ball#.bin".replace('#', (char) (97 + n8));
                    this.ballSprites[n8] = FontLoader.Font2.load(string, 0, null, null);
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
                PoolGame.nailRadius = this.nailSprite.width / 2 << 12;
                PoolGame.bumperRadius = this.bumperSprite.width / 2 << 12;
                PoolGame.ballRadius = PoolGame.ballRadius * 7 / 8;
                PoolGame.nailRadius = PoolGame.nailRadius * 7 / 8;
                PoolGame.bumperRadius = PoolGame.bumperRadius * 7 / 8;
                this.letterFont = new BitmapFont("/letter.bin", 32);
                this.bigFont = new BitmapFont2("/arialblack.bin", 128);
                this.numberFont = new BitmapFont2("/arialnumbers.bin", 128);
                this.numberFont.firstChar = 48;
                this.clothSprites = new Media.Animation[4];
                this.clothSprites[0] = Media.AnimationLoader.load("/cloth-0", true);
                this.clothSprites[1] = Media.AnimationLoader.load("/cloth-1", true);
                this.clothSprites[2] = Media.AnimationLoader.load("/cloth-2", true);
                this.clothSprites[3] = Media.AnimationLoader.load("/cloth-3", true);
                this.resetGame();

                // Palette
                this.palette = new int[256];
                // 256 entries of four little-endian bytes each, so the resource needs at least
                // 1024 bytes.
                byte[] array = GameCanvas.readResource("/copperbar.bin");

                for (int n2x = 0; n2x < this.palette.length; n2x++) {
                    this.palette[n2x] = this.readIntLE(array, n2x * 4);
                }

                PolygonRenderer.palette = this.palette;
                PolygonRenderer.paletteOffset = 0;

                this.setNextState(2, 0);
                this.aimDirection = 0;

                break;

            }

            case 2: {

                drawCloth(graphics);

                // A single sub-step. Each part is a difference of cumulative cuts of delta, so the
                // parts always sum to exactly delta.
                for (int i = 0; i < 1; ++i) {
                    final int n11 = delta * i / 1;
                    final int n12 = delta * (i + 1) / 1;
                    final int n13 = prevDelta * i / 1;
                    final int n14 = prevDelta * (i + 1) / 1;

                    // Physics runs before checkShotEnd and checkRoundEnd, which judge the
                    // positions just produced.
                    applyShot(n12 - n11, n14 - n13);
                }
                drawShadows(graphics);
                drawBalls(graphics);
                drawNails(graphics);
                drawBumpers(graphics);
                stepTimers();

                repeatKeyMove();
                drawAimLine(graphics);
                checkShotEnd();
                checkRoundEnd();
                drawHud(graphics);
                drawEffects(graphics);
                drawMessage(graphics);
                drawRoundIntro(graphics);
                break;
            }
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
        if (this.quitRequested) {
            return -1;
        }
        return this.won ? 1 : 0;
    }

    private int readIntLE(byte[] array, int i) {
        int n4 = 0;
        for (int n5 = 0; n5 < 4; ++n5) {
            n4 = (n4 << 8) + (array[i + (3 - n5)] & 0xFF);
        }
        return n4;
    }

    public final void setLevelData(final int _levelIndex, final String _levelData) {
        this.levelIndex = _levelIndex;
        this.levelData = _levelData;
    }

    /**
     * Clamps to the three built-in layouts and does not restart the level.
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
     * x2 counts 32 ms steps. The effect spans half a sine turn (128 steps, about 4.1 s), and n19
     * grows to 60 px (15360 in 8.8 fixed point) then shrinks.
     */
    public final void drawRoundIntro(Graphics graphics) {
        int a3 = 15360;
        int x2 = (int) (PoolGame.elapsed - this.startTime >> 5);
        if (x2 > 128) {
            return;
        }
        int sin = sin(x2);
        int n19 = a3 * sin >> 12;
        if (n19 <= 0) {
            return;
        }
        int[] arr6 = new int[32];
        int[] arr7 = new int[32];
        int n21 = 32;
        int[] arr8 = new int[n21];
        int[] arr9 = new int[n21];
        PolygonRenderer poly = new PolygonRenderer(n21);
        int n24 = 16;
        this.shimmer = sin((int) (PoolGame.elapsed >> 3)) >> 4;
        int x3 = (int) (PoolGame.elapsed >> 4);
        int i = (int) (PoolGame.elapsed >> 5);

        int n31;
        int n34;
        for (n34 = 0; n34 < 16; ++n34) {
            // sin(n34 * 128 + 32) alternates between the values at 32 and 160, so outer radii
            // alternate about 45 px either side of a third of the screen height, giving eight
            // points. sin >> 4 spans ±256, so coordinates come out in 8.8 fixed point.
            int n28 = sin(n34 * n24 + x3) >> 4;
            int n29 = sin(n34 * n24 + x3 + 64) >> 4;
            n31 = (GameCanvas.screenHeight / 3 + (sin(n34 * n24 * 8 + 32) >> 2 >> 4)) * sin >> 12;
            arr6[n34] = n28 * n31;
            arr7[n34] = n29 * n31;
            arr6[n34] += (GameCanvas.screenWidth / 2 << 8);
            arr7[n34] += (GameCanvas.screenHeight / 2 << 8);
            // Previous and next indices wrap within each ring of 16, making two closed outlines.
            // The inner ring uses 16..31.
            arr8[n34] = (n34 - 1 + 16) % 16;
            arr9[n34] = (n34 + 1) % 16;
        }

        for (n34 = 0; n34 < 16; ++n34) {
            int a4 = sin(n34 * n24 + x3) >> 4;
            int a5 = sin(n34 * n24 + x3 + 64) >> 4;
            n31 = GameCanvas.screenHeight / 8 * sin >> 12;
            arr6[n34 + 16] = a4 * n31;
            arr7[n34 + 16] = a5 * n31;
            arr6[n34 + 16] += GameCanvas.screenWidth / 2 << 8;
            arr7[n34 + 16] += GameCanvas.screenHeight / 2 << 8;
            arr8[n34 + 16] = 16 + (n34 - 1 + 16) % 16;
            arr9[n34 + 16] = 16 + (n34 + 1) % 16;
        }

        // Palette settings are static and shared, so they are restored right after this polygon.
        PolygonRenderer.palette = this.palette;
        PolygonRenderer.paletteOffset = 64 - GameCanvas.screenHeight / 2;
        poly.drawPolygon(graphics, arr6.length, arr6, arr7, arr8, arr9, 0, 0, GameCanvas.screenWidth << 8, GameCanvas.screenHeight << 8, 16777215, 806924, 0);
        PolygonRenderer.palette = null;
        PolygonRenderer.paletteOffset = 0;

        String str = "" + (levelIndex + 1);
        // The call with null Graphics is used only for its returned width, which centres the real
        // draw.
        int w = this.numberFont.drawString(null, str, (n19 >> 8), ((GameCanvas.screenWidth << 8) - n19) / 2, ((GameCanvas.screenHeight << 8) - n19) / 2, 16777215, 0);
        this.numberFont.drawString(graphics, str, (n19 >> 8), ((GameCanvas.screenWidth << 8) - w * (n19 >> 8)) / 2, ((GameCanvas.screenHeight << 8) - n19) / 2, 16777215, 0);
        
        int n7 = GameCanvas.screenHeight / 3;

        // The ROUND label slides down with the sine and stops at a third of the screen height.
        n7 = (n7 * sin * 2 >> 12) - this.letterFont.lineHeight;

        if (n7 > GameCanvas.screenHeight / 3) {
            n7 = GameCanvas.screenHeight / 3;
        }
        this.letterFont.drawString(graphics, "ROUND", GameCanvas.screenWidth / 2, n7, 2);
    }

    public final void stepTimers() {

    }

    /**
     * Quadrants are placed by the first image's size, so all four must match it.
     */
    public final void drawCloth(Graphics graphics) {
        this.clothSprites[0].draw(graphics, 0, 0);
        this.clothSprites[1].draw(graphics, clothSprites[0].getWidth(), 0);
        this.clothSprites[2].draw(graphics, 0, clothSprites[0].getHeight());
        this.clothSprites[3].draw(graphics, clothSprites[0].getWidth(), clothSprites[0].getHeight());
    }

    /**
     * Keeps the drag point between minPull and maxPull pixels from the cue ball in the same
     * direction. The distance is sqrt of the squared pixel distance shifted up 12 bits, so offsets
     * 30 and 40 give 50. A zero distance has no direction and leaves the point alone.
     */
    public final void clampCue() {
        if (selectedBall == -1) {
            return;
        }

        int n4 = balls[selectedBall].slots[0].position.coords[0] >> 12;
        int n5 = balls[selectedBall].slots[0].position.coords[1] >> 12;
        int n6 = cueX;
        int n7 = cueY;
        int n8 = sqrt((n6 - n4) * (n6 - n4) + (n7 - n5) * (n7 - n5) << 12) >> 12;

        if (n8 == 0) {
            return;
        }

        if (n8 > PoolGame.maxPull >> 12) {
            int n9 = cueX - n4;
            int n10 = cueY - n5;
            int n11 = n9 * (PoolGame.maxPull >> 12);
            int n12 = n10 * (PoolGame.maxPull >> 12);
            int n13 = n11 / n8;
            int n14 = n12 / n8;

            cueX = n4 + n13;
            cueY = n5 + n14;

        } else if (n8 < PoolGame.minPull >> 12) {
            int n17 = cueX - n4;
            int n18 = cueY - n5;
            int n19 = n17 * (PoolGame.minPull >> 12);
            int n20 = n18 * (PoolGame.minPull >> 12);
            int n21 = n19 / n8;
            int n22 = n20 / n8;

            cueX = n4 + n21;
            cueY = n5 + n22;
        }
    }

    /**
     * Both aim modes end in cueX/cueY, which releaseShot uses.
     */
    public final void drawAimLine(Graphics graphics) {

        int n = 0;
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;

        if (this.moving != 0) {
            if (this.aimMode == 1) {
                int n6 = balls[this.selectedBall].slots[0].position.coords[0];
                int n7 = 0 + balls[this.selectedBall].slots[0].position.coords[1];
                // Angle aimX >> 12 is in sine-table units and length aimY >> 12 in pixels. sin
                // gives 4096 per unit, so the product is already fixed-point pixels. At angle 0
                // the cue point lies straight below the ball.
                int n8 = n6 + sin(this.aimX >> 12) * (this.aimY >> 12);
                int n9 = n7 + sin(((this.aimX >> 12) + 64)) * (this.aimY >> 12);
                n2 = n6 >> 12;
                n3 = n7 >> 12;
                n4 = n8 >> 12;
                n5 = n9 >> 12;
                cueX = n4;
                cueY = n5;
                n = 1;
            } else if (this.selectedBall != -1 && this.aiming) {
                n2 = balls[this.selectedBall].slots[0].position.coords[0] >> 12;
                n3 = balls[this.selectedBall].slots[0].position.coords[1] >> 12;
                n4 = this.cueX;
                n5 = this.cueY;
                n = 1;
            }
            if (n != 0) {
                // n10 is half the cue distance, so the ring's diameter is half the cue length.
                int n10 = (sqrt((n4 - n2) * (n4 - n2) + (n5 - n3) * (n5 - n3) << 12) >> 1);

                int x1 = (int) (PoolGame.elapsed >> 2);

                int n12 = n10 >> 12;
                if (n12 < 0) {
                    n12 = -n12;
                }
                graphics.setColor(128, 0, 0);
                graphics.drawLine(n2, n3, n4, n5);
                // Darker stub past the ball, a quarter of the cue length, on the side the ball
                // will travel.
                int n13 = n2 - (n4 - n2) / 4;
                int n14 = n3 - (n5 - n3) / 4;
                graphics.setColor(48, 0, 0);
                graphics.drawLine(n2, n3, n13, n14);

                graphics.setColor(128, 0, 0);
                graphics.drawArc(n2 - (n12 >> 1), n3 - (n12 >> 1), n12, n12, 0, 360);
                if (n12 > 8) {
                    // The pulse ring scales by (sin + 1.0) / 2, from 0 to full size. elapsed >> 2
                    // repeats every 1024 ms.
                    n12 = mul(n12 << 12, sin(x1) + 4096 >> 1) >> 12;
                    graphics.setColor(255, 0, 0);
                    graphics.drawArc(n2 - (n12 >> 1), n3 - (n12 >> 1), n12, n12, 0, 360);
                }
            }
        }
    }

    /**
     * A shot ends once no enabled ball moved more than 1024 (a quarter pixel, x plus y) this
     * frame.
     */
    public final void checkShotEnd() {
        int n2 = 0;

        for (int i = 0; i < this.ballCount; ++i) {
            if (balls[i].enabled) {
                int n4 = balls[i].slots[0].position.coords[0] - balls[i].slots[0].lastPosition.coords[0];
                int n5 = balls[i].slots[0].position.coords[1] - balls[i].slots[0].lastPosition.coords[1];
                if (n4 < 0) {
                    n4 = -n4;
                }
                if (n5 < 0) {
                    n5 = -n5;
                }
                final int n6 = n4 + n5;
                if (n6 > n2) {
                    n2 = n6;
                }
            }
        }

        if (n2 < 1024) {
            // Copying positions into lastPosition removes leftover creep so balls stop dead. This
            // also runs on every settled frame while waiting.
            this.savePrevPositions();
            // moving == 0 means a shot is in flight. Scoring happens once, then moving = 1 blocks
            // repeats.
            if (this.moving == 0) {
                if (this.bonus > 0) {
                    --this.bonus;
                }
                for (int j = 0; j < this.ballCount; ++j) {
                    if (balls[j].enabled) {
                        // visible marks a bumper hit during this shot; clearing it limits the
                        // extra point to one shot.
                        balls[j].bumped = false;
                    }
                }
                // foul still false means the cue ball touched nothing, costing 5 points and a
                // life. lives is tested before the decrement, so starting from 3 the fourth such
                // shot ends the game.
                if (!this.foul) {
                    if (this.score > 0) {
                        this.score -= 5;
                    }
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

    public final void savePrevPositions() {
        for (int i = 0; i < this.ballCount; ++i) {
            if (balls[i].enabled) {
                balls[i].slots[0].lastPosition = balls[i].slots[0].position.copy();
            }
        }
    }

    /**
     * The cue ball is respawned only after the shot has settled (moving == 1). n2 starts at 1, so
     * the round ends when no other enabled ball of a variant other than 7 remains, and each
     * leftover bonus unit pays 10.
     */
    public final void checkRoundEnd() {
        if (!balls[0].enabled && this.moving == 1) {
            balls[0].spawnAt(this.startX, this.startY);
            balls[0].enabled = true;
        }
        int n2 = 1;
        for (int i = 1; i < this.ballCount; ++i) {
            if (balls[i].enabled && balls[i].variant != 7) {
                n2 += 1;
            }
        }
        if (n2 <= 1) {
            this.score += this.bonus * 10;
            this.setNextState(3, 0);
        }
    }

    public final void drawWellDone(final Graphics g) {
        final int n2 = (int) (PoolGame.elapsed - this.stateStart >> 5);
        if (n2 < 100) {
            final int n3 = GameCanvas.screenHeight / 2;
            this.letterFont.drawString(g, "WELL DONE!", GameCanvas.screenWidth / 2, n3, 2);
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
     * lastPosition. n is this frame's step and n2 the previous one, where 4096 means 20
     * accumulator units.
     */
    public final void applyShot(final int n, final int n2) {
        final int n3 = 4014;
        for (int i = 0; i < this.ballCount; ++i) {
            for (int j = 0; j < 1; ++j) {
                balls[i].slots[j].velocity.add(new Vec2(0, 0));
            }
        }
        // Time-corrected carry-over of (n / n2) * 4014/4096. With equal steps this is 4014, so
        // about 98% of last frame's displacement survives. A step twice the previous one gives
        // 8028. n2 is the divisor and must not be zero.
        final int n4 = mul(div(n, n2), n3);
        for (int k = 0; k < this.ballCount; ++k) {
            if (balls[k].enabled) {
                for (int l = 0; l < 1; ++l) {
                    final Vec2 pos = balls[k].slots[l].position.copy();
                    final Vec2 vel = balls[k].slots[l].velocity.copy();
                    // The velocity vector acts as a one-frame acceleration scaled by the squared
                    // step. It is zeroed below, so anything stored there is applied exactly once.
                    vel.scale(mul(n, n));
                    final Vec2 position = balls[k].slots[l].position;
                    final Vec2 lastPosition = balls[k].slots[l].lastPosition;
                    final Vec2 other = position.copy();
                    other.subtract(lastPosition);
                    other.scale(n4);
                    other.add(vel);
                    balls[k].slots[l].position.add(other);
                    // lastPosition must take the pre-move copy, or the implied speed would be
                    // lost.
                    balls[k].slots[l].lastPosition = pos.copy();
                    final int[] coords = balls[k].slots[l].velocity.coords;
                    final int n5 = 0;
                    final int n6 = 0;
                    balls[k].slots[l].velocity.coords[1] = n6;
                    coords[n5] = n6;
                }
            }
        }
        // Four passes let a push out of one constraint that lands a ball in another settle within
        // the same frame.
        for (int n7 = 0; n7 < 4; ++n7) {
            for (int n8 = 0; n8 < this.ballCount; ++n8) {
                if (balls[n8].enabled) {
                    // The ball's radius keeps its centre that far from the table edges.
                    final int n9 = PoolGame.maxY - PoolGame.ballRadius;
                    if (balls[n8].slots[0].position.coords[1] > n9) {
                        final Vec2 lastPosition2 = balls[n8].slots[0].lastPosition;
                        final Vec2 position2 = balls[n8].slots[0].position;
                        final Vec2 other2 = lastPosition2.copy();
                        other2.subtract(position2);
                        // Restart from lastPosition and add 0.4 (1638/4096) of the reversed
                        // displacement with its x part flipped back. The ball keeps 40% of its
                        // motion along the wall and returns 40% away from it. lastPosition is left
                        // alone, so the new position minus it becomes the outgoing speed.
                        balls[n8].slots[0].position = balls[n8].slots[0].lastPosition.copy();
                        other2.scale(1638);
                        final int[] coords2 = other2.coords;
                        final int n10 = 0;
                        coords2[n10] = -other2.coords[n10];
                        balls[n8].slots[0].position.add(other2);
                        // Top and bottom walls pocket only within 8% of either end.
                        final int nearCushionX = this.nearCushionX(balls[n8].slots[0].position.coords[0]);
                        if (nearCushionX > 0) {
                            this.scoreBall(n8, nearCushionX);
                        }
                        // The bounce can still leave the ball beyond the limit, so it is clamped
                        // afterwards.
                        if (balls[n8].slots[0].position.coords[1] > n9) {
                            balls[n8].slots[0].position.coords[1] = n9;
                        }
                    }
                    final int n11 = PoolGame.maxY - PoolGame.cushionZone;
                    // In the cushion band away from pockets, a ball drifting off this wall by less
                    // than 1 px per frame (0 to 4096) is shifted a further ballUnit (1/16 px).
                    // Moving both points leaves its speed unchanged.
                    if (balls[n8].slots[0].position.coords[1] > n11 && this.nearCushionX(balls[n8].slots[0].position.coords[0]) == 0) {
                        final int n12 = balls[n8].slots[0].lastPosition.coords[1] - balls[n8].slots[0].position.coords[1];
                        if (n12 < 4096 && n12 > 0) {
                            final Vec2 other3 = new Vec2(0, -PoolGame.ballUnit);
                            balls[n8].slots[0].position.add(other3);
                            balls[n8].slots[0].lastPosition.add(other3);
                        }
                    }
                    // Same bounce, pocket check and clamp, mirrored for the top wall.
                    final int n13 = PoolGame.minY + PoolGame.ballRadius;
                    if (balls[n8].slots[0].position.coords[1] < n13) {
                        final Vec2 lastPosition3 = balls[n8].slots[0].lastPosition;
                        final Vec2 position3 = balls[n8].slots[0].position;
                        final Vec2 other4 = lastPosition3.copy();
                        other4.subtract(position3);
                        balls[n8].slots[0].position = balls[n8].slots[0].lastPosition.copy();
                        other4.scale(1638);
                        final int[] coords3 = other4.coords;
                        final int n14 = 0;
                        coords3[n14] = -other4.coords[n14];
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
                    // Left and right walls flip the y part instead, and pocket through
                    // nearCushionY, which adds the middle pocket worth 2.
                    final int n17 = PoolGame.maxX - PoolGame.ballRadius;
                    if (balls[n8].slots[0].position.coords[0] > n17) {
                        final Vec2 lastPosition4 = balls[n8].slots[0].lastPosition;
                        final Vec2 position4 = balls[n8].slots[0].position;
                        final Vec2 other6 = lastPosition4.copy();
                        other6.subtract(position4);
                        balls[n8].slots[0].position = balls[n8].slots[0].lastPosition.copy();
                        other6.scale(1638);
                        final int[] coords4 = other6.coords;
                        final int n18 = 1;
                        coords4[n18] = -other6.coords[n18];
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
                        final int[] coords5 = other8.coords;
                        final int n22 = 1;
                        coords5[n22] = -other8.coords[n22];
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
                    // Squared distances are compared in fixed point, so no square root is needed
                    // for balls that are not touching.
                    final int n28 = mul(PoolGame.ballRadius + PoolGame.nailRadius, PoolGame.ballRadius + PoolGame.nailRadius);
                    for (int n29 = 0; n29 < this.nailCount; ++n29) {
                        final Vec2 position6 = balls[n27].slots[0].position;
                        final Vec2 position7 = nails[n29].position;
                        final Vec2 other10 = position6.copy();
                        other10.subtract(position7);
                        final int n30 = mul(other10.coords[0], other10.coords[0]) + mul(other10.coords[1], other10.coords[1]);
                        if (n30 < n28) {
                            final Vec2 position8 = balls[n27].slots[0].position;
                            final Vec2 lastPosition6 = balls[n27].slots[0].lastPosition;
                            final Vec2 direction = lastPosition6.copy();
                            direction.subtract(position8);
                            final int n31 = sqrt(n30);
                            // Rebuilds the ball at the nail plus the offset scaled by the combined
                            // radius over the current distance n31.
                            other10.scale(PoolGame.ballRadius + PoolGame.nailRadius);
                            other10.divideBy(n31);
                            balls[n27].slots[0].position = nails[n29].position.copy();
                            balls[n27].slots[0].position.add(other10);
                            // Copying position into lastPosition erases the old speed. The
                            // reflected direction added below becomes the new one.
                            balls[n27].slots[0].lastPosition = balls[n27].slots[0].position.copy();
                            other10.normalize();
                            final Vec2 other11 = direction.copy();
                            other11.normalize();
                            int abs2 = other11.dot(other10) < 0 ? (-other11.dot(other10)) : other11.dot(other10);
                            // Speed factor is 1 - 0.6 * |cos|. A head-on hit (|dot| 4096) keeps
                            // 1638, about 40%, while a grazing hit keeps nearly all.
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
                            // Bumpers keep the full speed (the 0 multiplier leaves 4096). They
                            // also add three times the unit direction, reflected the same way.
                            abs3 = mul(abs3, 0) + 4096;
                            direction2.scale(abs3);
                            other13.scale(12288);
                            other13.reflect(other12);
                            direction2.reflect(other12);
                            balls[n32].slots[0].position.add(direction2);
                            balls[n32].slots[0].position.add(other13);
                            // Starts the bumper's 100 ms lit frame in drawBumpers and marks the
                            // ball for the extra point in scoreBall.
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
                    for (int n39 = 0; n39 < this.ballCount; ++n39) {
                        if (balls[n39].enabled && n37 != n39) {
                            final Vec2 position12 = balls[n37].slots[0].position;
                            final Vec2 position13 = balls[n39].slots[0].position;
                            final Vec2 other14 = position12.copy();
                            other14.subtract(position13);
                            final int n40 = mul(other14.coords[0], other14.coords[0]) + mul(other14.coords[1], other14.coords[1]);
                            if (n40 < n38) {
                                int n41 = sqrt(n40);
                                // Guards the division below when two centres coincide.
                                if (n41 == 0) {
                                    n41 = 1;
                                }
                                // Each ordered pair is visited, so an overlap is corrected from
                                // both sides in every pass. 2048 (0.5) splits each push between
                                // the two balls. Only position moves, so the push also appears as
                                // speed at the next integration.
                                other14.scale(div(div(n41 - (PoolGame.ballRadius + PoolGame.ballRadius), n41), PoolGame.ballRadius + PoolGame.ballRadius));
                                other14.scale(2048);
                                balls[n37].slots[0].position.subtract(other14);
                                balls[n39].slots[0].position.add(other14);
                                // Any contact involving ball 0 sets foul. checkShotEnd penalises a
                                // shot that ends with foul still false.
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
     * Returns 1 within 8% of either end of the table width, else 0.
     */
    public final int nearCushionX(final int n) {
        final int percentX = this.percentX(n);
        if (percentX < 8) {
            return 1;
        }
        if (percentX > 92) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns 1 near either end, 2 strictly between 46% and 54%, else 0.
     */
    public final int nearCushionY(final int n) {
        final int percentY = this.percentY(n);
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
     * n is the ball index and n2 the pocket value: 1 at a wall end, 2 in a side wall's middle.
     * Ball 0 costs the bonus and a life, and variant 7 scores nothing. Others add (pocket value +
     * 1 if bumped) * 10, for example 30 for a bumped ball in a middle pocket.
     */
    public final void scoreBall(final int n, final int n2) {

        balls[n].enabled = false;
        if (n == 0) {
            this.bonus = 0;
            this.foul = true;
            this.messageTime = PoolGame.elapsed;
            this.message = "FOUL";
            // As in checkShotEnd, the game ends only when a foul arrives with no lives left.
            if (this.lives <= 0) {
                this.setNextState(8, 0);
                return;
            }
            --this.lives;
        } else if (balls[n].variant != 7) {
            int n3 = 0;
            if (balls[n].bumped) {
                ++n3;
                this.ballPocketed = true;
            }
            final int n4 = n3 + n2;
            this.score += n4 * 10;
            this.addEffect(balls[n].slots[0].position.coords[0] >> 12 << 8, balls[n].slots[0].position.coords[1] >> 12 << 8, n4);
            AudioManager.getInstance().play(this.bonusSound, 1);
        }
    }

    /**
     * Whole percentage of the table width, with pixels truncated first. Example: with bounds
     * 20..220 px, x = 30 px gives 5. Positions left of minX give negative values, which still
     * count as near the end.
     */
    public final int percentX(final int n) {
        return (n - PoolGame.minX >> 12) * 100 / ((PoolGame.maxX >> 12) - (PoolGame.minX >> 12));
    }

    public final int percentY(final int n) {
        return (n - PoolGame.minY >> 12) * 100 / ((PoolGame.maxY >> 12) - (PoolGame.minY >> 12));
    }

    /**
     * Keyboard aim starts on ball 0 at angle 0 with half the pull range. Example: limits of 30 and
     * 120 px give 45 px.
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
     * Ignored while a shot is in flight. Passes (ball - cue) >> 14, a quarter of the pixel offset,
     * pointing from the cue mark through the ball. Example: cue 60 px below gives -15 in y. The
     * per-shot flags are then cleared.
     */
    public final void releaseShot() {
        if (this.moving == 0) {
            return;
        }
        final int n = balls[this.selectedBall].slots[0].position.coords[0];
        final int n2 = balls[this.selectedBall].slots[0].position.coords[1];
        final int n3 = this.cueX << 12;
        final int n4 = this.cueY << 12;

        balls[this.selectedBall].place(n, n2, n - n3 >> 14, n2 - n4 >> 14, 0, 0);
        this.foul = false;
        this.moving = 0;
        this.ballPocketed = false;
    }

    /**
     * Returns 0 when the point lies within ballRadius of ball 0's centre, else -1. Only the cue
     * ball can be picked, and only while waiting for a shot.
     */
    public final int touchesCueBall(final int n, final int n2) {

        int n3 = 1000000;
        int n4 = -1;
        final int n5 = 0;

        if (this.moving == 0) {
            return -1;
        }
        final int mul = mul(PoolGame.ballRadius, PoolGame.ballRadius);
        if (!balls[n5].enabled) {
            return -1;
        }
        final Vec2 other = new Vec2(n << 12, n2 << 12);
        other.subtract(balls[n5].slots[0].position);
        final int n6 = mul(other.coords[0], other.coords[0]) + mul(other.coords[1], other.coords[1]);
        if (n6 < mul) {
            return 0;
        }
        return -1;
    }

    public final void drawBalls(Graphics graphics) {
        graphics.setColor(16777215);

        for (int i = 0; i < this.ballCount; ++i) {
            if (balls[i].enabled) {

                int w = ballSprites[balls[i].variant].width;
                int h = ballSprites[balls[i].variant].height;
                int x = this.balls[i].slots[0].position.coords[0];
                int y = this.balls[i].slots[0].position.coords[1];
                int z = 0;

                // With lastSpawn set, the frame toggles every 256 ms counted from it.
                if (this.balls[i].lastSpawn != -1L) {
                    z = (int) (PoolGame.elapsed - this.balls[i].lastSpawn);
                    z = z >> 8 & 1;
                }

                ballSprites[this.balls[i].variant].draw(graphics, z, (x >> 12) - (w >> 1), (y >> 12) - (h >> 1));
            }
        }
    }

    public final void drawShadows(Graphics graphics) {
        graphics.setColor(16777215);
        // Shadows are clipped to 285/320 of the width and 450/480 of the height. The clip is reset
        // at the end so later drawing is not cut.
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
                // The offset is 1/64 of the shorter screen side, down and right.
                if (GameCanvas.screenWidth < GameCanvas.screenHeight) {
                    xDiff = GameCanvas.screenWidth / 64;
                    yDiff = GameCanvas.screenWidth / 64;
                } else {
                    xDiff = GameCanvas.screenHeight / 64;
                    yDiff = GameCanvas.screenHeight / 64;
                }

                this.shadowSprite.draw(graphics, 0, (x >> 12) - (w >> 1) + xDiff, (y >> 12) - (h >> 1) + yDiff);
            }
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    private final void drawNails(Graphics graphics) {
        for (int i = 0; i < this.nailCount; ++i) {
            int n2 = nails[i].position.coords[0];
            int n3 = nails[i].position.coords[1];
            int width = this.nailSprite.width;
            int height = this.nailSprite.height;
            this.nailSprite.draw(graphics, 0, (n2 >> 12) - (width >> 1), (n3 >> 12) - (height >> 1));
        }
    }

    private final void drawBumpers(Graphics graphics) {
        for (int i = 0; i < this.bumperCount; ++i) {
            int n2 = this.bumpers[i].position.coords[0];
            int n3 = this.bumpers[i].position.coords[1];
            int width = this.bumperSprite.width;
            int height = this.bumperSprite.height;

            int n4 = (int) (PoolGame.elapsed - this.bumpers[i].lastUpdate);

            int n5 = 0;
            // Frame 1 shows for 100 ms after the last hit.
            if (n4 < 100) {
                n5 = 1;
            }
            this.bumperSprite.draw(graphics, n5, (n2 >> 12) - (width >> 1), (n3 >> 12) - (height >> 1));
        }
    }

    /**
     * Takes the first idle slot of 16; when all are busy the effect is dropped.
     */
    private void addEffect(final int n, final int n2, final int n3) {
        for (int i = 0; i < 16; ++i) {
            if (this.effects[i].active == 0) {
                this.effects[i].start(n, n2, n3);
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

    private void drawHud(Graphics g) {
        int y = GameCanvas.screenHeight / 64;
        this.letterFont.drawString(g, new StringBuffer().append("SCORE: ").append(this.score).append("  BONUS: ").append(this.bonus).toString(), GameCanvas.screenWidth / 2, y, 2);
        final int drawY = GameCanvas.screenHeight - GameCanvas.screenHeight / 64 - this.letterFont.lineHeight;
        this.letterFont.drawString(g, new StringBuffer().append("LIVES: ").append(this.lives).toString(), GameCanvas.screenWidth / 64, drawY, 0);
    }

    private void drawMessage(final Graphics g) {
        // Visible for 50 steps of 32 ms (1.6 s) after messageTime.
        if ((int) (PoolGame.elapsed - this.messageTime >> 5) < 50) {
            final int drawY = GameCanvas.screenHeight / 2;
            this.letterFont.drawString(g, this.message, GameCanvas.screenWidth / 2, drawY, 2);
        }
    }

    /**
     * Needs the GameCanvas screen size. Bounds and pull limits are set in pixels, then shifted to
     * fixed point. Example for 240x320: x 20..220, y 16..304, pull 30..120 px.
     */
    private void resetGame() {
        this.score = 0;
        this.scoreAtStart = 0;
        this.selectedBall = -1;
        this.lives = 3;

        this.won = false;
        this.ready = true;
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
        this.effects = new FloatingText[16];
        for (int i = 0; i < 16; ++i) {
            this.effects[i] = new FloatingText();
            this.effects[i].active = 0;
        }
        this.startLevel();
    }

    /**
     * Starts the given layout at once and counts it as the next round shown in the intro.
     */
    public final void loadLevel(final String levelData) {
        this.won = false;
        this.levelIndex++;
        this.levelData = levelData;
        this.startLevel();
        this.setNextState(2, 0);
    }

    /**
     * Ball 0 is always the cue ball, and its variant is forced to 0 whatever the data says. moving
     * = 1 means waiting for a shot.
     */
    private void startLevel() {
        this.scoreAtStart = this.score;
        this.lastBall = 0;
        this.selectedBall = 0;
        this.parseLevel(this.levelData);
        balls[0].variant = 0;
        this.moving = 1;
        this.ballPocketed = false;
        // A messageTime far in the past keeps the message hidden at level start.
        this.messageTime = -10000L;
        this.startTime = PoolGame.elapsed;
    }

    /**
     * Layout is bonus and ball count, then x,y,variant per ball, a nail count with x,y per nail,
     * and a bumper count with x,y per bumper. Example: "3,2,50,80,0,50,30,1,0,1,20,50" is bonus 3,
     * balls at 50,80 (variant 0) and 50,30 (variant 1), no nails, and one bumper at 20,50. Too few
     * numbers throws ArrayIndexOutOfBoundsException.
     */
    private void parseLevel(final String s) {
        final int[] splitNumbers = this.splitNumbers(s);
        if (splitNumbers == null) {
            // An empty string keeps the previous arrays and counts.
            return;
        }
        int n2 = 0;
        this.bonus = splitNumbers[n2++];
        this.ballCount = splitNumbers[n2++];
        balls = new Spawner[this.ballCount];
        for (int i = 0; i < this.ballCount; ++i) {
            int n3 = splitNumbers[n2++];
            int n4 = splitNumbers[n2++];
            balls[i] = new Spawner();
            balls[i].spawnAt(n3, n4);
            if (i == 0) {
                // checkRoundEnd respawns ball 0 at this point after it is pocketed.
                this.startX = n3;
                this.startY = n4;
            }
            final int n5 = splitNumbers[n2++];
            balls[i].variant = n5;
        }
        this.nailCount = splitNumbers[n2++];
        nails = new Walker[this.nailCount];
        for (int j = 0; j < this.nailCount; ++j) {
            final int n6 = splitNumbers[n2++];
            final int n7 = splitNumbers[n2++];
            nails[j] = new Walker();
            nails[j].setPosition(n6, n7);
        }
        this.bumperCount = splitNumbers[n2++];

        bumpers = new Bot[this.bumperCount];
        for (int k = 0; k < this.bumperCount; ++k) {
            final int n8 = splitNumbers[n2++];
            final int n9 = splitNumbers[n2++];
            bumpers[k] = new Bot();
            bumpers[k].setPosition(n8, n9);
        }
    }

    /**
     * Counting commas (char 44) sizes the array: n commas give n + 1 numbers. An empty field, as
     * from ",," or a trailing comma, or any space makes Integer.parseInt throw
     * NumberFormatException.
     */
    private int[] splitNumbers(final String s) {
        if (s.length() == 0) {
            return null;
        }
        int n = 0;
        int i = -1;
        do {
            ++n;
            i = s.indexOf(44, ++i);
        } while (i != -1);
        final int[] array = new int[n];
        int j = 0;
        int n2 = -1;
        do {
            int n3 = ++n2;
            n2 = s.indexOf(44, n2);
            if (n2 == -1) {
                array[j] = Integer.parseInt(s.substring(n3));
            } else {
                array[j] = Integer.parseInt(s.substring(n3, n2));
            }
            ++j;
        } while (n2 != -1);
        return array;
    }

    private void drawGameOver(Graphics graphics) {
        int w = -1;
        int h = -1;
        int d = 255;

        // n2 reaches 4096 at 1000 ms, then >> 4 gives 0..256. n3 is the text size in 8.8 fixed
        // point, up to a quarter of the screen width.
        int n2 = (int) (PoolGame.elapsed - this.stateStart) * 4096 / 1000;

        if (n2 > 4096) {
            n2 = 4096;
        }
        n2 >>= 4;

        PolygonRenderer.outline = true;
        PolygonRenderer.palette = palette;
        PolygonRenderer.paletteOffset = (int) PoolGame.elapsed >> 3;
        this.bigFont.style = 2;
        if (n2 > 0) {

            int n3 = n2 * (GameCanvas.screenWidth / 4);
            PolygonRenderer.paletteOffset = (int) PoolGame.elapsed >> 3;
            int w2 = this.bigFont.drawString(null, "GAME", n3 >> 8, ((GameCanvas.screenWidth << 8) - n3) / 2, ((GameCanvas.screenHeight << 8) - n3) / 2, 16777215, 0);
            this.bigFont.drawString(graphics, "GAME", n3 >> 8, ((GameCanvas.screenWidth << 8) - w2 * (n3 >> 8)) / 2, ((GameCanvas.screenHeight << 8) - n3) / 2, 16777215, 0);
            // The negated offset runs the palette the opposite way on the second word.
            PolygonRenderer.paletteOffset = -PolygonRenderer.paletteOffset;
            int n4 = this.bigFont.drawString(null, "OVER", n3 >> 8, ((GameCanvas.screenWidth << 8) - n3) / 2, ((GameCanvas.screenHeight << 8) + n3) / 2, 16777215, 0);
            this.bigFont.drawString(graphics, "OVER", n3 >> 8, ((GameCanvas.screenWidth << 8) - n4 * (n3 >> 8)) / 2, ((GameCanvas.screenHeight << 8) + n3) / 2, 16777215, 0);
        }
    }

    /**
     * After a key is held 500 ms, aim keeps moving at twice the single-press step (delta << 2).
     */
    public final void repeatKeyMove() {
        if (this.aimDirection == 0) {
            return;
        }

        int n2 = (int) (PoolGame.elapsed - this.lastKeyTime);

        if (n2 < 500) {
            return;
        }
        switch (this.state) {
            case 2: {
                switch (this.aimDirection) {
                    case 2:
                        // 2 lengthens the pull, 8 shortens it, and 4 and 6 turn it.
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

    private void drawReadyGo(Graphics graphics) {
        int w, h, d = 255;

        w = -1;
        h = -1;

        int x2 = (int) (PoolGame.elapsed - this.stateStart);

        int n3;

        if (x2 > 512) {
            n3 = -1;
        } else {
            if (x2 > 384) {
                n3 = (512 - x2) * 2;
            } else if (x2 > 128) {
                n3 = 256;
            } else {
                n3 = x2 * 2;
            }
        }

        n3 <<= 248;
        if (n3 > 0) {

            int n4 = sin(n3 / 4) * (GameCanvas.screenWidth / 4);
            int w2 = this.bigFont.drawString(null, "READY", n4 >> 8, ((GameCanvas.screenWidth << 8) - n4) / 2, ((GameCanvas.screenHeight << 8) - (n4 / 2)) / 2, 16777215, 0);
            this.bigFont.drawString(graphics, "READY", n4 >> 8, ((GameCanvas.screenWidth << 8) - w2 * (n4 >> 8)) / 2, ((GameCanvas.screenHeight << 8) - (n4 / 2)) / 2, 16777215, 0);
        }

        // GO's timeline starts 384 ms after READY's. Once it passes 512, play begins.
        x2 -= 384;

        if (x2 > 512) {
            this.setNextState(2, 0);
        } else {
            if (x2 > 384) {
                d = (512 - x2) * 2 >> 248;
                if (d < 0) {
                    d = 0;
                }
                if (d > 255) {
                    d = 255;
                }
                h = (x2 - 384 << 3) + 256;
            } else if (x2 > 128) {
                h = 256;
            } else {
                h = x2 * 2;
            }
        }

        h <<= 248;

        if (h > 0) {

            int n5 = sin(h / 4) * (GameCanvas.screenWidth / 4);
            // Grey from d in all three channels.
            int n6 = d + (d << 8) + (d << 16);
            int w2 = this.bigFont.drawString(null, "GO", n5 >> 8, ((GameCanvas.screenWidth << 8) - n5) / 2, ((GameCanvas.screenHeight << 8) - (n5 / 2)) / 2, n6, 0);
            this.bigFont.drawString(graphics, "GO", n5 >> 8, ((GameCanvas.screenWidth << 8) - w2 * (n5 >> 8)) / 2, ((GameCanvas.screenHeight << 8) - (n5 / 2)) / 2, n6, 0);
        }
    }

    public final void clearKeyAction(final int n) {
        this.aimDirection = 0;
    }

    /**
     * Any tap on the game-over screen quits. A touch also leaves keyboard aim.
     */
    public final void pointerPressed(final int n, final int n2) {
        if (this.state == 8) {
            this.quitRequested = true;
            return;
        }
        this.aimMode = 0;
        if (this.state != 2) {
            return;
        }
        this.selectedBall = this.touchesCueBall(n, n2);
        if (this.selectedBall == -1) {
            return;
        }
        this.cueX = n;
        this.cueY = n2;
        this.aiming = true;
    }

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
                    // The first fire press starts keyboard aim; the second shoots.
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

    public final void pointerDragged(final int cueX, final int cueY) {
        this.aimMode = 0;
        this.cueX = cueX;
        this.cueY = cueY;
        this.clampCue();
    }

    public final void pointerReleased(final int cueX, final int cueY) {
        this.aimMode = 0;
        this.cueX = cueX;
        this.cueY = cueY;
        this.clampCue();
        // Shoots only if the press began on the cue ball.
        if (this.aiming && this.selectedBall != -1) {
            this.releaseShot();
        }
        this.aiming = false;
    }

    /**
     * Clearing the sign bit gives 0 to 2147483647.
     */
    static final int randomPositive() {
        return rng.nextInt() & 2147483647;
    }

    private void buildSinTable() {
        // CORDIC angle steps in fixed point, 256 units per full turn
        int[] array = {131072, 77376, 40883, 20753, 10416, 5213, 2607, 1303, 651, 325, 162};
        PoolGame.sinTable[0] = 0;
        // Only the first quarter (indices 1..64, with 64 a right angle) is rotated out. Targets
        // run from 4096 to 262144 (64 << 12), which always selects the final branch, starting from
        // (1.0, 0).
        for (int j = 1; j < 65; ++j) {
            int target = j << 12;
            int n3;
            int n4;
            int n5;
            if (target > 262144) {
                n3 = 0;
                n4 = 4096;
                n5 = 64;
            } else if (target < -262144) {
                n3 = 0;
                n4 = -4096;
                n5 = -262144;
            } else {
                n3 = 4096;
                n4 = 0;
                n5 = 0;
            }
            int n2 = 4096;
            // Eleven rotations with the tangent halving each time. The sign of the remaining angle
            // picks the direction.
            for (int k = 0; k <= 10; ++k) {
                int n12 = array[k];
                int n13 = n3;
                if (target - n5 < 0) {
                    n3 += mul(n4, n2);
                    n4 -= mul(n13, n2);
                    n5 -= n12;
                } else {
                    n3 -= mul(n4, n2);
                    n4 += mul(n13, n2);
                    n5 += n12;
                }
                n2 >>= 1;
            }
            // cordicGain, 2487/4096 or about 0.607, cancels the length gain of the rotations.
            PoolGame.sinTable[j] = (short) mul(n4, this.cordicGain);
        }
        for (int l = 0; l < this.quarterTurn; ++l) {
            // Entry 65 + l copies 63 - l, so the values peak at 64 and return to 0 at 128.
            PoolGame.sinTable[l + 65] = PoolGame.sinTable[63 - l];
        }
        for (int n14 = 0; n14 < this.halfTurn; ++n14) {
            // The second half turn is the negated first half.
            PoolGame.sinTable[n14 + 128] = (short) (-PoolGame.sinTable[n14]);
        }
        // Entries 256..319 repeat 0..63, so a direct lookup of sinTable[i + 64] with i below 256
        // stays inside the array.
        System.arraycopy(PoolGame.sinTable, 0, PoolGame.sinTable, 256, 64);
    }

    /**
     * Fixed-point multiply with 12 fraction bits (4096 = 1.0). The long product avoids overflow
     * before the shift. Example: mul(8192, 6144) = 12288, that is 2.0 x 1.5 = 3.0.
     */
    public static final int mul(int n, int n2) {
        return (int) ((long) n * n2 >> 12);
    }

    /**
     * Fixed-point divide: the long division gives (n << 12) / n2. Example: div(4096, 8192) = 2048.
     * An n2 of zero throws ArithmeticException.
     */
    public static final int div(int n, int n2) {
        return (int) (((long) n << 12 << 12) / n2 >> 12);
    }

    /**
     * Eight Newton steps from the guess (n + 1.0) / 2, with no convergence test. Example:
     * sqrt(16384) runs 10240, 8396, 8194, 8192 = 2.0. For zero input the guess halves each step
     * but stays above zero, so div never sees zero.
     */
    public static final int sqrt(final int n) {
        int n2 = n + 4096 >> 1;
        for (int i = 0; i < 8; ++i) {
            n2 = n2 + div(n, n2) >> 1;
        }
        return n2;
    }

    /**
     * 256 steps per turn, 4096-scaled. The index wraps with & 0xFF, so negative and large angles
     * are fine, and sin(a + 64) is the cosine. Example: sin(64) is about 4096 and sin(192) about
     * -4096.
     */
    public static final int sin(final int n) {
        return PoolGame.sinTable[n & 0xFF];
    }
}
