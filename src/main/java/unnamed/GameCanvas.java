/*
 * Full-screen canvas that drives the game loop. The first paint sets the screen size, creates the
 * GameMenuCanvas engine and starts a thread that repaints about every 20 ms. Each paint works out
 * newly pressed and released key bits, averages the frame time and lets the engine render. The
 * engine's return value either asks for a fresh engine in a given state or, as -1, ends the loop,
 * after which the thread quits the MIDlet. Key codes become bit masks in the static keys field,
 * and key and pointer events are passed to the current engine.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
  public static int screenWidth;
  public static int screenHeight;
  public static int keys;
  public static int pressed;
  public static int prevKeys;
  public static int released;
  public static char keyChar;
  private volatile Thread renderThread = null;
  public GameMenuCanvas engine;
  private long lastFrameTime = 0L;
  private int pendingState = 0;
  private int[] frameTimes;

  public GameCanvas()
  {
    setFullScreenMode(true);
    this.frameTimes = new int[16];
  }

  protected final void hideNotify()
  {
    GameMIDlet.paused = true;
  }

  protected final void paint(Graphics g)
  {
    // Setup happens on the first paint, when the size is still zero.
    if ((screenWidth == 0) || (screenHeight == 0))
    {
      screenWidth = 128; screenHeight = 160;
      if ((screenWidth <= 0) || (screenHeight <= 0))
      {
        screenWidth = getWidth();
        screenHeight = getHeight();
      }

      this.engine = new GameMenuCanvas(0);

      this.lastFrameTime = System.currentTimeMillis();

      this.renderThread = new Thread(this);
      this.renderThread.start();
    }

    if (this.engine == null) return;
    long currentTime; if (this.pendingState > 0)
    {
      // the engine asked for a new state: replace it
      this.engine = null;
      System.gc();
      this.engine = new GameMenuCanvas(this.pendingState);
      currentTime = System.currentTimeMillis();
      // Backdating by 1 ms gives a rawDt of at least 1, so the new engine renders on this same
      // paint.
      this.lastFrameTime = (currentTime - 1L);
    } else {
      currentTime = System.currentTimeMillis();
    }
    // Bits that changed since the last frame: prevKeys 0x8 and keys 0xC give pressed 0x4 and
    // released 0.
    pressed = keys & (keys ^ prevKeys);
    released = prevKeys & (prevKeys ^ keys);
    prevKeys = keys;

    int rawDt = (int)(currentTime - this.lastFrameTime);
    // Two paints in the same millisecond skip rendering and keep lastFrameTime, so the time
    // carries over.
    boolean doRender = rawDt > 0;

    if (doRender)
    {
      // average the frame time over the last 16 frames
      for (int iter = 0; iter < 15; iter++)
      {
        this.frameTimes[iter] = this.frameTimes[(iter + 1)];
      }
      this.frameTimes[15] = rawDt;

      int smoothedDt = 0;
      for (int iter = 0; iter < 16; iter++)
      {
        smoothedDt += this.frameTimes[iter];
      }
      // The history starts at zero, so early averages are low: the first 20 ms frame averages to
      // 20/16 = 1.
      smoothedDt /= 16;

      // A positive result asks for a new engine on the next paint, and -1 ends the loop.
      this.pendingState = this.engine.renderFrame(g, smoothedDt, rawDt);
      this.lastFrameTime = currentTime;
    }

    // -1 ends the game loop
    if (this.pendingState == -1)
    {
      this.engine = null;
      // Clearing renderThread makes run leave its loop and call quit.
      this.renderThread = null;
    }
  }

  public final void run()
  {
    Thread ct = Thread.currentThread();

    try
    {
      // The loop runs only while this thread is still renderThread. An exception, such as an
      // interrupted sleep, also ends it.
      while (ct == this.renderThread)
      {
        repaint();
        serviceRepaints();

        Thread.yield();
        // The sleep lets key and pointer events run between frames, and keeps frames at phone
        // speed: PoolGame's physics steps need frames of 2 ms or more.
        Thread.sleep(20L);
      }
    }
    catch (Exception localException) {}

    GameMIDlet.quit();
  }

  /**
   * Digits map to 0x200 and 0x400 to 0x40000, '#' to 0x100, '*' to 0x80, and the soft keys -21 and
   * -22 to 0x20 and 0x40. Other codes also get Canvas game-action bits: UP 0x8, DOWN 0x10, LEFT 2,
   * RIGHT 4, FIRE 1. So a digit that doubles as UP yields both bits, for example 0x800 | 0x8.
   */
  private int keyToMask(int keyCode)
  {
    int mask = 0;

    switch (keyCode)
    {
    case 49:
      mask |= 0x400; break;
    case 50:
      mask |= 0x800; break;
    case 51:
      mask |= 0x1000; break;
    case 52:
      mask |= 0x2000; break;
    case 53:
      mask |= 0x4000; break;
    case 54:
      mask |= 0x8000; break;
    case 55:
      mask |= 0x10000; break;
    case 56:
      mask |= 0x20000; break;
    case 57:
      mask |= 0x40000; break;
    case 48:
      mask |= 0x200; break;
    case 35:
      mask |= 0x100; break;
    case 42:
      mask |= 0x80; break;
    // soft keys are not checked for game actions
    case -21:
      return mask | 0x20;
    case -22:
      return mask | 0x40;
    }

    try
    {
      // getGameAction throws on an invalid code, and that is ignored here.
      switch (getGameAction(keyCode))
      {
      case 1:
        mask |= 0x8; break;
      case 6:
        mask |= 0x10; break;
      case 2:
        mask |= 2; break;
      case 5:
        mask |= 4; break;
      case 8:
        mask |= 1;
      }
    }
    catch (Exception e) {}

    // A code with no bit is a typed character: 0x100000, with the character in keyChar.
    if (mask == 0)
    {
      keyChar = (char) keyCode;
      mask = 0x100000;
    }
    return mask;
  }

  protected final void keyPressed(int keyCode)
  {
    int mask = keyToMask(keyCode);
    keys |= mask;

    if (this.engine != null) {
      this.engine.onKeyPressed(mask);
    }
  }

  protected final void keyReleased(int keyCode)
  {
    int mask = keyToMask(keyCode);
    // Releasing any typed character clears the single 0x100000 bit.
    keys &= ~mask;

    if (this.engine != null) {
      this.engine.onKeyReleased(mask);
    }
  }

  protected final void pointerPressed(int x, int y)
  {
    if (this.engine != null)
    {
      this.engine.onPointerPressed(x, y);
    }
  }

  protected final void pointerReleased(int x, int y)
  {
    if (this.engine != null)
    {
      this.engine.onPointerReleased(x, y);
    }
  }

  protected final void pointerDragged(int x, int y)
  {
    if (this.engine != null)
    {
      this.engine.onPointerDragged(x, y);
    }
  }

  /**
   * Returns null when the resource is missing or reading fails, and closes the stream it opened.
   */
  public static final byte[] readResource(String fname)
  {
    try
    {
      InputStream reader = fname.getClass().getResourceAsStream(fname);
      if (reader == null)
      {
        System.out.println("File not found! (" + fname + ")");
        return null;
      }

      byte[] data = readStream(reader);
      reader.close();
      return data;
    }
    catch (Exception e) {}

    return null;
  }

  /**
   * Each read copies all bytes so far into a new array. An empty stream gives an empty array and
   * an IOException gives null. The stream is not closed here.
   */
  public static final byte[] readStream(InputStream reader)
  {
    try
    {
      byte[] data = new byte[0];
      byte[] aux = new byte[1024];
      int read = 0;
      while ((read = reader.read(aux)) != -1)
      {
        byte[] old = data;
        data = new byte[old.length + read];
        System.arraycopy(old, 0, data, 0, old.length);
        System.arraycopy(aux, 0, data, old.length, read);
      }
      return data;
    }
    catch (Exception e) {}

    return null;
  }
}
