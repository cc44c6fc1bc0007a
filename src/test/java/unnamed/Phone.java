package unnamed;

import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs unnamed.GameMIDlet in MicroEmulator's headless emulator, on the project's device, the way
 * the start command runs it, and presses its keys. The MIDlet's classes come from the emulator's
 * MIDlet class loader, so they are reached by reflection.
 */
final class Phone
{
  static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -21, SOFT_RIGHT = -22;

  /** GameMenuCanvas states. */
  static final int MENU = 3, GAME = 4, HISCORES = 5, ABOUT = 6, HELP = 7, OPTIONS = 8, CONNECTING = 11, ADVERT = 12,
      CONNECT = 13, LOGON = 14, REGISTER1 = 15, REGISTER2 = 16, SHOWERROR = 17, REGISTERRESULT = 18, LOGONRESULT = 19,
      NEWHISCORE = 21, TIMEOUT = 23, PAUSE = 25, LEVELINFO = 26, HISCOREPROGRESS = 28, SHARE = 30, FRIEND = 31,
      FRIENDRESULT = 32, LEVELSETTINGS = 33, LEVELRESULT = 34, RATE = 35, RATERATING = 36, RATEPROGRESS = 37, TITLE = 50;

  private static boolean booted;

  static Object midlet;

  /** Starts a new GameMIDlet, with new classes and no saved settings, on the emulator of this JVM. */
  static void start() throws Exception
  {
    try
    {
      javax.microedition.rms.RecordStore.deleteRecordStore("settings");
    }
    catch (Exception e)
    {
    }
    restart();
  }

  /** Starts a new GameMIDlet that finds the settings the last one saved. */
  static void restart() throws Exception
  {
    if (!booted)
    {
      booted = true;
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[] {"--quiet", "--device", "device/device.xml", "unnamed.GameMIDlet"});
    }
    else
    {
      // The emulator shows its launcher once a MIDlet has ended; the next MIDlet starts after that.
      long end = System.currentTimeMillis() + 3000;
      while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) Thread.sleep(20);
      common().initMIDlet(true);
    }
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end)
    {
      Object m = MIDletBridge.getCurrentMIDlet();
      if (m != null && m != midlet && m.getClass().getName().equals("unnamed.GameMIDlet") && engine(m) != null)
      {
        midlet = m;
        return;
      }
      Thread.sleep(20);
    }
    throw new AssertionError("the MIDlet did not start");
  }

  /** Starts the MIDlet and goes on from the title to the menu. */
  static void toMenu() throws Exception
  {
    start();
    waitState(TITLE);
    press(FIRE);
    waitState(MENU);
  }

  /** Opens the item of the main menu, counted from PLAY, while the menu shows PLAY. */
  static void open(int item) throws Exception
  {
    for (int i = 0; i < item; i++) press(DOWN);
    press(FIRE);
  }

  /** The running PoolGame. */
  static Object game() throws Exception
  {
    return get(engine(), "gameSession");
  }

  static int gameInt(String name) throws Exception
  {
    return ((Integer) get(game(), name)).intValue();
  }

  static void hold(int keyCode, long ms) throws Exception
  {
    display().keyPressed(keyCode);
    Thread.sleep(ms);
    display().keyReleased(keyCode);
    Thread.sleep(40);
  }

  /** Waits until the MIDlet has ended. */
  static void waitEnded() throws Exception
  {
    long end = System.currentTimeMillis() + 5000;
    while (!ended() && System.currentTimeMillis() < end) Thread.sleep(20);
    if (!ended()) throw new AssertionError("the MIDlet did not end");
  }

  /** True when the MIDlet has ended. */
  static boolean ended() throws Exception
  {
    return midlet.getClass().getField("canvas").get(null) == null;
  }

  /** Ends the MIDlet as its game loop ends it. */
  static void stop() throws Exception
  {
    Object canvas = midlet.getClass().getField("canvas").get(null);
    if (canvas != null) set(canvas, "renderThread", null);
    long end = System.currentTimeMillis() + 5000;
    while (midlet.getClass().getField("canvas").get(null) != null && System.currentTimeMillis() < end)
    {
      Thread.sleep(20);
    }
  }

  private static Object engine(Object m) throws Exception
  {
    Object canvas = m.getClass().getField("canvas").get(null);
    return canvas == null ? null : get(canvas, "engine");
  }

  /** The GameMenuCanvas running now. */
  static Object engine() throws Exception
  {
    return engine(midlet);
  }

  static int state() throws Exception
  {
    return ((Integer) get(engine(), "state")).intValue();
  }

  /** Waits until the menu shows the state and no transition runs. */
  static void waitState(int state) throws Exception
  {
    waitState(state, 15000);
  }

  static void waitState(int state, long timeout) throws Exception
  {
    long end = System.currentTimeMillis() + timeout;
    while (System.currentTimeMillis() < end)
    {
      Object e = engine();
      if (e != null && state() == state && !((Boolean) get(e, "transitioning")).booleanValue()) return;
      Thread.sleep(20);
    }
    throw new AssertionError("state " + state + " not reached, state is " + state());
  }

  private static DisplayAccess display()
  {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static void press(int keyCode) throws Exception
  {
    display().keyPressed(keyCode);
    Thread.sleep(40);
    if (display() != null) display().keyReleased(keyCode); // a key that ends the MIDlet has no release
    Thread.sleep(40);
  }

  static void tap(int x, int y) throws Exception
  {
    touch(x, y);
    release(x, y);
  }

  static void touch(int x, int y) throws Exception
  {
    display().pointerPressed(x, y);
    Thread.sleep(40);
  }

  static void drag(int x, int y) throws Exception
  {
    display().pointerDragged(x, y);
    Thread.sleep(40);
  }

  static void release(int x, int y) throws Exception
  {
    display().pointerReleased(x, y);
    Thread.sleep(40);
  }

  /** The colour of a pixel of the phone's screen. */
  static int pixel(int x, int y) throws Exception
  {
    Object context = field(org.microemu.app.Common.class, "emulatorContext").get(common());
    org.microemu.app.ui.noui.NoUiDisplayComponent component =
        (org.microemu.app.ui.noui.NoUiDisplayComponent) ((org.microemu.EmulatorContext) context).getDisplayComponent();
    int[] rgb = new int[1];
    component.getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  private static org.microemu.app.Common common() throws Exception
  {
    return (org.microemu.app.Common) field(org.microemu.app.Common.class, "instance").get(null);
  }

  /** Calls a method of the MIDlet's objects by name. */
  static Object call(Object o, String name, Object... args) throws Exception
  {
    Class c = o instanceof Class ? (Class) o : o.getClass();
    for (java.lang.reflect.Method m : c.getDeclaredMethods())
    {
      if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
      {
        m.setAccessible(true);
        try
        {
          return m.invoke(o instanceof Class ? null : o, args);
        }
        catch (java.lang.reflect.InvocationTargetException e)
        {
          throw (Exception) e.getCause();
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** A static field of one of the MIDlet's classes. */
  static Object getStatic(String className, String name) throws Exception
  {
    return field(midlet.getClass().getClassLoader().loadClass("unnamed." + className), name).get(null);
  }

  static Object get(Object o, String name) throws Exception
  {
    return field(o.getClass(), name).get(o);
  }

  static void set(Object o, String name, Object value) throws Exception
  {
    field(o.getClass(), name).set(o, value);
  }

  private static Field field(Class c, String name) throws Exception
  {
    for (; c != null; c = c.getSuperclass())
    {
      try
      {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      }
      catch (NoSuchFieldException e)
      {
      }
    }
    throw new NoSuchFieldException(name);
  }
}
