package unnamed;

public final class Walker
{
  Vec2 position = new Vec2();
  int radius;

  public Walker() {
    // A remainder of 100 keeps each percentage under 100 when randomPositive() is non-negative.
    setPosition(PoolGame.randomPositive() % 100, PoolGame.randomPositive() % 100);
    this.radius = PoolGame.nailRadius;
  }

  // px and py are percentages of the playfield; the result is stored in 20.12 fixed point
  public final void setPosition(int px, int py)
  {
    // Ranges are in whole units. For example, 25 percent of a 0..400 range gives 100, which is
    // stored as 100 << 12.
    int xRange = (PoolGame.maxX >> 12) - (PoolGame.minX >> 12);
    int yRange = (PoolGame.maxY >> 12) - (PoolGame.minY >> 12);
    px *= xRange;
    py *= yRange;
    px /= 100;
    py /= 100;
    px += (PoolGame.minX >> 12);
    py += (PoolGame.minY >> 12);
    this.position.coords[0] = (px << 12);
    this.position.coords[1] = (py << 12);
  }
}
