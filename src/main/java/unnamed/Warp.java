package unnamed;

/**
 * Level-warp flags that the menu clears when a game starts or ends; nothing reads them yet.
 */
public final class Warp
{
  public static boolean enabled;
  public static String name;
  public static boolean loaded;
}
