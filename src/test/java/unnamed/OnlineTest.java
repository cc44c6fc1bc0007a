/*
 * Runs the online screens end to end against a game server started as a separate Java process. The
 * MIDlet's HTTP requests reach that server because the http.proxyHost and http.proxyPort
 * properties point at its port. One server is shared by all tests, and every server the class
 * starts is destroyed at the end. Tests that need an advert server or no server at all move the
 * proxy, and the after hook points it back. Players are registered straight through the proxy and
 * then saved into the engine. Answers are runs of KEY=value fields, each closed by #, and the last
 * tests call the engine's parser and HttpRequestThread directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The online screens through HttpRequestThread, against the stand-in server started here. */
public class OnlineTest
{
  /**
   * Every process started by server, so that stopServers can end them all, the advert server
   * included.
   */
  private static final List<Process> servers = new ArrayList<Process>();
  private static int port;

  static int freePort() throws Exception
  {
    // Binding port 0 lets the system pick an unused port. The socket is closed again so the server
    // process can bind it, or so a test can use it as a port with nothing listening.
    ServerSocket s = new ServerSocket(0);
    int p = s.getLocalPort();
    s.close();
    return p;
  }

  /** Starts stubs/GameServer.java with the arguments and returns its port. */
  static int server(String... args) throws Exception
  {
    int p = freePort();
    List<String> command = new ArrayList<String>();
    // The server runs on the java launcher of the running JVM, started from its source file with
    // the port as its first argument.
    command.add(System.getProperty("java.home") + "/bin/java");
    command.add("stubs/GameServer.java");
    command.add(String.valueOf(p));
    for (String a : args) command.add(a);
    // Standard error is merged in, so a failed start shows its message in the assertion below.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    servers.add(process);
    // Reading the first line blocks until the server prints it, so the server is listening before
    // any request is sent.
    String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    assertTrue(line, line != null && line.startsWith("GameServer listening"));
    return p;
  }

  static void useServer(int p)
  {
    // HTTP connections made through java.net read these proxy properties, which is how the
    // MIDlet's requests reach the server at p, whatever host their URLs name.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(p));
  }

  @BeforeClass
  public static void startServer() throws Exception
  {
    port = server();
    useServer(port);
  }

  @AfterClass
  public static void stopServers()
  {
    for (Process p : servers) p.destroy();
  }

  @After
  public void stop() throws Exception
  {
    // Tests that switch to another server or a dead port leave the proxy there, so it is pointed
    // back at the shared server before the next test.
    useServer(port);
    if (!Phone.ended()) Phone.stop();
  }

  /** Registers a player with the stand-in directly and returns the PLAYERID. */
  static String register(int pin) throws Exception
  {
    return register(port, pin);
  }

  static String register(int p, int pin) throws Exception
  {
    // Registers a player named ANN, aged 30, with the pin as passcode.
    URL url = new URL("http://www.acmeplay.example/acmeplay/reg.php?NA=ANN&PC=" + pin + "&AG=30");
    // The proxy is given per connection, so this reaches the server at p even while the properties
    // point elsewhere.
    HttpURLConnection c = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", p)));
    InputStream in = c.getInputStream();
    String answer = new String(GameCanvas.readStream(in), "ISO-8859-1");
    in.close();
    // The id runs from just after PLAYERID= to the next #. For an answer holding
    // PLAYERID=1234567#, the result is 1234567.
    int at = answer.indexOf("PLAYERID=") + 9;
    return answer.substring(at, answer.indexOf('#', at));
  }

  static int engineInt(String name) throws Exception
  {
    return ((Integer) Phone.get(Phone.engine(), name)).intValue();
  }

  static boolean engineFlag(String name) throws Exception
  {
    return ((Boolean) Phone.get(Phone.engine(), name)).booleanValue();
  }

  /** Waits for the request and the state its answer leads to. */
  static void answered(int state) throws Exception
  {
    try
    {
      Phone.waitState(state, 20000);
    }
    catch (AssertionError e)
    {
      // On a timeout, the message is extended with requestFailed, the server's errorMessage and
      // the parameters sent, which tell a refused request from one that never arrived.
      throw new AssertionError(e.getMessage() + ", failed " + Phone.get(Phone.engine(), "requestFailed") + ", answer "
          + Phone.get(Phone.engine(), "errorMessage") + ", sent " + Phone.get(Phone.engine(), "requestParams"));
    }
  }

  /** The menu, for a player whose id and passcode are saved. */
  static void savedPlayer(String id, int pin) throws Exception
  {
    Phone.toMenu();
    // A saved id and passcode are what the LOGON screen shows already filled in.
    Phone.set(Phone.engine(), "playerId", id);
    Phone.set(Phone.engine(), "passcode", Integer.valueOf(pin));
  }

  /** Logs on from the LOGON screen with the id and pin it shows. */
  static void logOn(int next) throws Exception
  {
    Phone.waitState(Phone.LOGON);
    // The right soft key sends the logon with the values shown.
    Phone.press(Phone.SOFT_RIGHT);
    answered(next);
    assertTrue(engineFlag("isRegistered"));
  }

  /** Opens the menu item, whose screen asks a saved player to log on, and logs on. */
  static void openLoggedOn(int item, int screen, int next) throws Exception
  {
    // Each call registers a fresh player with pin 1357 and saves it in the engine.
    savedPlayer(register(1357), 1357);
    Phone.open(item);
    Phone.waitState(screen);
    // FIRE on the item's screen leads a saved player to LOGON.
    Phone.press(Phone.FIRE);
    logOn(next);
  }

  static void clearKeys(int n) throws Exception
  {
    // The clear key -8 removes one character per press.
    for (int i = 0; i < n; i++) Phone.press(-8);
  }

  @Test
  public void logonChecksTheIdAndTheServerRefusesAWrongPin() throws Exception
  {
    String id = register(4321);
    Phone.toMenu();
    Phone.open(2); // SHARE needs a logon
    Phone.waitState(Phone.SHARE);
    Phone.press(Phone.FIRE);
    Phone.waitState(Phone.CONNECT);
    Phone.press(Phone.FIRE); // EXISTING USER?
    Phone.waitState(Phone.LOGON);
    // The id is checked on the phone, before any request is sent.
    MenuTest.enter("12345");
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitState(Phone.SHOWERROR); // ids have 7 digits or more
    Phone.press(Phone.FIRE);
    Phone.waitState(Phone.LOGON);
    Phone.press(Phone.FIRE);
    // Five clears empty the field of the 12345 typed before.
    clearKeys(5);
    MenuTest.digits(id);
    // This right soft key ends the id edit, and DOWN then moves to the pin.
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.DOWN);
    // 1111 is not the registered pin 4321, so the server refuses the logon.
    MenuTest.enter("1111");
    Phone.press(Phone.SOFT_RIGHT);
    answered(Phone.LOGONRESULT);
    assertEquals("UNKNOWN PLAYERID OR WRONG PINCODE", Phone.get(Phone.engine(), "errorMessage"));
    // A refusal sets accountBlocked and leaves the player unregistered.
    assertTrue(engineFlag("accountBlocked"));
    assertFalse(engineFlag("isRegistered"));
    Phone.press(Phone.FIRE);
    Phone.waitState(Phone.MENU);

    Phone.open(2);
    Phone.waitState(Phone.SHARE);
    Phone.press(Phone.FIRE);
    Phone.waitState(Phone.CONNECT); // a blocked account connects again
    Phone.press(Phone.FIRE);
    Phone.waitState(Phone.LOGON);
    Phone.press(Phone.DOWN);
    // The registered pin, 4321, logs on and clears the block.
    MenuTest.enter("4321");
    logOn(Phone.FRIEND); // on to where the player was heading
    assertFalse(engineFlag("accountBlocked"));
  }

  @Test
  public void registerValidatesBothPagesAndSavesTheNewPlayer() throws Exception
  {
    MenuTest.toRegister();
    // Sending page one with no phone number is refused with a message about it.
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitState(Phone.SHOWERROR); // no phone nr
    assertTrue(((String) Phone.get(Phone.engine(), "headerText")).startsWith("THE PHONE NR"));
    Phone.press(Phone.FIRE);
    Phone.waitState(Phone.REGISTER1);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    MenuTest.enter("0612345678");
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitState(Phone.SHOWERROR); // OTHER has no country code
    assertTrue(((String) Phone.get(Phone.engine(), "headerText")).contains("COUNTRYCODE"));
    Phone.press(Phone.FIRE);
    Phone.waitState(Phone.REGISTER1);
    // U.S. fills in country code 1, which lets page one pass.
    Phone.press(Phone.RIGHT); // U.S.
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitState(Phone.REGISTER2);

    Phone.press(Phone.FIRE);
    // Three clears remove the --- the name field starts with.
    clearKeys(3);
    Phone.press('b');
    Phone.press('o');
    // The first soft key ends the edit of BO, and the second sends page two.
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitState(Phone.SHOWERROR); // a name of 2 letters
    assertTrue(((String) Phone.get(Phone.engine(), "headerText")).contains("3 CHARACTERS"));
    Phone.press(Phone.FIRE);
    Phone.waitState(Phone.REGISTER2);
    // A third letter makes the name BOB.
    Phone.press(Phone.FIRE);
    Phone.press('b');
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.DOWN);
    // The passcode 2468 goes into the field below the name.
    MenuTest.enter("2468");
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitState(Phone.SHOWERROR); // no age
    assertTrue(((String) Phone.get(Phone.engine(), "headerText")).contains("TOO YOUNG"));
    Phone.press(Phone.FIRE);
    Phone.waitState(Phone.REGISTER2);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.RIGHT); // 16
    Phone.press(Phone.SOFT_RIGHT);
    // With page two valid, the registration goes to the server.
    answered(Phone.REGISTERRESULT);
    String id = (String) Phone.get(Phone.engine(), "playerId");
    // The new id has at least seven digits, the length the logon screen accepts.
    assertTrue(id, id.length() >= 7);
    assertEquals("WELCOME BOB, YOUR PLAYERID IS " + id, Phone.get(Phone.engine(), "errorMessage"));
    assertEquals(2468, engineInt("passcode"));
    Phone.press(Phone.FIRE);
    // The LOGON screen opens with the new id filled in.
    Phone.waitState(Phone.LOGON);
    assertEquals(id, ((String[]) Phone.get(Phone.engine(), "logonValues"))[0]);
    logOn(Phone.LEVELSETTINGS);

    Phone.stop();
    Phone.restart(); // the new player was saved
    assertEquals(id, Phone.get(Phone.engine(), "playerId"));
    assertEquals(2468, engineInt("passcode"));
  }

  @Test
  public void shareSendsTheFriendsNumber() throws Exception
  {
    openLoggedOn(2, Phone.SHARE, Phone.FRIEND);
    // A number of five digits is refused before any request is sent.
    MenuTest.enter("06123");
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitState(Phone.SHOWERROR);
    Phone.press(Phone.FIRE);
    Phone.waitState(Phone.FRIEND);
    // A full number is sent, and the answer names it in its message.
    MenuTest.enter("0698765432");
    Phone.press(Phone.SOFT_RIGHT);
    answered(Phone.FRIENDRESULT);
    assertEquals("YOUR FRIEND 0698765432 HAS BEEN INVITED", Phone.get(Phone.engine(), "errorMessage"));
    Phone.press(Phone.FIRE);
    Phone.waitState(Phone.MENU);
  }

  @Test
  public void rateItSendsFourRatings() throws Exception
  {
    openLoggedOn(3, Phone.RATE, Phone.RATERATING);
    // Two steps right on the first rating and one step left on the second give 4 and 1.
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.LEFT);
    Phone.press(Phone.SOFT_RIGHT);
    answered(Phone.RATEPROGRESS);
    assertEquals(4, engineInt("rating1"));
    assertEquals(1, engineInt("rating2"));
    assertEquals("THANK YOU FOR RATING", Phone.get(Phone.engine(), "errorMessage"));
    Phone.press(Phone.FIRE);
    Phone.waitState(Phone.MENU);
  }

  /** A saved player past three games: PLAY asks to log on, then CHOOSE. */
  static void loggedOnPlay(String id, int pin) throws Exception
  {
    savedPlayer(id, pin);
    Phone.set(Phone.engine(), "playCount", Integer.valueOf(3));
    Phone.open(0);
    logOn(Phone.LEVELSETTINGS);
  }

  /** A newly registered player past three games logs on and starts round 1. */
  static void loggedOnGame(int pin) throws Exception
  {
    loggedOnPlay(register(pin), pin);
    // The right soft key starts round 1 from CHOOSE.
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitState(Phone.GAME);
    GameTest.waitTable(2);
  }

  static void clearTable() throws Exception
  {
    // Disabling every ball except index 0, the cue ball, clears the round.
    Object[] balls = (Object[]) Phone.get(Phone.game(), "balls");
    for (int i = 1; i < balls.length; i++) Phone.set(balls[i], "enabled", Boolean.FALSE);
  }

  @Test
  public void clearedRoundsUploadAndPlayTheServersNextLevel() throws Exception
  {
    loggedOnGame(2222);
    clearTable();
    // Only the first cleared round shows LOAD LEVEL, and FIRE there asks the server for the next
    // level.
    Phone.waitState(Phone.LEVELINFO, 20000); // the first time only
    assertEquals("LOAD LEVEL", Phone.get(Phone.engine(), "title"));
    Phone.press(Phone.FIRE);
    answered(Phone.GAME);
    GameTest.waitTable(2);
    // levelIndex counts from 0, so 1 is the second round, which the server lays out with three
    // balls.
    assertEquals(1, Phone.gameInt("levelIndex"));
    assertEquals(3, ((Object[]) Phone.get(Phone.game(), "balls")).length); // the server's round 2
    GameTest.waitTable(2);
    clearTable();
    // The second clear loads round 3 without any screen to confirm, so the test waits on
    // levelIndex, with a 20 second limit.
    long end = System.currentTimeMillis() + 20000;
    while (Phone.gameInt("levelIndex") != 2) // no LOAD LEVEL text now
    {
      assertTrue(System.currentTimeMillis() < end);
      assertTrue(Phone.state() != 26);
      Thread.sleep(20);
    }
    // Round 3 from the server has four balls.
    assertEquals(4, ((Object[]) Phone.get(Phone.game(), "balls")).length);
  }

  @Test
  public void aStartLevelAboveOneComesFromTheServerAndLevelZeroEnds() throws Exception
  {
    loggedOnPlay(register(3333), 3333);
    // With levelBestScores set like this, RIGHT moves START LEVEL to 2.
    Phone.set(Phone.engine(), "levelBestScores", new int[] {9, 0, 0});
    Phone.press(Phone.RIGHT); // START LEVEL 2
    Phone.press(Phone.SOFT_RIGHT);
    // A start level above 1 is fetched from the server before the table opens.
    answered(Phone.GAME);
    GameTest.waitTable(2);
    assertEquals(2, Phone.gameInt("levelIndex"));
    assertEquals(4, ((Object[]) Phone.get(Phone.game(), "balls")).length);
    GameTest.exitFromPause();
    Phone.waitState(Phone.MENU);

    Phone.open(0);
    Phone.waitState(Phone.LEVELSETTINGS);
    assertEquals("2", MenuTest.value(0)); // the level chosen last time
    Phone.press(Phone.FIRE); // edit START LEVEL
    // START LEVEL is edited to 8. The first soft key ends the edit and the second starts the game.
    MenuTest.digits("8");
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.SOFT_RIGHT);
    answered(Phone.MENU); // the server has no level after 8: LEVEL=0
    // serverLevel keeps the server's LEVEL text as it came, here 0.
    assertEquals("0", Phone.get(Phone.engine(), "serverLevel"));
  }

  @Test
  public void newHiscoreAndTheHiscoreScreenUpload() throws Exception
  {
    loggedOnGame(4444);
    Phone.set(Phone.game(), "score", Integer.valueOf(777));
    GameTest.exitFromPause();
    // 777 enters the hiscores, so leaving the game opens NEW HISCORE, where FIRE uploads the
    // score.
    Phone.waitState(Phone.NEWHISCORE);
    Phone.press(Phone.FIRE);
    answered(Phone.MENU);
    assertFalse(engineFlag("requestFailed"));
    // The upload carries the score as TS=777.
    assertEquals("TS=777", find((String) Phone.get(Phone.engine(), "requestParams"), "TS="));

    Phone.open(1);
    Phone.waitState(Phone.HISCORES);
    // The right soft key on HISCORES uploads as well, and its request is marked GO=1.
    Phone.press(Phone.SOFT_RIGHT);
    answered(Phone.MENU);
    assertFalse(engineFlag("requestFailed"));
    assertEquals("GO=1", find((String) Phone.get(Phone.engine(), "requestParams"), "GO="));
  }

  static String find(String params, String key)
  {
    // Returns the key and its value up to the next & or the end: from A=1&TS=777&B=2, the key TS=
    // gives TS=777.
    int at = params.indexOf(key);
    int end = params.indexOf('&', at);
    return params.substring(at, end < 0 ? params.length() : end);
  }

  @Test
  public void advertAfterAResultAndTheUrlOnTheLeftSoftKey() throws Exception
  {
    // A second server answers with the advert PNG and the URL given on its command line.
    int advertServer = server("--advert", "stubs/advert.png", "--url", "http://www.example.com/");
    savedPlayer(register(advertServer, 5555), 5555);
    useServer(advertServer);
    Phone.open(2);
    Phone.waitState(Phone.SHARE);
    Phone.press(Phone.FIRE);
    Phone.waitState(Phone.LOGON);
    Phone.press(Phone.SOFT_RIGHT);
    // The logon answer carries an advert, which is shown before the screen the logon leads to.
    answered(Phone.ADVERT);
    // The image decoded from the answer is the advert file, 80 pixels wide.
    assertEquals(80, ((Integer) Phone.call(Phone.get(Phone.engine(), "advertImage"), "getWidth")).intValue());
    assertEquals("http://www.example.com/", Phone.get(Phone.engine(), "urlToOpen"));
    Phone.press(Phone.FIRE); // goes on to where the logon led
    Phone.waitState(Phone.FRIEND);
    MenuTest.enter("0698765432");
    Phone.press(Phone.SOFT_RIGHT);
    answered(Phone.FRIENDRESULT);
    Phone.press(Phone.SOFT_LEFT); // opens the URL and ends the game
    Phone.waitEnded();
  }

  /** SHARE and LOGON for a saved player, with the request going to the server at p. */
  static void logOnThrough(int p) throws Exception
  {
    // A fixed id and pin are used, because no server in these tests checks them.
    savedPlayer("1234567", 1234);
    useServer(p);
    Phone.open(2);
    Phone.waitState(Phone.SHARE);
    Phone.press(Phone.FIRE);
    Phone.waitState(Phone.LOGON);
    Phone.press(Phone.SOFT_RIGHT);
  }

  @Test
  public void noServerShowsTheConnectionError() throws Exception
  {
    // A port that was just freed has nothing listening, so the connection is refused.
    logOnThrough(freePort());
    answered(Phone.LOGONRESULT);
    assertTrue(engineFlag("requestFailed"));
    assertEquals("ERROR", Phone.get(Phone.engine(), "title"));
    // The error text is put after two ^, which WrappedText takes as line breaks.
    assertEquals("^^" + Phone.get(Phone.engine(), "connectionErrorText"), Phone.get(Phone.get(Phone.engine(), "textPanel"), "text"));
    Phone.press(Phone.FIRE);
    Phone.waitState(Phone.MENU);
  }

  @Test
  public void aServerThatNeverAnswersTimesOutAfterThirtySeconds() throws Exception
  {
    // The socket accepts connections but never reads or writes, so a request waits for an answer
    // that does not come.
    ServerSocket silent = new ServerSocket(0);
    final List<Socket> held = new ArrayList<Socket>();
    // Accepted sockets are kept in held, so they stay open until the finally block closes them.
    Thread accept = new Thread()
    {
      public void run()
      {
        try
        {
          while (true) held.add(silent.accept());
        }
        catch (Exception e)
        {
        }
      }
    };
    accept.start();
    try
    {
      logOnThrough(silent.getLocalPort());
      Phone.waitState(Phone.CONNECTING);
      long start = System.currentTimeMillis();
      // The wait allows 40 seconds, and the time taken must pass 25, so TIMEOUT comes from the
      // request timing out and not from a refused connection.
      Phone.waitState(Phone.TIMEOUT, 40000);
      assertTrue(System.currentTimeMillis() - start > 25000);
      Phone.press(Phone.FIRE); // ends the game
      Phone.waitEnded();
    }
    finally
    {
      // Closing the server socket makes accept throw, which ends the accepting thread.
      silent.close();
      for (Socket s : held) s.close();
    }
  }

  @Test
  public void answersParseIntoPairsAndTheirErrorPaths() throws Exception
  {
    Phone.toMenu();
    Object menu = Phone.engine();
    Phone.set(menu, "onResponseState", Integer.valueOf(-1)); // the answers below change no screen
    // Fields are split at #. The key is taken upper case and the value kept as is, so level=1,2 is
    // stored under LEVEL as 1,2.
    assertEquals(Boolean.TRUE, Phone.call(menu, "parseResponse", bytes("ERRORCODE=0#level=1,2#URL=u")));
    java.util.Hashtable fields = (java.util.Hashtable) Phone.get(menu, "responseFields");
    assertEquals("1,2", fields.get("LEVEL"));
    assertEquals("u", fields.get("URL"));
    // A field without = makes the whole answer invalid.
    assertEquals(Boolean.FALSE, Phone.call(menu, "parseResponse", bytes("ERRORCODE=0#NOVALUE")));
    // An answer that ends in ADVERT= followed by PNG bytes yields a decoded advertImage.
    assertEquals(Boolean.TRUE, Phone.call(menu, "parseResponse", withAdvert("")));
    assertNotNull(Phone.get(menu, "advertImage"));

    // Letters, digits and - _ . pass unchanged. Every other character becomes % and two hex digits
    // of its byte, with é as the single byte E9.
    assertEquals("A%20b%26c%2F%E9-_.9", Phone.call(menu.getClass(), "encode", "A b&c/\u00e9-_.9"));

    Phone.set(menu, "requestType", Integer.valueOf(1)); // logon
    // For a logon answer, a missing ERRORMSG counts as a failed request.
    Phone.call(menu, "onLoaded", bytes("ERRORCODE=0#ERRORTITLE=T#"));
    assertTrue("no ERRORMSG", engineFlag("requestFailed"));
    // ERRORCODE 3 is a refusal, not a failure: it blocks the account and drops the advert of the
    // earlier answer.
    Phone.call(menu, "onLoaded", bytes("ERRORCODE=3#ERRORMSG=NO#ERRORTITLE=T#"));
    assertFalse(engineFlag("requestFailed"));
    assertTrue(engineFlag("accountBlocked"));
    assertNull("the advert of an earlier answer", Phone.get(menu, "advertImage"));
    Phone.set(menu, "requestType", Integer.valueOf(4)); // a level upload
    // An answer to a level upload must carry LEVEL, and one without it fails.
    Phone.call(menu, "onLoaded", bytes("ERRORCODE=0#ERRORMSG=#ERRORTITLE=T#"));
    assertTrue("no LEVEL", engineFlag("requestFailed"));
    Phone.call(menu, "onLoaded", bytes("garbage"));
    assertTrue(engineFlag("requestFailed"));
    Phone.set(menu, "requestFailed", Boolean.FALSE);
    // A connection error fails the request, marks it done and leaves no game session.
    Phone.call(menu, "onError", new java.io.IOException());
    assertTrue(engineFlag("requestFailed"));
    assertTrue(engineFlag("requestDone"));
    assertNull(Phone.get(menu, "gameSession"));

    Phone.set(menu, "requestType", Integer.valueOf(1));
    Phone.set(menu, "onResponseState", Integer.valueOf(Phone.LOGONRESULT));
    // The refused logon carries an advert, yet the screen stays on LOGONRESULT; it is checked
    // again after 300 ms in case it moved on.
    Phone.call(menu, "onLoaded", withAdvert("ERRORCODE=3#ERRORMSG=NO#ERRORTITLE=T#"));
    Phone.waitState(Phone.LOGONRESULT);
    Thread.sleep(300);
    assertEquals("a refused logon shows its error, not the advert", Phone.LOGONRESULT, Phone.state());
    assertFalse(engineFlag("isRegistered"));
  }

  @Test
  public void anAnswerWithNoBodyArrivesEmpty() throws Exception
  {
    Phone.toMenu(); // the emulator's connections
    // A one-shot server reads the request line and answers with a status line and an empty header
    // block, with no body.
    ServerSocket server = new ServerSocket(0);
    Thread answer = new Thread()
    {
      public void run()
      {
        try
        {
          Socket s = server.accept();
          new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
          s.getOutputStream().write(bytes("HTTP/1.0 200 OK\r\n\r\n"));
          s.close();
        }
        catch (Exception e)
        {
        }
      }
    };
    answer.start();
    final byte[][] loaded = new byte[1][];
    HttpRequestThread http = new HttpRequestThread(new LoadListener()
    {
      public void onLoaded(byte[] data)
      {
        loaded[0] = data;
      }

      public void onError(Exception e)
      {
      }
    });
    http.start();
    Thread.sleep(100);
    http.request("http://127.0.0.1:" + server.getLocalPort() + "/login.php", "VE=1", false);
    answer.join(5000);
    // Waits up to 2 seconds for onLoaded after the server thread has finished.
    for (int i = 0; i < 100 && loaded[0] == null; i++) Thread.sleep(20);
    server.close();
    // An answer with no body is delivered as an empty array, not as null.
    assertEquals(0, loaded[0].length);
  }

  static byte[] bytes(String s) throws Exception
  {
    // ISO-8859-1 maps each char below 256 to exactly one byte.
    return s.getBytes("ISO-8859-1");
  }

  /** The answer followed by ADVERT= and the stand-in's advert image. */
  static byte[] withAdvert(String answer) throws Exception
  {
    // The same file the advert server was started with.
    byte[] png = java.nio.file.Files.readAllBytes(new java.io.File("stubs/advert.png").toPath());
    byte[] head = bytes(answer + "ADVERT=");
    byte[] all = new byte[head.length + png.length];
    System.arraycopy(head, 0, all, 0, head.length);
    // The PNG bytes follow ADVERT= directly, with no # after them.
    System.arraycopy(png, 0, all, head.length, png.length);
    return all;
  }
}
