/*
 * Drives the MIDlet's menu screens through Phone, which presses keys, taps and drags, and reads or
 * writes the engine's fields by reflection. Each test starts from the title or the menu and checks
 * the fields a screen leaves behind. Helpers such as toRegister, enter, digits and value chain key
 * presses and reads that OnlineTest reuses. Scroll positions are compared shifted left by 8, as
 * the engine keeps them, so 40 << 8 is a 40 pixel step. Some tests stop and restart the phone to
 * show that settings and hiscores come back from the record store.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;

/** The menus, settings, hiscores, help, about, saved data, sound and text entry. */
public class MenuTest
{
  @After
  public void stop() throws Exception
  {
    // A test that exits the MIDlet, such as the EXIT of the main menu, has already ended it, so
    // stopping it again is skipped.
    if (!Phone.ended()) Phone.stop();
  }

  static int engineInt(String name) throws Exception
  {
    // Reads an int field of the menu engine by reflection; a field holding something other than an
    // Integer throws ClassCastException here.
    return ((Integer) Phone.get(Phone.engine(), name)).intValue();
  }

  static String value(int i) throws Exception
  {
    // The text that each field line of the open settings or form screen shows, by field index; the
    // tests read it to see what a key changed.
    return ((String[]) Phone.get(Phone.engine(), "currentValues"))[i];
  }

  /** Taps the middle of the menu line at raw index, where the menu scroll stands now. */
  static void tapLine(int index) throws Exception
  {
    // The menu lays its lines two font line heights apart.
    int lineStep = ((Integer) Phone.get(Phone.get(Phone.engine(), "menuFont"), "lineHeight")).intValue() * 2;
    int top = engineInt("menuTop"), bottom = engineInt("menuBottom");
    Phone.tap(64, index * lineStep - (engineInt("menuScrollPos") >> 8) + (bottom - top) / 2 + top);
  }

  @Test
  public void mainMenuWrapsSelectsByTapAndExits() throws Exception
  {
    Phone.toMenu();
    // The indexes below are taken relative to the opening selection, so the test does not depend
    // on where that line sits in the list.
    int first = engineInt("menuIndex");
    Phone.press(Phone.UP);
    assertEquals(first - 1, engineInt("menuIndex")); // EXIT, before PLAY in the ring
    Phone.press(Phone.DOWN);
    // The pause lets the scroll that follows the key presses come to rest, so the position tapLine
    // reads is the one drawn when the tap lands.
    Thread.sleep(800);
    tapLine(first + 1);
    assertEquals(first + 1, engineInt("menuIndex")); // a tap on another line selects it
    tapLine(first + 1); // a tap on the selected line opens it
    Phone.waitState(Phone.HISCORES);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitState(Phone.MENU);
    // A full turn of nine presses comes back to the line that was selected when HISCORES was
    // opened.
    for (int i = 0; i < 9; i++) Phone.press(Phone.DOWN); // round the ring to HISCORES
    // The right soft key opens the selected line, as a second tap on it does.
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitState(Phone.HISCORES);
    // FIRE leaves HISCORES, as the left soft key does.
    Phone.press(Phone.FIRE);
    Phone.waitState(Phone.MENU);
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE); // EXIT
    Phone.waitEnded();
  }

  @Test
  public void hiscoreListsSwitchAndScroll() throws Exception
  {
    Phone.toMenu();
    Phone.open(1);
    Phone.waitState(Phone.HISCORES);
    assertEquals("HISCORES (EASY)", Phone.get(Phone.engine(), "title"));
    // LEFT and RIGHT step through the three difficulty lists, and LEFT from EASY wraps round to
    // HARD.
    Phone.press(Phone.RIGHT);
    assertEquals("HISCORES (MEDIUM)", Phone.get(Phone.engine(), "title"));
    Phone.press(Phone.LEFT);
    Phone.press(Phone.LEFT);
    assertEquals("HISCORES (HARD)", Phone.get(Phone.engine(), "title"));
    // A tap on the header line also moves to the next list, from HARD round to EASY.
    Phone.tap(64, 4); // the header
    assertEquals("HISCORES (EASY)", Phone.get(Phone.engine(), "title"));
    // Each DOWN raises the scroll target by 40 pixels, and UP stops at 0 rather than going below
    // it.
    Phone.press(Phone.DOWN);
    assertEquals(40 << 8, engineInt("scrollTarget"));
    Phone.press(Phone.UP);
    Phone.press(Phone.UP);
    assertEquals(0, engineInt("scrollTarget"));
    // Dragging 20 pixels up scrolls the list 20 pixels down, following the finger.
    Phone.touch(60, 100);
    Phone.drag(60, 80);
    Phone.release(60, 80);
    assertEquals(20 << 8, engineInt("scrollTarget"));
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitState(Phone.MENU);
  }

  @Test
  public void settingsApplyOnlyWithTheRightSoftKey() throws Exception
  {
    Phone.toMenu();
    Phone.open(4);
    Phone.waitState(Phone.OPTIONS);
    assertEquals("OFF", value(0));
    // RIGHT turns SOUND FX on only in the screen's copy. Leaving with the left soft key discards
    // it, so soundFxIndex stays 0 and the screen shows OFF again when reopened.
    Phone.press(Phone.RIGHT);
    assertEquals("ON", value(0));
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitState(Phone.MENU);
    assertEquals(0, engineInt("soundFxIndex"));
    Phone.open(4);
    Phone.waitState(Phone.OPTIONS);
    assertEquals("OFF", value(0));
    // FIRE toggles the selected value, as RIGHT does.
    Phone.press(Phone.FIRE);
    assertEquals("ON", value(0));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitState(Phone.MENU);
    assertEquals(1, engineInt("soundFxIndex"));
    // Applying the setting also switches AudioManager on, and its play method checks that flag
    // before any sound.
    assertEquals(Boolean.TRUE, Phone.getStatic("AudioManager", "enabled"));
  }

  @Test
  public void helpAndAboutScrollByKeysAndDragWithABar() throws Exception
  {
    Phone.toMenu();
    Phone.open(5);
    Phone.waitState(Phone.HELP);
    // A WrappedText is built straight from its class, with the big menu font, so that line
    // breaking can be checked apart from the help screen.
    Object wrapped = Phone.midlet.getClass().getClassLoader().loadClass("unnamed.WrappedText").getConstructors()[0]
        .newInstance(Phone.get(Phone.engine(), "menuFontBig"), "AB^CD", 0, 0);
    // At a width of 1000 both words would fit on one line, so only the ^ in the text can put CD
    // below AB.
    Phone.call(wrapped, "setSize", 1000, 160);
    Object[] words = (Object[]) Phone.get(wrapped, "lines");
    assertTrue("the break comes after AB", (Integer) Phone.get(words[0], "y") < (Integer) Phone.get(words[1], "y"));
    // Three DOWN presses give 120, at 40 pixels each.
    for (int i = 0; i < 3; i++) Phone.press(Phone.DOWN);
    assertEquals(120 << 8, engineInt("scrollTarget"));
    Phone.press(Phone.UP);
    assertEquals(80 << 8, engineInt("scrollTarget"));
    Phone.touch(60, 100);
    Phone.drag(60, 90); // the text follows the finger
    assertEquals(90 << 8, engineInt("scrollTarget"));
    Phone.release(60, 90);
    // The bar is touched at the x that menuRight holds. There a drag moves the text against the
    // finger, from 90 back to 80.
    int bar = engineInt("menuRight");
    Phone.touch(bar, 100);
    Phone.drag(bar, 90); // the scroll bar moves the other way
    assertEquals(80 << 8, engineInt("scrollTarget"));
    Phone.release(bar, 90);
    int top = engineInt("menuTop"), bottom = engineInt("menuBottom");
    // The pause lets the view reach its scroll target before the bar's pixel is read.
    Thread.sleep(300);
    assertEquals(0x646464, Phone.pixel(bar, bottom - (bottom - top) / 8 - 2)); // the bar's track
    // A hundred DOWN presses reach the end of the text. One more leaves the target unchanged,
    // because it is clamped at the bottom.
    for (int i = 0; i < 100; i++) Phone.press(Phone.DOWN);
    int end = engineInt("scrollTarget");
    Phone.press(Phone.DOWN);
    assertEquals(end, engineInt("scrollTarget"));
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitState(Phone.MENU);

    // ABOUT scrolls by the same 40 pixel steps, and FIRE closes it.
    Phone.open(6);
    Phone.waitState(Phone.ABOUT);
    assertEquals("ABOUT", Phone.get(Phone.engine(), "title"));
    Phone.press(Phone.DOWN);
    assertEquals(40 << 8, engineInt("scrollTarget"));
    Phone.press(Phone.FIRE);
    Phone.waitState(Phone.MENU);
  }

  /** SETTINGS: SOUND FX ON, from the menu showing PLAY. */
  static void soundOn() throws Exception
  {
    Phone.open(4);
    Phone.waitState(Phone.OPTIONS);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitState(Phone.MENU);
  }

  @Test
  public void soundChoiceAndHiscoreSurviveARestart() throws Exception
  {
    Phone.toMenu();
    soundOn();
    // The game starts straight from the menu that the settings screen returned to.
    GameTest.playFrom(0);
    // Setting the score before leaving by the pause menu gives an EASY hiscore of 500.
    Phone.set(Phone.game(), "score", Integer.valueOf(500));
    GameTest.exitFromPause();
    Phone.waitState(Phone.MENU);
    // Stopping and restarting the MIDlet makes the engine read its settings record anew.
    Phone.stop();

    Phone.restart();
    assertEquals(1, engineInt("soundFxIndex"));
    // One game was started before the restart, so playCount reads 1.
    assertEquals(1, engineInt("playCount"));
    int[] easy = ((int[][]) Phone.get(Phone.engine(), "hiscores"))[0];
    assertEquals(500, easy[0]);
    // 500 went to the top, which pushed the earlier best of 100 to second place.
    assertEquals(100, easy[1]);
  }

  @Test
  public void soundEffectsPlayOnlyWhenOn() throws Exception
  {
    Phone.toMenu();
    // With sound off, moving through the menu leaves slot 0 of AudioManager's recent players
    // empty, because play returns before it makes a player.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.UP);
    assertNull(((Object[]) Phone.getStatic("AudioManager", "recentPlayers"))[0]);
    soundOn();
    // AudioManager drops any request that comes within 100 ms of the last one it accepted, so each
    // sound here is separated from the one before by a 150 ms pause.
    Thread.sleep(150);
    Phone.press(Phone.DOWN);
    assertPlaying("/ok");
    Phone.open(7); // seven down from HISCORES is PLAY
    Phone.waitState(Phone.LEVELSETTINGS);
    Thread.sleep(150);
    Phone.press(Phone.SOFT_LEFT);
    assertPlaying("/back");
    Phone.waitState(Phone.MENU);
    GameTest.playFrom(0);
    Thread.sleep(150);
    Phone.call(Phone.game(), "scoreBall", Integer.valueOf(1), Integer.valueOf(1)); // a ball in a pocket
    assertPlaying("/bonus");
    Thread.sleep(150);
    // No lives left, no foul and nothing moving lead the table to GAME OVER, which plays
    // /gameover.
    Phone.set(Phone.game(), "lives", Integer.valueOf(0));
    Phone.set(Phone.game(), "foul", Boolean.FALSE);
    Phone.set(Phone.game(), "moving", Integer.valueOf(0)); // a shot that touched nothing has settled
    GameTest.waitTable(8);
    assertPlaying("/gameover");
    Phone.press(Phone.FIRE);
    Phone.waitState(Phone.MENU);
    Phone.open(0);
    Phone.waitState(Phone.LEVELSETTINGS);
    Thread.sleep(150);
    Phone.press(Phone.SOFT_LEFT); // /back again: its player was closed to make room
    assertPlaying("/back");
    // openStream reopens an existing entry instead of adding one, so each name appears once, in
    // order of first use, with the .mid that play appends.
    assertArrayEquals(new String[] {"/ok.mid", "/back.mid", "/bonus.mid", "/gameover.mid"},
        (Object[]) Phone.getStatic("AudioManager", "streamNames"));
  }

  /** Waits for the player of the sound: the first one takes the MIDI system a while to open. */
  static void assertPlaying(String sound) throws Exception
  {
    // Polls for up to 10 seconds; a sound counts as playing once its name stands in slot 0 of the
    // recent names.
    long end = System.currentTimeMillis() + 10000;
    while (!sound.equals(((Object[]) Phone.getStatic("AudioManager", "recentNames"))[0]) && System.currentTimeMillis() < end)
    {
      Thread.sleep(20);
    }
    assertEquals(sound, ((Object[]) Phone.getStatic("AudioManager", "recentNames"))[0]);
    assertNotNull(((Object[]) Phone.getStatic("AudioManager", "recentPlayers"))[0]);
  }

  /** SHARE, then NEW USER, which opens REGISTER 1/2 for a player who never logged on. */
  static void toRegister() throws Exception
  {
    Phone.toMenu();
    Phone.open(2);
    Phone.waitState(Phone.SHARE);
    // FIRE on SHARE leads a player who is not logged on to CONNECT, where DOWN and FIRE pick NEW
    // USER.
    Phone.press(Phone.FIRE);
    Phone.waitState(Phone.CONNECT);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitState(Phone.REGISTER1);
  }

  static void digits(String s) throws Exception
  {
    // Each character is sent as its own key code, so digits go through the same path as the
    // keypad.
    for (char c : s.toCharArray()) Phone.press(c);
  }

  /** Edits the selected number: fire, the digits, and the right soft key. */
  static void enter(String number) throws Exception
  {
    // FIRE starts editing the selected field, and the right soft key ends the edit.
    Phone.press(Phone.FIRE);
    digits(number);
    Phone.press(Phone.SOFT_RIGHT);
  }

  @Test
  public void numbersCombosAndMultiTapLetters() throws Exception
  {
    toRegister();
    Phone.press(Phone.RIGHT); // COUNTRY cycles and fills in its code
    assertEquals("U.S.", value(0));
    assertEquals("1", value(1));
    Phone.press(Phone.LEFT);
    Phone.press(Phone.LEFT);
    // Two LEFT presses step back past the choice the field started on to U.K., whose code 44
    // replaces 1.
    assertEquals("U.K.", value(0));
    assertEquals("44", value(1));
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE); // edit COUNTRYCODE: at most 4 digits
    // Of 31999 only 3199 is kept. The left soft key then removes the last 9.
    digits("31999");
    assertEquals("3199", value(1));
    Phone.press(Phone.SOFT_LEFT); // deletes a digit
    assertEquals("319", value(1));
    Phone.press(Phone.SOFT_RIGHT);
    // inputLocked is false once the edit has ended.
    assertFalse(((Boolean) Phone.get(Phone.engine(), "inputLocked")).booleanValue());
    Phone.press(Phone.DOWN);
    enter("0612345678");
    assertEquals("0612345678", value(2));
    Phone.press(Phone.DOWN);
    // RIGHT on the fourth field picks F.
    Phone.press(Phone.RIGHT);
    assertEquals("F", value(3));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitState(Phone.REGISTER2);

    Phone.press(Phone.FIRE); // NAME takes letters by multi-tap
    // The name field starts as ---, and each press of the left soft key removes one of its
    // characters.
    for (int i = 0; i < 3; i++) Phone.press(Phone.SOFT_LEFT); // after clearing the "---" it shows
    // Three presses of 2 within the multi-tap time cycle A, B, C on one letter.
    digits("222");
    assertEquals("C", value(0));
    // After a second with no keys, the next 2 starts a new letter, A, and 33 then gives E.
    Thread.sleep(1000); // a pause starts the next letter
    digits("2");
    digits("33");
    assertEquals("CAE", value(0));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.RIGHT); // AGE steps within 16..99
    assertEquals("16", value(2));
    Phone.press(Phone.LEFT);
    assertEquals("16", value(2));
    Phone.press(Phone.RIGHT);
    assertEquals("17", value(2));
  }

  @Test
  public void typedCharactersEnterBackspaceAndClear() throws Exception
  {
    toRegister();
    Phone.press(Phone.RIGHT); // U.S., country code 1
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    digits("12345");
    // Backspace and the clear key -8 each remove one digit, so 12345 goes down to 123.
    Phone.press('\b');
    Phone.press(-8); // the clear key
    assertEquals("123", value(2));
    Phone.press('\n'); // Enter ends the entry
    assertFalse(((Boolean) Phone.get(Phone.engine(), "inputLocked")).booleanValue());
    Phone.press(Phone.FIRE); // editing again starts empty
    digits("1234567");
    Phone.press('\r');
    // A carriage return ends the entry, as a newline does.
    assertEquals("1234567", value(2));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitState(Phone.REGISTER2);
    Phone.press(Phone.FIRE);
    Phone.press(-8);
    Phone.press(-8);
    Phone.press(-8); // clears the "---" the field shows
    // Typed letters are stored upper case. The backspace removes the x, so b o x, backspace, b
    // gives BOB.
    Phone.press('b');
    Phone.press('o');
    Phone.press('x');
    Phone.press('\b');
    Phone.press('b');
    assertEquals("BOB", value(0));
    // keyChar in GameCanvas keeps the last character typed, in the case it was typed in.
    assertEquals(Character.valueOf('b'), Phone.getStatic("GameCanvas", "keyChar"));
  }

  @Test
  public void affiliateFileSetsIdAndTitleUrls() throws Exception
  {
    // af.dat is written where the classes are loaded from, so the MIDlet finds it as a resource
    // when it starts. It holds an id line, a web address and a WAP address, each ending in CR LF.
    File af = new File("target/classes/af.dat");
    FileOutputStream out = new FileOutputStream(af);
    out.write("17\r\nWWW.SHOP.EXAMPLE\r\nWAP.SHOP.EXAMPLE\r\n".getBytes("ISO-8859-1"));
    out.close();
    try
    {
      Phone.start();
      Phone.waitState(Phone.TITLE);
      // The pause lets the start-up after the title screen finish before the fields are read.
      Thread.sleep(300);
      assertEquals(17, engineInt("affiliateId"));
      assertEquals("WWW.SHOP.EXAMPLE", Phone.get(Phone.engine(), "websiteUrl"));
      assertEquals("WAP.SHOP.EXAMPLE", Phone.get(Phone.engine(), "wapUrl"));
    }
    finally
    {
      // The file is removed even when an assertion fails, so no other test starts with an
      // affiliate.
      af.delete();
    }
    Phone.stop();
    // Without the file, the id falls back to 0 and the web address to the built-in one.
    Phone.start();
    Phone.waitState(Phone.TITLE);
    Thread.sleep(300);
    assertEquals(0, engineInt("affiliateId"));
    assertEquals("WWW.ACMEPLAY.EXAMPLE", Phone.get(Phone.engine(), "websiteUrl"));
  }

  @Test
  public void hiscoresKeepTheirOrder() throws Exception
  {
    Phone.toMenu();
    Object menu = Phone.engine();
    // 55 enters the MEDIUM list (difficulty 1) below 60, and the lowest score, 20, falls off the
    // ten.
    assertEquals(Boolean.TRUE, Phone.call(menu, "insertHiscore", Integer.valueOf(55), Integer.valueOf(1)));
    assertArrayEquals(new int[] {100, 90, 80, 70, 60, 55, 50, 40, 30, 20}, ((int[][]) Phone.get(menu, "hiscores"))[1]);
    // 20 only ties the lowest entry, which is still 20, so it is refused.
    assertEquals(Boolean.FALSE, Phone.call(menu, "insertHiscore", Integer.valueOf(20), Integer.valueOf(1)));
    assertEquals(Boolean.TRUE, Phone.call(menu, "insertHiscore", Integer.valueOf(999), Integer.valueOf(7)));
    assertEquals(999, ((int[][]) Phone.get(menu, "hiscores"))[0][0]); // an unknown difficulty is EASY
  }

  @Test
  public void settingsRecordIsWrittenAndReadWhole() throws Exception
  {
    Phone.toMenu();
    Object menu = Phone.engine();
    // Each field the record holds is set to a value unlike its default, so a field that is not
    // saved or not read back shows up.
    Phone.set(menu, "playerId", "1234567");
    Phone.set(menu, "passcode", Integer.valueOf(4321));
    Phone.set(menu, "playCount", Integer.valueOf(5));
    Phone.set(menu, "totalPlayTime", Integer.valueOf(70000));
    Phone.set(menu, "introPending", Integer.valueOf(0));
    Phone.set(menu, "levelBestScores", new int[] {3, 2, 1});
    Phone.set(menu, "difficulty", Integer.valueOf(2));
    Phone.set(menu, "soundFxIndex", Integer.valueOf(1));
    int[][] scores = new int[3][10];
    // The thirty scores, 1000 down to 971, give each list distinct values, so a swap of lists
    // would show.
    for (int i = 0; i < 30; i++) scores[i / 10][i % 10] = 1000 - i;
    Phone.set(menu, "hiscores", scores);
    Phone.call(menu, "saveSettings");
    // Clearing playerId and hiscores before loading shows that the values come from the record and
    // did not simply stay in memory.
    Phone.set(menu, "playerId", "");
    Phone.set(menu, "hiscores", null);
    Phone.call(menu, "loadSettings");
    assertEquals("1234567", Phone.get(menu, "playerId"));
    assertEquals(4321, engineInt("passcode"));
    assertEquals(5, engineInt("playCount"));
    assertEquals(70000, engineInt("totalPlayTime"));
    assertEquals(0, engineInt("introPending"));
    assertArrayEquals(new int[] {3, 2, 1}, (int[]) Phone.get(menu, "levelBestScores"));
    assertEquals(2, engineInt("difficulty"));
    assertEquals(1, engineInt("soundFxIndex"));
    for (int i = 0; i < 3; i++) assertArrayEquals(scores[i], ((int[][]) Phone.get(menu, "hiscores"))[i]);
  }
}
