package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

/** The rules of PoolGame on a 128x160 screen, without the emulator. */
public class TableRulesTest
{
  private PoolGame game;

  @Before
  public void table() throws Exception
  {
    GameCanvas.screenWidth = 128;
    GameCanvas.screenHeight = 160;
    game = new PoolGame(0);
    call("resetGame"); // the layout "3,2,50,80,0,50,30,1,0,1,20,50"
    // the sizes the loading step takes from 8 px balls and bumpers and 4 px nails
    PoolGame.cushionZone = (4 << 12) * 12 / 11 + 8192;
    PoolGame.ballRadius = (4 << 12) * 12 / 11 * 7 / 8;
    PoolGame.nailRadius = (2 << 12) * 7 / 8;
    PoolGame.bumperRadius = (4 << 12) * 7 / 8;
    PoolGame.prevDelta = 2048;
    PoolGame.delta = 2048;
  }

  private Object call(String name, Object... args) throws Exception
  {
    return Phone.call(game, name, args);
  }

  private int nextState() throws Exception
  {
    return ((Integer) Phone.get(game, "nextState")).intValue();
  }

  /** Puts ball i at a percentage of the table, moving by (dx, dy) pixels a frame. */
  private void place(int i, int px, int py, int dx, int dy)
  {
    game.balls[i].spawnAt(px, py);
    Vec2 p = game.balls[i].slots[0].position;
    p.coords[0] = p.coords[0] >> 12 << 12;
    p.coords[1] = p.coords[1] >> 12 << 12;
    game.balls[i].slots[0].lastPosition = new Vec2(p.coords[0] - (dx << 12), p.coords[1] - (dy << 12));
  }

  private int x(int i)
  {
    return game.balls[i].slots[0].position.coords[0];
  }

  private int y(int i)
  {
    return game.balls[i].slots[0].position.coords[1];
  }

  private void frames(int n)
  {
    for (int i = 0; i < n; i++) game.applyShot(2048, 2048);
  }

  @Test
  public void levelParsing() throws Exception
  {
    call("parseLevel", "5,3,50,80,0,30,30,1,70,30,2,2,50,40,50,60,1,50,20");
    assertEquals(5, game.bonus);
    assertEquals(3, game.balls.length);
    assertEquals(2, game.balls[2].variant);
    assertEquals(2, game.nails.length);
    assertEquals(1, game.bumpers.length);
    // 50% across 10..118 px and 20% down 8..152 px
    assertEquals((10 + 54) << 12, game.bumpers[0].position.coords[0]);
    assertEquals((8 + 28) << 12, game.bumpers[0].position.coords[1]);
    assertEquals(50, game.startX);
    assertEquals(80, game.startY);
    call("parseLevel", "");
    assertEquals(3, game.balls.length);
    try
    {
      call("parseLevel", "3,2,50");
      fail("too few numbers");
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
    }
  }

  @Test
  public void shotMovesTheCueBallAwayFromTheCue()
  {
    int bx = x(0) >> 12, by = y(0) >> 12;
    game.cueX = bx;
    game.cueY = by + 30;
    game.releaseShot();
    assertEquals(0, game.moving);
    int before = y(0);
    frames(5);
    assertTrue(y(0) < before - (5 << 12));
    assertEquals(bx, x(0) >> 12);
    game.releaseShot(); // ignored while the shot runs
    assertEquals(0, game.moving);
    game.step(null, 1, 1); // a frame too short for a step
    assertEquals(2048, PoolGame.delta); // the next frame divides by it
  }

  @Test
  public void cushionsBounceAndPocketsPayTheirValue()
  {
    place(1, 90, 30, 4, 0); // right cushion, away from the pockets
    frames(3);
    assertTrue(game.balls[1].enabled);
    assertTrue("bounced back", x(1) < game.balls[1].slots[0].lastPosition.coords[0]);
    assertEquals(0, game.score);

    place(1, 90, 50, 4, 0); // right middle pocket, worth 2
    frames(3);
    assertFalse(game.balls[1].enabled);
    assertEquals(20, game.score);

    game.balls[1].enabled = true;
    place(1, 5, 90, 0, 4); // bottom cushion near its end, worth 1
    frames(4);
    assertFalse(game.balls[1].enabled);
    assertEquals(30, game.score);
  }

  @Test
  public void bumperLightsAndAddsTen()
  {
    place(1, 20, 40, 0, 3); // runs down onto the bumper at 20,50
    frames(10);
    assertTrue(game.balls[1].bumped);
    assertEquals(PoolGame.elapsed, game.bumpers[0].lastUpdate);
    game.scoreBall(1, 2);
    assertEquals(30, game.score);
    assertTrue(game.ballPocketed);
    assertEquals(1, game.effects[0].active); // "+3" floats up
    assertEquals(3, game.effects[0].value);
  }

  @Test
  public void foulsCostPointsAndLivesThenEndTheGame() throws Exception
  {
    game.score = 12;
    game.moving = 0; // a shot that touched no ball
    game.foul = false;
    game.checkShotEnd();
    assertEquals(7, game.score);
    assertEquals(2, game.lives);
    assertEquals("FOUL", game.message);
    assertEquals(1, game.moving);

    game.moving = 0;
    game.foul = true; // the cue ball hit a ball
    game.checkShotEnd();
    assertEquals(2, game.lives);

    game.bonus = 3;
    game.scoreBall(0, 1); // the cue ball is pocketed
    assertEquals(0, game.bonus);
    assertEquals(1, game.lives);
    assertFalse(game.balls[0].enabled);
    game.checkRoundEnd(); // it comes back at its start once the shot settled
    assertTrue(game.balls[0].enabled);

    game.lives = 0;
    game.moving = 0;
    game.foul = false;
    game.checkShotEnd();
    assertEquals(8, nextState()); // GAME OVER
  }

  @Test
  public void clearedTablePaysTheBonusAndEndsTheRound() throws Exception
  {
    game.checkRoundEnd();
    assertEquals(0, game.score);
    game.balls[1].variant = 7; // a fake ball needs no pocketing
    game.checkRoundEnd();
    assertEquals(30, game.score);
    assertEquals(3, nextState()); // WELL DONE
  }

  @Test
  public void pullStaysBetweenItsLimits() throws Exception
  {
    int bx = x(0) >> 12, by = y(0) >> 12;
    game.selectedBall = 0;
    game.pointerDragged(bx, by + 100);
    assertEquals(by + 64, game.cueY); // half the screen width
    game.pointerDragged(bx + 3, by + 4); // 5 px, lengthened to 16 in the same direction
    assertEquals(by + 12, game.cueY);
    assertEquals(bx + 9, game.cueX);

    Phone.set(game, "state", Integer.valueOf(2));
    game.handleKey(1); // fire starts keyboard aim
    for (int i = 0; i < 40; i++) game.handleKey(8);
    assertEquals(PoolGame.maxPull, game.aimY);
    for (int i = 0; i < 80; i++) game.handleKey(16);
    assertEquals(PoolGame.minPull, game.aimY);
    game.aimY = PoolGame.maxPull;
    game.lastKeyTime = PoolGame.elapsed - 600; // down held past the repeat delay
    for (int i = 0; i < 80; i++) game.repeatKeyMove();
    assertEquals(PoolGame.minPull, game.aimY);
  }

  @Test
  public void fixedPointHelpers()
  {
    assertEquals(12288, PoolGame.mul(8192, 6144));
    assertEquals(2048, PoolGame.div(4096, 8192));
    assertEquals(8192, PoolGame.sqrt(16384));
    assertTrue(Math.abs(PoolGame.sin(64) - 4096) < 8);
    assertTrue(Math.abs(PoolGame.sin(192) + 4096) < 8);
    assertEquals(PoolGame.sin(0), PoolGame.sin(256));
    Vec2 v = new Vec2(3 << 12, 4 << 12);
    v.normalize();
    assertTrue(Math.abs(v.coords[0] - 2458) < 8 && Math.abs(v.coords[1] - 3277) < 8);
    Vec2 ball = new Vec2(4096, -4096);
    ball.reflect(new Vec2(4096, 0)); // along the axis stays, across it flips
    assertEquals(4096, ball.coords[0]);
    assertEquals(4096, ball.coords[1]);
  }
}
