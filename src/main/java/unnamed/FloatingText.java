/*
 * Shows a "+value" score that rises and darkens, timed from PoolGame.elapsed. start activates it
 * and draw deactivates it when time runs out. x and y are in 8-bit fixed point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FloatingText
{
  public int active;
  public int x;
  public int y;
  public long startTime;
  public int value;

  public final void start(int ox1, int oy1, int val1)
  {
    this.startTime = PoolGame.elapsed;
    this.x = ox1;
    this.y = oy1;
    this.value = val1;
    this.active = 1;
  }

  // rises and fades out, then deactivates itself
  public final void draw(Graphics g)
  {
    // One step is 4 elapsed units, and the text ends after 512 steps. Each step raises it by 8/256
    // px. The grey falls one level every two steps: at step 511, c = 255 - 255 = 0.
    int timeDif = (int)(PoolGame.elapsed - this.startTime) >> 2;
    if (timeDif >= 512) {
      this.active = 0;
      return;
    }
    int t = this.x;
    int t2 = this.y - timeDif * 8;
    int c = 255 - timeDif / 2;

    g.setColor(c, c, c);
    g.drawString("+" + this.value, t >> 8, t2 >> 8, 20);
  }
}
