package unnamed;

public final class Bot
{
  Vec2 position = new Vec2(); int radius; long lastUpdate;

  public Bot() {
    // A remainder of 100 keeps each percentage under 100 when randomPositive() is non-negative.
    setPosition(PoolGame.randomPositive() % 100, PoolGame.randomPositive() % 100);
    this.radius = PoolGame.bumperRadius;
    this.lastUpdate = 0L;
  }

  // px and py are percentages of the playfield; the result is stored in 20.12 fixed point
  public final void setPosition(int px, int py)
  {
    // Ranges are in whole units, since >> 12 drops the fraction. For example, 50 percent of a
    // 0..200 range gives 100, which is stored as 100 << 12.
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
