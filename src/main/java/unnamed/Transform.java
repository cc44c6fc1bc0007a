/*
 * Holds an object's current position, previous position and velocity as three separate Vec2
 * values, each created with the object.
 */
package unnamed;

public final class Transform
{
  public Vec2 position;
  public Vec2 lastPosition;
  public Vec2 velocity;

  public Transform()
  {
    this.position = new Vec2();
    this.lastPosition = new Vec2();
    this.velocity = new Vec2();
  }
}
