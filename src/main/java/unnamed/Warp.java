package unnamed;

/**
 * Three flags that the menu writes when a game starts or ends; nothing in the game reads them.
 */
public final class Warp
{
  public static boolean enabled;
  public static String name;
  public static boolean loaded;
}
