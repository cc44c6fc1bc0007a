package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Images built from PNG bytes, and the loader that reads them and keeps records in RMS.
 */
public final class Media
{
  public static final class Animation
  {
    private Image image;

    public Animation(byte[] png)
    {
      this.image = Image.createImage(png, 0, png.length);
    }

    public final int getWidth()
    {
      return this.image.getWidth();
    }

    public final int getHeight()
    {
      return this.image.getHeight();
    }

    public final void draw(Graphics g, int x, int y)
    {
      g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
    }
  }

  public static final class AnimationLoader
  {
    /** Reads the PNG resource name; the flag is not used. */
    public static Animation load(String name, boolean unused)
    {
      return new Animation(GameCanvas.readResource(name));
    }

    /** Returns the first record of the store name, or null when there is none yet. */
    public static byte[] readRecord(String name)
    {
      try
      {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try
        {
          return store.getNumRecords() > 0 ? store.getRecord(1) : null;
        }
        finally
        {
          store.closeRecordStore();
        }
      }
      catch (Exception e)
      {
        return null;
      }
    }

    /** Keeps data as the first record of the store name, creating it when needed. */
    public static void writeRecord(String name, byte[] data)
    {
      try
      {
        RecordStore store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() == 0)
        {
          store.addRecord(data, 0, data.length);
        }
        else
        {
          store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
      }
      catch (Exception e)
      {
      }
    }
  }
}
