package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The table game as GameMenuCanvas runs it, played with keys and touches. */
public class GameTest
{
  @After
  public void stop() throws Exception
  {
    Phone.stop();
  }

  /** PLAY, CHOOSE the difficulty (0 EASY, 2 HARD), and wait for the table. */
  static void play(int difficulty) throws Exception
  {
    Phone.toMenu();
    playFrom(difficulty);
  }

  /** From the menu showing PLAY. */
  static void playFrom(int difficulty) throws Exception
  {
    Phone.open(0);
    Phone.waitState(Phone.LEVELSETTINGS);
    Phone.press(Phone.DOWN);
    for (int i = 0; i < difficulty; i++) Phone.press(Phone.RIGHT);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitState(Phone.GAME);
    waitTable(2);
  }

  /** From a running game: the pause menu's EXIT. */
  static void exitFromPause() throws Exception
  {
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitState(Phone.PAUSE);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
  }

  static void waitTable(int state) throws Exception
  {
    long end = System.currentTimeMillis() + 20000;
    // The menu enters GAME a moment before it creates the PoolGame.
    while (Phone.game() == null || Phone.gameInt("state") != state)
    {
      assertTrue("table state " + state, System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  /** Waits until the shot in flight has settled, or the game is over. */
  static void settle() throws Exception
  {
    long end = System.currentTimeMillis() + 20000;
    while (Phone.gameInt("moving") == 0 && Phone.gameInt("state") == 2)
    {
      assertTrue("the shot settles", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  static int[] cueBall() throws Exception
  {
    Object[] balls = (Object[]) Phone.get(Phone.game(), "balls");
    Object slot = ((Object[]) Phone.get(balls[0], "slots"))[0];
    int[] coords = (int[]) Phone.get(Phone.get(slot, "position"), "coords");
    return new int[] {coords[0] >> 12, coords[1] >> 12};
  }

  static int[] hiscores(int difficulty) throws Exception
  {
    return ((int[][]) Phone.get(Phone.engine(), "hiscores"))[difficulty];
  }

  @Test
  public void keysAimShootFoulToGameOverAndHiscore() throws Exception
  {
    play(2);
    assertEquals(2, ((Integer) Phone.get(Phone.engine(), "difficulty")).intValue());
    Phone.press(Phone.FIRE);
    assertEquals(1, Phone.gameInt("aimMode"));
    int angle = Phone.gameInt("aimX");
    Phone.press(Phone.LEFT);
    assertTrue(Phone.gameInt("aimX") < angle);
    Phone.press(Phone.RIGHT);
    int pull = Phone.gameInt("aimY");
    Phone.press(Phone.UP);
    assertTrue(Phone.gameInt("aimY") > pull);
    Phone.press(Phone.DOWN);
    int step = Math.abs(Phone.gameInt("aimY") - pull) + 4096;
    pull = Phone.gameInt("aimY");
    Phone.press('2'); // the digits aim too: 2 lengthens the pull
    assertTrue(Phone.gameInt("aimY") > pull);
    angle = Phone.gameInt("aimX");
    Phone.hold(Phone.RIGHT, 700); // repeats after 500 ms
    assertTrue(Phone.gameInt("aimX") - angle > 4 * step);
    Phone.hold(Phone.LEFT, 700);
    // The turn per frame follows the frame time, so the two holds need not cancel: aim straight up.
    Phone.set(Phone.game(), "aimX", Integer.valueOf(0));

    // Straight up from the cue ball of HARD the cue ball touches no ball: each shot is a foul.
    for (int lives = 2; lives >= 0; lives--)
    {
      Phone.press(Phone.FIRE);
      settle();
      assertEquals(lives, Phone.gameInt("lives"));
      assertEquals("FOUL", Phone.get(Phone.game(), "message"));
    }
    Phone.set(Phone.game(), "score", Integer.valueOf(150));
    Phone.press(Phone.FIRE);
    settle();
    waitTable(8); // GAME OVER
    assertEquals(145, Phone.gameInt("score"));
    Phone.press(Phone.FIRE);
    Phone.waitState(Phone.MENU);
    assertEquals(145, hiscores(2)[0]);
    assertEquals(100, hiscores(0)[0]);
  }

  @Test
  public void touchDragKeepsPullAndReleaseShoots() throws Exception
  {
    play(2);
    for (int lives = 2; lives >= -1; lives--)
    {
      int[] ball = cueBall();
      Phone.touch(ball[0], ball[1]);
      Phone.drag(ball[0], ball[1] + 120);
      assertEquals(128 / 2, Phone.gameInt("cueY") - ball[1]);
      Phone.drag(ball[0], ball[1] + 2);
      assertEquals(128 / 8, Phone.gameInt("cueY") - ball[1]);
      Phone.release(ball[0], ball[1] + 30);
      assertEquals(0, Phone.gameInt("moving"));
      Thread.sleep(200);
      assertTrue("the cue ball runs up, away from the drag", cueBall()[1] < ball[1]);
      settle();
      if (lives >= 0) assertEquals(lives, Phone.gameInt("lives"));
    }
    waitTable(8);
    Phone.tap(60, 60);
    Phone.waitState(Phone.MENU);
  }

  @Test
  public void pauseContinueHelpExit() throws Exception
  {
    play(0);
    Object session = Phone.game();
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitState(Phone.PAUSE);
    Phone.press(Phone.FIRE); // CONTINUE
    Phone.waitState(Phone.GAME);
    assertSame(session, Phone.game());
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitState(Phone.PAUSE);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE); // HELP
    Phone.waitState(Phone.HELP);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitState(Phone.PAUSE);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE); // EXIT
    Phone.waitState(Phone.MENU);
    assertNull(Phone.game());
  }

  @Test
  public void clearedRoundAsksToConnect() throws Exception
  {
    play(0);
    Object[] balls = (Object[]) Phone.get(Phone.game(), "balls");
    for (int i = 1; i < balls.length; i++) Phone.set(balls[i], "enabled", Boolean.FALSE);
    waitTable(3); // WELL DONE
    assertEquals(80, Phone.gameInt("score")); // the bonus of 8 pays 10 a unit
    Phone.waitState(Phone.CONNECT);
    assertEquals(1, ((int[]) Phone.get(Phone.engine(), "levelBestScores"))[0]);
    assertEquals(Phone.LEVELSETTINGS, ((Integer) Phone.get(Phone.engine(), "pendingMenuState")).intValue());
    assertNotNull(Phone.engine());
  }
}
