// Stand-in for the game's online server (reg.php, login.php, score.php, send2friend.php,
// rateit.php), for running and testing the game on this machine. Players, scores and ratings live
// in memory. Run: java stubs/GameServer.java <port> [--advert <png file>] [--url <url>]
// The emulator reaches it as an HTTP proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer
{
  /** Layouts of rounds 2, 3 and 4, in the form PoolGame.parseLevel reads. */
  static final String[] LEVELS = {
    "5,3,50,80,0,30,30,1,70,30,2,2,50,40,50,60,1,50,20",
    "6,4,50,85,0,25,25,3,75,25,4,50,50,5,0,2,30,60,70,60",
    "7,5,50,85,0,20,20,1,80,20,2,20,50,3,80,50,4,2,35,40,65,40,1,50,65"
  };

  static final Map<String, Integer> passcodes = new HashMap<String, Integer>();
  static final List<String> scores = new ArrayList<String>();
  static final List<String> ratings = new ArrayList<String>();
  static int nextPlayerId = 1000001;
  static byte[] advert;
  static String url;

  public static void main(String[] args) throws Exception
  {
    int port = Integer.parseInt(args[0]);
    for (int i = 1; i + 1 < args.length; i += 2)
    {
      if (args[i].equals("--advert")) advert = Files.readAllBytes(Paths.get(args[i + 1]));
      if (args[i].equals("--url")) url = args[i + 1];
    }
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", GameServer::handle);
    server.start();
    System.out.println("GameServer listening on 127.0.0.1:" + port);
  }

  static synchronized void handle(HttpExchange exchange) throws IOException
  {
    String path = exchange.getRequestURI().getPath();
    Map<String, String> in = query(exchange.getRequestURI().getRawQuery());
    String page = path.substring(path.lastIndexOf('/') + 1);
    StringBuilder out = new StringBuilder();
    switch (page)
    {
      case "reg.php":
        register(in, out);
        break;
      case "login.php":
        if (loggedOn(in, out, "LOGON")) answer(out, 0, "", "LOGON");
        break;
      case "send2friend.php":
        if (loggedOn(in, out, "SHARE")) answer(out, 0, "YOUR FRIEND " + in.get("PN") + " HAS BEEN INVITED", "SHARE");
        break;
      case "rateit.php":
        if (loggedOn(in, out, "RATE IT"))
        {
          ratings.add(in.get("PI") + ":" + in.get("R1") + "," + in.get("R2") + "," + in.get("R3") + "," + in.get("R4"));
          answer(out, 0, "THANK YOU FOR RATING", "RATE IT");
        }
        break;
      case "score.php":
        if (loggedOn(in, out, "SCORE"))
        {
          scores.add(in.get("PI") + ":" + in.get("TS") + " level " + in.get("LN") + " difficulty " + in.get("DI"));
          answer(out, 0, "", "SCORE");
          int next = number(in.get("LN")) - 1;
          out.append("LEVEL=").append(next >= 0 && next < LEVELS.length ? LEVELS[next] : "0").append('#');
        }
        break;
      default:
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
    }
    if (url != null && !page.equals("reg.php")) out.append("URL=").append(url).append('#');
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(out.toString().getBytes("ISO-8859-1"));
    if (advert != null)
    {
      // The client takes all that follows ADVERT= as the image, so it comes last.
      body.write("ADVERT=".getBytes("ISO-8859-1"));
      body.write(advert);
    }
    exchange.sendResponseHeaders(200, body.size());
    OutputStream os = exchange.getResponseBody();
    body.writeTo(os);
    os.close();
  }

  static void register(Map<String, String> in, StringBuilder out)
  {
    String name = in.get("NA");
    int passcode = number(in.get("PC"));
    if (name == null || name.length() < 3 || passcode < 0)
    {
      answer(out, 1, "A NAME OF 3 OR MORE CHARACTERS AND A PINCODE ARE NEEDED", "REGISTER");
      return;
    }
    String id = String.valueOf(nextPlayerId++);
    passcodes.put(id, passcode);
    answer(out, 0, "WELCOME " + name + ", YOUR PLAYERID IS " + id, "REGISTER");
    out.append("PLAYERID=").append(id).append("#PASSCODE=").append(passcode).append('#');
  }

  /** True for a registered id with its passcode; otherwise writes the refusal. */
  static boolean loggedOn(Map<String, String> in, StringBuilder out, String title)
  {
    Integer passcode = passcodes.get(in.get("PI"));
    if (passcode != null && passcode == number(in.get("PC"))) return true;
    answer(out, 2, "UNKNOWN PLAYERID OR WRONG PINCODE", title);
    return false;
  }

  static void answer(StringBuilder out, int code, String message, String title)
  {
    out.append("ERRORCODE=").append(code).append("#ERRORMSG=").append(message).append("#ERRORTITLE=").append(title).append('#');
  }

  static int number(String s)
  {
    try
    {
      return Integer.parseInt(s);
    }
    catch (Exception e)
    {
      return -1;
    }
  }

  static Map<String, String> query(String raw) throws IOException
  {
    Map<String, String> map = new HashMap<String, String>();
    if (raw == null) return map;
    for (String pair : raw.split("&"))
    {
      int eq = pair.indexOf('=');
      if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
    }
    return map;
  }
}
