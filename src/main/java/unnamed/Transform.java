package unnamed;

public final class Transform
{
  public Vec2 position;
  public Vec2 velocity;
  public Vec2 rotation;

  /**
   * All three vectors are allocated here, so none of them starts out null.
   */
  public Transform()
  {
    this.position = new Vec2();
    this.velocity = new Vec2();
    this.rotation = new Vec2();
  }
}
