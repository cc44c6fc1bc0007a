/*
 * Runs the game in the headless emulator from its logo through the title and menu to the help
 * screen and back, checking the help text on the way.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
  @Test
  public void logoTitleMenuAndHelp() throws Exception
  {
    Phone.start();
    Phone.waitState(50); // the title, after the logo
    Phone.press(Phone.FIRE);
    Phone.waitState(3); // the menu
    // Five presses down from PLAY reach the sixth menu item, which opens HELP.
    for (int i = 0; i < 5; i++) Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitState(7); // HELP
    assertEquals("HELP", Phone.get(Phone.engine(), "title"));
    Object text = Phone.get(Phone.engine(), "textPanel");
    assertTrue(((String) Phone.get(text, "text")).contains("HOW TO PLAY"));
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitState(3);
    Phone.stop();
  }
}
