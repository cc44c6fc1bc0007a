/*
 * Fills a polygon with an active-edge scanline loop. Vertices are sorted by depth (Y, or X when
 * axes are swapped). At each scanline, edges whose end vertices are reached are added or removed,
 * and the active edges are sorted by position and filled in pairs. Each edge then moves by its
 * slope. Options are a per-line palette colour, blended span end pixels and a black outline. The
 * working arrays are instance state reused by every call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Scanline polygon filler working in 24.8 fixed point
public final class PolygonRenderer
{
  /**
   * Static, so they affect every instance.
   */
  public static boolean antialias = true;
  public static boolean outline = false;

  /**
   * When set, holds at least 256 entries, and the entry for ((pixel line + paletteOffset) & 0xFF)
   * replaces color on each line. End pixels still blend toward edgeColor.
   */
  public static int[] palette = null;
  public static int paletteOffset;
  private int[] xPos;
  private int[] slope;
  private int[] edgeIds;
  private int[] sortedIndex;
  private int[] starts;
  private int[] depths;
  private int edgeCount;

  /**
   * sortedIndex needs one slot per vertex and the edge arrays one per active edge, so maxEdges
   * must cover the vertex count.
   */
  public PolygonRenderer(int maxEdges)
  {
    this.xPos = new int[maxEdges];
    this.slope = new int[maxEdges];
    this.edgeIds = new int[maxEdges];
    this.sortedIndex = new int[maxEdges];
  }

  /**
   * Coordinates and clip edges are 24.8 fixed point, where 256 is one pixel. prevIndex and
   * nextIndex give each vertex's neighbours along the outline. Span end pixels are blended between
   * color and edgeColor.
   */
  public final void drawPolygon(Graphics g, int vertexCount, int[] X, int[] Y, int[] prevIndex, int[] nextIndex, int leftEdge, int topEdge, int rightEdge, int bottomEdge, int color, int edgeColor, int invAxes)
  {
    int r = (color & 0xFF0000) >> 16;
    int gb = (color & 0xFF00) >> 8;
    int b = color & 0xFF;

    int r_ = (edgeColor & 0xFF0000) >> 16;
    int gb_ = (edgeColor & 0xFF00) >> 8;
    int b_ = edgeColor & 0xFF;

    g.setColor(r, gb, b);
    int rightEdge_;
    int bottomEdge_;
    // with invAxes set the polygon is filled column by column instead of row by row
    int leftEdge_; if (invAxes == 0)
    {
      // starts is the axis along a span, and depths is the axis the scanlines step through.
      starts = X;
      depths = Y;
      rightEdge_ = rightEdge;
      bottomEdge_ = bottomEdge;
      leftEdge_ = leftEdge;
    }
    else
    {
      starts = Y;
      depths = X;
      rightEdge_ = bottomEdge;
      bottomEdge_ = rightEdge;
      leftEdge_ = topEdge;
      topEdge = leftEdge;
    }

    for (int v = 0; v < vertexCount; v++) this.sortedIndex[v] = v;
    sortIndices(vertexCount);
    this.edgeCount = 0;

    int v = 0;
    // Scanlines run one pixel (256) apart, sampled at h + 128 and clipped to the edges. With
    // depths 1000 to 3000 and wide clips, h goes from 872 to 2872, giving 8 lines at 872, 1128 ...
    // 2664.
    int loopFrom = topEdge > this.depths[this.sortedIndex[0]] - 128 ? topEdge : this.depths[this.sortedIndex[0]] - 128;
    int loopTo = bottomEdge_ < this.depths[this.sortedIndex[(vertexCount - 1)]] - 128 ? bottomEdge_ : this.depths[this.sortedIndex[(vertexCount - 1)]] - 128;

    for (int h = loopFrom; h <= loopTo; h += 256)
    {
      // update the active edge list with every vertex reached by this scanline
      while ((v < vertexCount) && (this.depths[this.sortedIndex[v]] <= h + 128))
      {
        int originalV = this.sortedIndex[v];
        int neighbour = prevIndex[originalV];

        // An edge is keyed by the vertex it leads to along prevIndex. Neighbours above the band
        // end the edge, and neighbours below start it. Edges lying within the band are skipped.
        if (this.depths[neighbour] <= h - 128)
          removeEdge(neighbour);
        else if (this.depths[neighbour] > h + 128)
          addEdge(neighbour, originalV, h);
        neighbour = nextIndex[originalV];

        if (this.depths[neighbour] <= h - 128)
          removeEdge(originalV);
        else if (this.depths[neighbour] > h + 128) {
          addEdge(originalV, neighbour, h);
        }
        v++;
      }
      sortEdges();

      if (palette != null)
      {
        int paletteColor = palette[(h >> 8) + paletteOffset & 0xFF];
        r = (paletteColor & 0xFF0000) >> 16;
        gb = (paletteColor & 0xFF00) >> 8;
        b = paletteColor & 0xFF;
        g.setColor(r, gb, b);
      }

      // fill between each pair of active edges
      for (int i = 0; i < this.edgeCount; i += 2)
      {
        // Moves the sample position back by half a pixel before clipping and drawing.
        int x1 = this.xPos[i] - 128;
        int x2 = this.xPos[(i + 1)] - 128;

        if (x1 < leftEdge_) x1 = leftEdge_;
        if (x2 > rightEdge_) { x2 = rightEdge_;
        }
        if (invAxes == 0)
        {
          if (x1 <= x2) {
            // The width excludes the pixel holding x2, which the blend step draws.
            g.fillRect(x1 >> 8, h >> 8, (x2 >> 8) - (x1 >> 8), 1);
          }
          if (antialias) {
            // The fraction of x1 sets the blend. At a fraction of 0x40, fx = 191, so the pixel is
            // about 75% color and 25% edgeColor. The x2 end uses its fraction directly.
            int fx = 255 - (x1 & 0xFF);

            g.setColor(((r - r_) * fx >> 8) + r_, ((gb - gb_) * fx >> 8) + gb_, ((b - b_) * fx >> 8) + b_);
            g.fillRect(x1 >> 8, h >> 8, 1, 1);

            fx = x2 & 0xFF;
            g.setColor(((r - r_) * fx >> 8) + r_, ((gb - gb_) * fx >> 8) + gb_, ((b - b_) * fx >> 8) + b_);
            g.fillRect(x2 >> 8, h >> 8, 1, 1);
            g.setColor(r, gb, b);
          }

          if (outline)
          {
            g.setColor(0);
            g.fillRect((x1 >> 8) - 1, h >> 8, 2, 1);
            g.fillRect(x2 >> 8, h >> 8, 2, 1);
            g.setColor(r, gb, b);
          }
        }
        else
        {
          if (x1 <= x2) {
            g.fillRect(h >> 8, x1 >> 8, 1, (x2 >> 8) - (x1 >> 8));
          }
          if (antialias) {
            int fx = 255 - (x1 & 0xFF);

            g.setColor(((r - r_) * fx >> 8) + r_, ((gb - gb_) * fx >> 8) + gb_, ((b - b_) * fx >> 8) + b_);
            g.fillRect(h >> 8, x1 >> 8, 1, 1);

            fx = x2 & 0xFF;
            g.setColor(((r - r_) * fx >> 8) + r_, ((gb - gb_) * fx >> 8) + gb_, ((b - b_) * fx >> 8) + b_);
            g.fillRect(h >> 8, x2 >> 8, 1, 1);
            g.setColor(r, gb, b);
          }

          if (outline)
          {
            g.setColor(0);
            g.fillRect(h >> 8, (x1 >> 8) - 1, 1, 2);
            g.fillRect(h >> 8, x2 >> 8, 1, 2);
            g.setColor(r, gb, b);
          }
        }
        // After sortEdges, slopes stay paired with their positions, so each edge steps along its
        // own line.
        this.xPos[i] += this.slope[i];
        this.xPos[(i + 1)] += this.slope[(i + 1)];
      }
    }
  }

  /**
   * A linear search by id, where an id not present is ignored. The later entries shift down and
   * keep their order.
   */
  private void removeEdge(int id)
  {
    boolean found = false;

    int e;
    for (e = 0; e < this.edgeCount; e++)
    {
      if (this.edgeIds[e] == id)
      {
        found = true;
        break;
      }
    }

    if (!found) return;

    this.edgeCount -= 1;

    System.arraycopy(this.xPos, e + 1, this.xPos, e, this.edgeCount - e);
    System.arraycopy(this.slope, e + 1, this.slope, e, this.edgeCount - e);
    System.arraycopy(this.edgeIds, e + 1, this.edgeIds, e, this.edgeCount - e);
  }

  /**
   * Appends the edge between id1 and id2, keyed by id1, with its span position at depth scanline
   * + 128.
   */
  private void addEdge(int id1, int id2, int scanline)
  {
    int topStart;
    int topDepth;
    int bottomStart;
    int bottomDepth;
    // order the end points by depth
    if (this.depths[id1] < this.depths[id2])
    {
      topStart = this.starts[id1];
      topDepth = this.depths[id1];
      bottomStart = this.starts[id2];
      bottomDepth = this.depths[id2];
    }
    else
    {
      topStart = this.starts[id2];
      topDepth = this.depths[id2];
      bottomStart = this.starts[id1];
      bottomDepth = this.depths[id1];
    }

    int edgeSlope;
    // Slope is the change in start per scanline, (Δstart << 8) / Δdepth: start 0→512 over depth
    // 0→1024 gives 128, half a pixel per line. The depths always differ, because addEdge is only
    // called when one end is at or above h + 128 and the other below it.
    this.slope[this.edgeCount] = (edgeSlope = (bottomStart - topStart << 8) / (bottomDepth - topDepth));
    this.xPos[this.edgeCount] = ((edgeSlope * (scanline + 128 - topDepth) >> 8) + topStart);
    this.edgeIds[this.edgeCount] = id1;

    this.edgeCount += 1;
  }

  /**
   * Bubble sort by ascending depth, and equal depths keep their order.
   */
  private void sortIndices(int vertexCount)
  {
    boolean loop = true;
    while (loop)
    {
      loop = false;

      for (int v = 0; v < vertexCount - 1; v++)
      {
        if (this.depths[this.sortedIndex[v]] > this.depths[this.sortedIndex[(v + 1)]])
        {
          int i = this.sortedIndex[(v + 1)];
          this.sortedIndex[(v + 1)] = this.sortedIndex[v];
          this.sortedIndex[v] = i;
          loop = true;
        }
      }
    }
  }

  /**
   * Bubble sort by position that moves slope and id along with it, so entries i and i+1 bound one
   * span. The order from the previous line is usually nearly sorted, so few passes are needed.
   */
  private void sortEdges()
  {
    boolean loop = true;
    while (loop)
    {
      loop = false;

      for (int i = 0; i < this.edgeCount - 1; i++)
      {
        if (this.xPos[i] > this.xPos[(i + 1)])
        {
          int swap = this.xPos[(i + 1)];
          this.xPos[(i + 1)] = this.xPos[i];
          this.xPos[i] = swap;

          int swap_ = this.slope[(i + 1)];
          this.slope[(i + 1)] = this.slope[i];
          this.slope[i] = swap_;

          swap = this.edgeIds[(i + 1)];
          this.edgeIds[(i + 1)] = this.edgeIds[i];
          this.edgeIds[i] = swap;
          loop = true;
        }
      }
    }
  }
}
