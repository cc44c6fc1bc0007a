/*
 * Entry point of the MIDlet. The first startApp creates the GameCanvas and shows it, while a later
 * startApp and pauseApp only set paused. quit, called when the canvas thread ends, goes through
 * destroyApp to notifyDestroyed.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
  public static GameMIDlet instance;
  public static GameCanvas canvas;
  public static boolean paused = false;
  private boolean firstStart = true;

  public GameMIDlet() {
    instance = this;
  }

  protected final void startApp()
  {
    if (this.firstStart)
    {
      this.firstStart = false;

      canvas = new GameCanvas();
      Display.getDisplay(instance).setCurrent(canvas);
    }
    else { paused = true;
    }
  }

  protected final void pauseApp() {
    paused = true;
  }

  protected final void destroyApp(boolean unconditional)
  {
    canvas = null;

    notifyDestroyed();
  }

  public static final void quit()
  {
    instance.destroyApp(false);
  }
}
