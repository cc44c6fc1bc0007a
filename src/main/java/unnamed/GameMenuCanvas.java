/*
 * Runs the front end around the game session as one state machine: a logo and title sequence, a
 * wrapping main menu, scrollable text screens, editable option forms, online logon, registration,
 * sharing, rating and score uploads, and the hand-off to PoolGame. The host calls renderFrame once
 * per frame. It advances a clock of 256 ticks per second, lets updateState apply and set up any
 * queued state, then draws that state and the animated header and softkey bars. Key and pointer
 * handlers either queue a state with setNextState or start a transition, which drawMenuBox ends by
 * queuing its target once the shrinking box collapses. Requests run on HttpRequestThread with this
 * object as listener; onLoaded and onError record the outcome and queue a result state, while
 * settings and hiscores persist as one 174-byte record.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.FontLoader.Font2;
import unnamed.Media.Animation;
import unnamed.Media.AnimationLoader;

/**
 * Implements LoadListener so the request thread can report each reply through onLoaded and each
 * failure through onError.
 */
public final class GameMenuCanvas implements LoadListener {

    /** Sine table: 256 entries per full turn, followed by 64 extra entries for cosine lookups. */
    public static short[] sineTable = new short[320];

    /**
     * halfTurn and quarterTurn are the sine-table entry counts for half and a quarter of a turn,
     * which buildSineTable uses to mirror and negate the first quadrant. cordicGain is the 8.8
     * factor (155/256) applied to every raw CORDIC sine before it is stored.
     */
    public final int halfTurn = 128;
    public final int quarterTurn = 64;
    public final int cordicGain = 155;

    private Random random;

    /** Current game state. */
    private int state = 0;

    /** State that becomes active on the next call to updateState(). */
    private int nextState = 0;

    /** Non-zero while a state change is pending. */
    private int pendingFlags = 0;

    /** Frame clock value at which the current state was entered. */
    private long stateEnterTime = 0L;

    /** Set when the state changed during this frame. */
    private boolean stateChanged = false;

    /** State to return to after a delay, an error or an advert. */
    private int errorReturnState;

    /** True while the menu box shrinks before switching to transitionTarget. */
    private boolean transitioning;

    /** Frame clock value at which the current transition started. */
    private long transitionStart = 0L;

    /** State that becomes active when the transition ends. */
    private int transitionTarget;

    /** If true: requests exiting the midlet. */
    private boolean exitRequested = false;

    /** Elapsed time (ms) before the last frame. */
    public static long prevElapsed;

    /** Total elapsed time in ms. */
    public static long elapsedMs;

    /** Frame advance of the previous frame. */
    public static int frameDelta;

    /** Clock ticks (256 per second) advanced in this frame. */
    public static int frameAdvance;

    /** Clock running at 256 ticks per second. */
    private static long frameClock;

    /** Time (ms) at which the current game was started. */
    private static long gameStartTime;

    /**
     * logoFont and gamesFont are loaded on the first entry into STATE_LOGO and released on
     * entering STATE_MENU; arialFont is loaded on entering STATE_FONTLOAD.
     */
    BitmapFont2 logoFont;
    BitmapFont2 gamesFont;
    BitmapFont2 arialFont;

    /**
     * MIDP font constants: face 64 is proportional, style 1 is bold, size 8 is small and size 0 is
     * medium. smallFont also draws the alternating URLs under the title.
     */
    private Font smallFont = Font.getFont(64, 1, 8);
    private Font bigFont = Font.getFont(64, 1, 0);
    private int smallFontSpace = smallFont.getHeight() - 1;
    private int bigFontSpace = bigFont.getHeight() - 1;

    /** Title animation. */
    Animation titleAnim;

    /** Icon for the header bar. */
    Font2 iconSprite;

    /** Icons for the softkeys. */
    Font2 iconsSprite;

    /** Font for the menu items. */
    BitmapFont menuFont;

    /** Font for texts and option lists. */
    BitmapFont menuFontBig;

    /** Buffer size used for text editing. */
    private static int textBufferSize = 50;

    /** Buffer used for text input in the option lists. */
    private char[] textBuffer;

    /** True if we are currently editing an option's text. */
    private boolean textEditing;

    /** Cursor position in the text. */
    private int textCursor;

    /** Current index in the character set of the pressed key. */
    private int charCycleIndex;

    /** Last time an entered character was updated. */
    private int lastCharTime;

    /** Key whose character set is being cycled (or -1). */
    private int charCycleKey;

    /** Characters behind the keys 0-9. */
    private String[] keypadChars = {" _0!?#*$()%&-+=~", ".@1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8",
            "WXYZ9"};

    // Player settings...
    private String playerId;
    /**
     * -1 means no passcode is stored, and the logon form only prefills the pincode when the value
     * differs from -1. The value round-trips through writeInt and readInt unchanged, including -1.
     */
    private int passcode;
    /**
     * Incremented and saved on each entry into STATE_GAME; while it is below 3, PLAY in
     * selectMenuItem skips the logon requirement.
     */
    private int playCount;
    /**
     * Seconds summed over every finished game and sent with each logon request.
     */
    private int totalPlayTime;
    /**
     * Stays 1 until a logged-on player completes a level. That first completion shows
     * STATE_LEVELINFO, clears the value and saves, so the notice appears only once.
     */
    private int introPending;
    /**
     * Holds, for each difficulty, the highest levelIndex + 1 completed, and limits which start
     * level the level-settings form accepts.
     */
    private int[] levelBestScores;
    /**
     * 0, 1 or 2, matching EASY, MEDIUM and HARD in levelOptions; it also picks the hiscore list
     * and the levelBestScores slot.
     */
    private int difficulty;
    /**
     * Index into soundOptions; 0 (OFF) disables AudioManager on entering STATE_INIT and after the
     * settings form is confirmed.
     */
    private int soundFxIndex;

    /**
     * requestFailed marks a transport failure or a reply missing required fields, and requestDone
     * is set by both callbacks. The result states check requestFailed before they look at
     * errorCode.
     */
    private boolean requestFailed;
    private boolean requestDone;
    /**
     * URL and form parameters of the last request, built by the request methods and passed to
     * httpThread.request.
     */
    private String requestUrl;
    private String requestParams;
    /**
     * Worker that performs each request and reports back through this object's onLoaded or
     * onError.
     */
    private HttpRequestThread httpThread;
    /**
     * State that onLoaded or onError queues when a reply or failure arrives; -1 would suppress the
     * switch.
     */
    private int onResponseState;
    /**
     * Selects the reply parsing in onLoaded: 0 register, 1 logon, 2 friend, 3 final score, 4 level
     * score, 5 rating.
     */
    private int requestType;

    /**
     * Destination after a successful logon, which LOGONRESULT switches to. PLAY, SHARE and RATE
     * set it before they detour through STATE_LOGON or STATE_CONNECT.
     */
    int pendingMenuState;

    /**
     * The running game, kept while the pause menu, help and level-upload screens show, and set to
     * null when the game ends or is abandoned. Other states test it: HELP, for example, returns to
     * PAUSE rather than the menu while a game exists.
     */
    private PoolGame gameSession;
    /**
     * Seconds of the current game, computed at level completion or game end and sent with score
     * uploads.
     */
    private int elapsedSeconds;
    /**
     * Set at game end, where lastLevel receives the final score and lastScore the level index;
     * STATE_NEWHISCORE passes them to submitEndScore in that order as score and level.
     */
    private int lastLevel;
    private int lastScore;
    /**
     * Three lists of ten scores, one per difficulty, kept in descending order by insertHiscore;
     * the defaults run from 100 down to 10.
     */
    private int[][] hiscores;

    /**
     * Counts rendered frames in STATE_DELAY. The state leaves after 21 frames, however long each
     * frame takes.
     */
    private int logoTimer;

    /**
     * These values are stored in state, nextState, errorReturnState, transitionTarget and
     * pendingMenuState. A value with no case in renderFrame draws a black screen through its
     * default case.
     */
    private static final int STATE_LOGO = 1;
    private static final int STATE_FONTLOAD = 2;
    private static final int STATE_MENU = 3;
    private static final int STATE_GAME = 4;
    private static final int STATE_HISCORES = 5;
    private static final int STATE_ABOUT = 6;
    private static final int STATE_HELP = 7;
    private static final int STATE_OPTIONS = 8;
    private static final int STATE_LOGONINFO = 9;
    private static final int STATE_CONNECTING = 11;
    private static final int STATE_ADVERT = 12;
    private static final int STATE_CONNECT = 13;
    private static final int STATE_LOGON = 14;
    private static final int STATE_REGISTER1 = 15;
    private static final int STATE_REGISTER2 = 16;
    private static final int STATE_SHOWERROR = 17;
    private static final int STATE_REGISTERRESULT = 18;
    private static final int STATE_LOGONRESULT = 19;
    private static final int STATE_HISCORERESULT = 20;
    private static final int STATE_NEWHISCORE = 21;
    private static final int STATE_NEXTLEVELLOAD = 22;
    private static final int STATE_TIMEOUT = 23;
    private static final int STATE_DELAY = 24;
    private static final int STATE_PAUSE = 25;
    private static final int STATE_LEVELINFO = 26;
    private static final int STATE_JUSTLOADED = 27;
    private static final int STATE_HISCOREPROGRESS = 28;
    private static final int STATE_LOADLEVEL = 29;
    private static final int STATE_SHARE = 30;
    private static final int STATE_FRIEND = 31;
    private static final int STATE_FRIENDRESULT = 32;
    private static final int STATE_LEVELSETTINGS = 33;
    private static final int STATE_LEVELRESULT = 34;
    private static final int STATE_RATE = 35;
    private static final int STATE_RATERATING = 36;
    private static final int STATE_RATEPROGRESS = 37;
    private static final int STATE_INIT = 50; // Title animation...
    private static final int STATE_SPLASH = 51; // Title slides out...
    private static final int STATE_STARTUP = 201;

    /** Option types. */
    private static final int REGISTER_NUMERIC = 0;
    private static final int REGISTER_STRING = 1;
    private static final int REGISTER_COMBO = 2;

    /**
     * Order matters here: selectMenuItem maps positions 0 to 7 to these labels, so a reorder must
     * also change its switch. The main menu wraps, indexing this array with menuIndex modulo its
     * length.
     */
    private String[] menuItems = {"PLAY", "HISCORES", "SHARE", "RATE IT", "SETTINGS", "HELP", "ABOUT", "EXIT"};
    /**
     * Positions 0 to 2 correspond to the cases of onOkPressed.
     */
    private String[] pauseItems = {"CONTINUE", "HELP", "EXIT"};
    /**
     * Positions 0 and 1 correspond to the cases of onBackPressed.
     */
    private String[] connectItems = {"EXISTING USER?", "NEW USER?"};

    /** Index of the menu item that is currently selected. */
    int menuIndex = 0;

    /** Error text shown in the error screen. */
    String headerText = "";

    String newUserText = "ARE YOU NEW TO ACMEPLAY? ^^IF SO YOU FIRST HAVE TO REGISTER ^^IF NOT YOU CAN JUST LOGON WITH YOUR PLAYERID AND PASSCODE";
    /**
     * Shown by any result state when requestFailed is set, whether by onError or by a reply
     * missing one of its required fields.
     */
    String connectionErrorText = "SORRY, THE SERVER COULD NOT BE CONTACTED ^^THIS COULD BE TEMPORARILY, OR HAS TO DO WITH INCORRECT WAP/INTERNET SETTINGS ON YOUR PHONE ^^PLEASE GO TO WWW.ACMEPLAY.EXAMPLE TO GET THE LATEST PHONE SETTINGS FOR YOUR MOBILE";
    /**
     * Body of STATE_TIMEOUT, which STATE_CONNECTING enters after 7680 ticks without a reply;
     * confirming it exits the MIDlet.
     */
    String timeoutText = "SORRY, THE CONNECTION HAS TIMED OUT ^^THE SERVER COULD NOT BE CONTACTED ^^IT COULD BE THAT THIS HAS TO DO WITH INCORRECT WAP/INTERNET SETTINGS ON YOUR PHONE ^^PLEASE GO TO WWW.ACMEPLAY.EXAMPLE TO GET ADDITIONAL HELP ON THESE ISSUES";
    /**
     * Body of STATE_LOGONINFO.
     */
    String logonHelpText = "TO PLAY THIS GAME FURTHER THE PHONE NEEDS TO GO ONLINE ^^THIS IS DONE TO CHECK FOR UPDATES, UPLOAD THE LATEST HISCORES AND CHECK FOR NEWS. ^^THE DATA TRANSFERED IS KEPT TO AN ABSOLUTE MINIMUM";
    /**
     * Body of STATE_LEVELINFO, shown only while introPending is 1 when a logged-on player
     * completes a level.
     */
    String levelLoadText = "TO PLAY THIS GAME FURTHER THE PHONE NEEDS TO GO ONLINE ^^THIS IS DONE TO UPLOAD THE CURRENT SCORES FOR THE LAST LEVEL AND TO RETRIEVE THE NEXT ONE. ^^THE DATA TRANSFERED IS KEPT TO AN ABSOLUTE MINIMUM ^^FOR OTHER LEVELS THIS MESSAGE WILL NOT BE REPEATED ANYMORE";

    /** Title for the text box. */
    String title;

    /**
     * Body of STATE_ABOUT.
     */
    String aboutText = "ACMEPLAY ^^FREE GAMING, ONLINE COMPETITIONS & SKILL GAMING. ^^^ACMEPLAY IS A MOBILE GAMES COMPANY DEDICATED TO CREATE HIGH QUALITY MOBILE GAMES FOR FREE. ^^ACMEPLAY IS LOCATED IN AMSTERDAM AND CAN BE CONTACTED THROUGH INFO@ACMEPLAY.EXAMPLE ^^^PRESS FIRE";

    /** Height of the visible text area. */
    int scrollRange;

    /**
     * Body of STATE_NEWHISCORE, shown to logged-on players when insertHiscore changed a list.
     */
    String hiscoreText = "YOU HAVE A NEW HISCORE ^^DO YOU WANT TO UPLOAD THE HISCORE AND COMPETE FOR PRICES? ^^ON WWW.ACMEPLAY.EXAMPLE YOU CAN CHECK FOR THE CURRENT GLOBAL HISCORES";
    /**
     * STATE_SHARE shows shareText to logged-on players and shareLoginText otherwise.
     */
    String shareText = "YOU CAN NOTIFY YOUR FRIEND ABOUT THIS AND THE OTHER FREE GAMES OF ACMEPLAY. ^^FOR THIS WE'LL NEED THE MOBILE PHONE NR OF YOUR FRIEND AND WE'LL SEND HIM/HER AN INVITATION AND DOWNLOADLINK FROM YOU.";
    String shareLoginText = "YOU CAN NOTIFY YOUR FRIEND ABOUT THIS AND THE OTHER FREE GAMES OF ACMEPLAY. ^^HOWEVER, FOR THIS FUNCTIONALITY TO WORK YOU FIRST NEED TO BE LOGGED ON.";
    /**
     * STATE_RATE makes the same choice between rateText and rateLoginText.
     */
    String rateText = "HELP US IMPROVE OUR GAMES BY TELLING US WHICH THINGS YOU LIKE AND DISLIKE! ^^SELECT YOUR RATINGS FOR THE VARIOUS PARTS OF THE GAME.";
    String rateLoginText = "HELP US IMPROVE OUR GAMES BY TELLING US WHICH THINGS YOU LIKE AND DISLIKE! ^^HOWEVER, FOR THIS FUNCTIONALITY TO WORK YOU FIRST NEED TO BE LOGGED ON.";

    /** Wrapped textual content of the text box. */
    WrappedText textPanel;

    /** Animated scroll position of the text box (24.8 fixed point). */
    int displayScroll;

    /** Target position for the text box scrolling (24.8 fixed point). */
    int scrollTarget;

    /** If true we are currently dragging the text box around. */
    private boolean dragging;

    /** Scroll target at the start of the drag. */
    private int dragStartScroll;

    /** X position where we started dragging the box. */
    private int dragStartY;

    /** Y position where we started dragging the box. */
    private int dragPointerY;

    /** Top of the softkey bar. */
    int bottomY;

    /** Scroll position of the menu (24.8 fixed point). */
    int menuScrollPos;

    /** Level data received from the server. */
    String serverLevel;

    /** Selected hiscore list or option lock state. */
    int optionIndex;

    /** True while the selected option is edited. */
    boolean inputLocked;

    /** Error code received from the server. */
    int errorCode;

    /** Optional error message associated with errorCode. */
    String errorMessage;

    /** Optional error message title associated with errorCode. */
    String errorTitle;

    /** URL to open. */
    String urlToOpen;

    /** API response fields. */
    private Hashtable responseFields;

    /** Advert received from the server. */
    Animation advertImage;

    /** True if the player has logged on. */
    boolean isRegistered;

    /** True if the server refused the player. */
    boolean accountBlocked;

    /** Friend's telephone number. */
    String friendPhone;

    /**
     * Index 0 to 4 of the chosen star string for each of the four rating rows, filled by
     * confirmEntry and sent by requestRate.
     */
    int rating1;
    int rating2;
    int rating3;
    int rating4;

    /** Starting level. */
    int startLevel;

    /** Left soft-key icon (or -1). */
    int leftSoftKeyIcon;

    /** Right soft-key icon (or -1). */
    int rightSoftKeyIcon;

    /** Soft-key bar target... we animate between different positions. */
    int softKeyBarTarget;
    /**
     * Current bar top in 24.8 fixed point, eased toward softKeyBarTarget by drawSoftKeys each
     * frame. It starts at the screen height, so the bar slides in from below.
     */
    int softKeyBarY;

    /** Text shown in the header. */
    String headerTextTemp;

    /** Height of the header. -1 removes it. */
    int headerTargetY;
    /**
     * Animated header height in 24.8, eased toward headerTargetY by drawHeader; the drawn gradient
     * is two thirds of it.
     */
    int headerY;

    /** Main menu box left position. */
    int menuLeft;

    /** Main menu box top position. */
    int menuTop;

    /** Main menu box right position. */
    int menuRight;

    /** Main menu box bottom position. */
    int menuBottom;

    /** Clip area of the menu box. */
    int boxLeft;
    /**
     * boxTop and boxBottom are inset by screenHeight / 64 from the drawn box, so clipped content
     * keeps a margin at top and bottom.
     */
    int boxTop;
    int boxRight;
    int boxBottom;

    /** Cached rounding of menu corners. */
    int cornerRadius;

    /** Phone nr and gender code used in registration. */
    String phoneNr;
    /**
     * M or F, stored uppercase by confirmEntry and sent with the registration request.
     */
    String genderCode;

    /** Name used in registration. */
    String registerName;

    /** Index into the country name and code tables. */
    int countryIndex;

    /** Country code. */
    int countryCode;

    /** Age used in registration. */
    int registerAge;

    /** Passcode used in registration. */
    int registerPasscode;

    /** List of all names associated with the country codes. */
    String[] countryNames = {"OTHER", "U.S.", "BELGIUM", "CHINA", "FRANCE", "GERMANY", "ITALY", "JAPAN", "NETHERLANDS",
            "SPAIN", "U.K."};

    /** Integer list of country codes, ordered to match countryNames. */
    int[] countryCodes = {0, 1, 32, 86, 33, 49, 39, 81, 31, 34, 44};

    /** Labels of the current option set. */
    String[] currentLabels;

    /** Values of the current option set. */
    String[] currentValues;

    /** Values set when an option is edited. */
    String[] currentDefaults;

    /** List of possible option values. */
    String[][] currentOptions;

    /** Types of the current option set. */
    int[] currentTypes;

    /** Enabled status of the current option set. */
    int[] currentEditable;

    /** Maximum length of the options that take textual input. */
    int[] currentMaxLength;

    /** Maximum value of the numeric options. */
    int[] currentMaxValue;

    /**
     * Each form is a set of parallel arrays indexed by row: label, shown value, value set when
     * editing starts (null keeps the current one), type (0 numeric, 1 string, 2 combo), editable
     * flag enabling left/right adjustment, maximum digits or characters, and maximum numeric value
     * (-1 for none). updateState points the current* fields at one set, so all arrays of a set
     * must have the same length.
     */
    String[] logonLabels = {"LOGIN ID:", "PINCODE:"};
    String[] logonValues = {"---", "---"};
    /**
     * The null default keeps the stored id when editing starts, while the pincode row is cleared
     * so its digits are typed from scratch.
     */
    String[] logonDefaults = {null, ""};
    int[] logonTypes = {0, 0};
    int[] logonEditable = {0, 0};
    int[] logonMaxLength = {14, 4};
    int[] logonMaxValue = {-1, 9999};

    String[] friendLabels = {"FRIENDS PHONENR:"};
    String[] friendValues = {"---"};
    String[] friendDefaults = {""};
    int[] friendTypes = {0};
    int[] friendEditable = {0};
    int[] friendMaxLength = {14};
    int[] friendMaxValue = {-1};

    String[] levelLabels = {"START LEVEL:", "DIFFICULTY:"};
    String[] levelValues = {"1", "EASY"};
    String[] levelDefaults = {"", ""};
    /**
     * Numeric rows get an empty option array; only combo rows (type 2) read their options.
     */
    String[][] levelOptions = {new String[0], {"EASY", "MEDIUM", "HARD"}};
    int[] levelTypes = {0, 2};
    int[] levelEditable = {1, 1};
    int[] levelMaxLength = {3, -1};
    int[] levelMaxValue = {999, -1};

    String[] startLabels = {"START LEVEL:"};
    String[] startValues = {"1"};
    String[] startDefaults = {""};
    String[][] startOptions = {new String[0]};
    int[] startTypes = {0};
    int[] startEditable = {1};
    int[] startMaxLength = {3};
    int[] startMaxValue = {999};

    String[] diffLabels = {"DIFFICULTY:"};
    String[] diffValues = {"EASY"};
    String[] diffDefaults = {""};
    String[][] diffOptions = {{"EASY", "MEDIUM", "HARD"}};
    int[] diffTypes = {2};
    int[] diffEditable = {1};
    int[] diffMaxLength = {-1};
    int[] diffMaxValue = {-1};

    String[] registerLabels = {"COUNTRY:", "COUNTRYCODE:", "PHONE NR", "GENDER"};
    String[] registerValues = {"---", "---", "---", "M"};
    String[] registerDefaults = {"", "", "", "M"};
    /**
     * Country entries line up by index with countryNames and countryCodes. applyEdit relies on
     * that to fill in the code; for example U.K. at index 10 gives 44.
     */
    String[][] registerOptions = {{"OTHER", "U.S.", "BELGIUM", "CHINA", "FRANCE", "GERMANY", "ITALY", "JAPAN",
            "NETHERLANDS", "SPAIN", "U.K."}, new String[0], new String[0], {"M", "F"}};
    int[] registerTypes = {2, 0, 0, 2};
    /**
     * The country code and phone rows can't be changed with left or right, but once fire locks
     * them their digits can still be typed.
     */
    int[] registerEditable = {1, 0, 0, 1};
    int[] registerMaxLength = {-1, 4, 14, -1};
    int[] registerMaxValue = {-1, 9999, -1, -1};

    String[] profileLabels = {"NAME:", "PINCODE:", "AGE"};
    String[] profileValues = {"---", "---", "---"};
    String[] profileDefaults = {"", "", ""};
    String[][] profileOptions = {new String[0], new String[0], new String[0]};
    /**
     * NAME is the only string row (type 1); when editing begins, its 10-character limit becomes
     * textBufferSize.
     */
    int[] profileTypes = {1, 0, 0};
    int[] profileEditable = {0, 0, 1};
    int[] profileMaxLength = {10, 4, 2};
    /**
     * Age digits are typed up to two and kept within 16..99 by applyEdit, clampLow and clampHigh.
     */
    int[] profileMaxValue = {-1, 9999, 99};

    String[] soundLabels = {"SOUND FX:"};
    String[] soundValues = {"OFF"};
    String[] soundDefaults = {null};
    /**
     * A value's position in this array becomes soundFxIndex, so OFF has to stay first because
     * index 0 disables audio.
     */
    String[][] soundOptions = {{"OFF", "ON"}};
    int[] soundTypes = {2};
    int[] soundEditable = {1};
    int[] soundMaxLength = {-1};
    int[] soundMaxValue = {-1};

    String[] ratingLabels = {"OVERALL:", "GRAPHICS:", "PLAYABILITY", "LASTABILITY"};
    /**
     * Each row starts at three stars, which is index 2 in its option list.
     */
    String[] ratingValues = {"***", "***", "***", "***"};
    String[] ratingDefaults = {null, null, null, null};
    String[][] ratingOptions = {{"*", "**", "***", "****", "*****"}, {"*", "**", "***", "****", "*****"},
            {"*", "**", "***", "****", "*****"}, {"*", "**", "***", "****", "*****"}};
    int[] ratingTypes = {2, 2, 2, 2};
    int[] ratingEditable = {1, 1, 1, 1};
    int[] ratingMaxLength = {-1, -1, -1, -1};
    int[] ratingMaxValue = {-1, -1, -1, -1};

    private int affiliateId;
    private String websiteUrl;
    private String wapUrl;
    /**
     * Sound handles loaded on entering STATE_INIT; the key handlers play them through
     * AudioManager.
     */
    private Object okSound;
    private Object backSound;

    /**
     * The sine table is built first because the logo and title animations read it, and settings
     * are loaded before anything reads them. The first state is only queued here and takes effect
     * on the first renderFrame.
     */
    public GameMenuCanvas(int mode) {
        // Prebuild the sine table
        buildSineTable();

        // Load settings
        loadSettings();

        // Header and softkey bar start off-screen
        softKeyBarTarget = GameCanvas.screenHeight << 8;
        softKeyBarY = softKeyBarTarget;
        // headerY and headerTargetY start at 0, so no header is drawn until a state sets header
        // text.
        headerY = 0;
        headerTargetY = headerY;

        // The registration fields use -1 or empty values to mean not yet entered; STATE_REGISTER1
        // and STATE_REGISTER2 prefill their forms only from entered values.
        urlToOpen = "";
        phoneNr = "";
        genderCode = "M";
        registerName = "";
        registerAge = -1;
        countryCode = -1;
        countryIndex = -1;
        registerPasscode = -1;

        // Not blocked at start..
        accountBlocked = false;

        // Requests run on their own thread so a progress indicator can be shown
        httpThread = new HttpRequestThread(this);
        httpThread.start();

        random = new Random(System.currentTimeMillis());

        // updateState applies STATE_LOGO on the first renderFrame, and that entry loads the logo
        // fonts.
        setNextState(STATE_LOGO, 0);
    }

    /**
     * Requests a state change, which is applied on the next call to updateState().
     * @param state Target state.
     * @param delay Added to the pending flags.
     */
    private void setNextState(int state, int delay) {
        // pendingFlags makes updateState loop; with a delay of 0 it is 1. A second call before the
        // next updateState overwrites nextState, so the last request before a frame wins.
        pendingFlags = 1 + delay;
        this.nextState = state;
    }

    /** Applies pending state changes and initializes the new state. */
    private void updateState() {
        // The loop runs while pendingFlags is set, so an entry handler that calls setNextState
        // moves into the next state within the same call. The first entry into STATE_LOGO, for
        // example, queues STATE_DELAY, which is applied before anything is drawn.
        while (pendingFlags != 0) {
            if ((pendingFlags & 2) == 0) {
                switch (state) {
                    default:
                        break;
                }
            }
            state = nextState;
            nextState = 0;
            // Entry time is recorded here, and renderFrame sets it once more on the next frame, so
            // animations measure time from the frame after entry.
            stateEnterTime = frameClock;
            stateChanged = true;
            pendingFlags = 0;
            // pendingFlags was just cleared, so the entry handlers below run on every switch; a
            // handler may set it again to continue the loop.
            if ((pendingFlags & 4) == 0) {
                pendingFlags = 0;
                switch (state) {
                    case STATE_LOGO:
                        // The fonts load only once. The first visit detours through STATE_DELAY
                        // with errorReturnState set to STATE_LOGO, and the return visit finds
                        // logoFont set and goes straight to the animation.
                        if (logoFont == null) {
                            logoFont = new BitmapFont2("/logo.bin", 128);
                            gamesFont = new BitmapFont2("/games.bin", 128);
                            errorReturnState = STATE_LOGO;
                            setNextState(STATE_DELAY, 0);
                        }
                        break;
                    case STATE_FONTLOAD:
                        arialFont = new BitmapFont2("/arialblack.bin", 128);
                        break;
                    case STATE_MENU: {
                        // Not needed anymore...
                        logoFont = null;
                        gamesFont = null;
                        titleAnim = null;
                        Warp.enabled = false;
                        // Main-menu rows are two lines apart, and menuScrollPos is menuIndex times
                        // that step, in 24.8.
                        int lineStep = menuFont.getLineHeight() * 2;
                        // Start far away so the menu scrolls into place
                        menuIndex = -20000;
                        // -20000 is a multiple of the eight menu items, so the wrapped selection
                        // starts on PLAY.
                        menuScrollPos = menuIndex * lineStep << 8;
                        // bottomY, two font lines above the screen bottom, is the softkey-bar top
                        // used for the bar target and for the touch zones.
                        bottomY = GameCanvas.screenHeight - menuFont.lineHeight * 4 / 2;
                        break;
                    }
                    case STATE_GAME:
                        // Entering STATE_GAME counts a play and saves at once, so the three plays
                        // that selectMenuItem allows without logon are still counted after a
                        // restart.
                        playCount++;
                        saveSettings();
                        // A new PoolGame is created here. Paths that resume a game
                        // (STATE_LOADLEVEL and the pause menu's CONTINUE) therefore assign state
                        // directly instead of going through this entry.
                        gameSession = new PoolGame(0);
                        gameSession.setLevel(difficulty);
                        // serverLevel holds level data from a LEVEL reply, and when it is empty
                        // the game uses its own start. It is cleared afterwards, because
                        // STATE_GAME rendering ends the game when it reads '0'.
                        if (serverLevel.length() != 0) {
                            gameSession.setLevelData(startLevel, serverLevel);
                        }
                        serverLevel = "";
                        // gameStartTime uses elapsedMs, which keeps running in every state, so the
                        // game time sent to the server includes pause and help time.
                        gameStartTime = elapsedMs;
                        break;
                    case STATE_HISCORES:
                        // optionIndex selects the hiscore list here: 0 EASY, 1 MEDIUM, 2 HARD.
                        optionIndex = 0;
                        scrollTarget = 0;
                        displayScroll = 0;
                        dragging = false;
                        // scrollRange stays 0 until the first render sets it from the box height;
                        // scroll limits computed before then treat the whole text height as
                        // scrollable.
                        scrollRange = 0;
                        showHiscores(0);
                        break;
                    case STATE_ABOUT:
                        title = "ABOUT";
                        scrollRange = 0;
                        scrollTarget = 0;
                        displayScroll = 0;
                        dragging = false;
                        textPanel = new WrappedText(menuFontBig, aboutText, 0, 0);
                        // Text wraps to 80% of the screen width and is painted from 10% in, which
                        // centres it horizontally.
                        textPanel.setSize(GameCanvas.screenWidth * 80 / 100, GameCanvas.screenHeight);
                        break;
                    case STATE_HELP: {
                        title = "HELP";
                        scrollRange = 0;
                        // help.txt is read as raw bytes and converted with the platform's default
                        // encoding.
                        byte[] data = GameCanvas.readResource("/help.txt");
                        String text = new String(data);
                        scrollTarget = 0;
                        displayScroll = 0;
                        dragging = false;
                        textPanel = new WrappedText(menuFontBig, text, 0, 0);
                        textPanel.setSize(GameCanvas.screenWidth * 80 / 100, GameCanvas.screenHeight);
                        break;
                    }
                    case STATE_OPTIONS: {
                        optionIndex = 0;
                        inputLocked = false;
                        // soundFxIndex comes from the saved record, so it is clamped into
                        // soundOptions before use; for example, a stored 5 shows ON.
                        int index = soundFxIndex;
                        if (index < 0) {
                            index = 0;
                        }
                        if (index >= soundOptions[0].length) {
                            index = soundOptions[0].length - 1;
                        }
                        soundValues[0] = soundOptions[0][index];
                        int lineStep = menuFont.getLineHeight() * 2;
                        menuIndex = 0;
                        menuScrollPos = menuIndex * lineStep << 8;
                        // clampScroll pins the first row to the top of the box rather than the box
                        // centre.
                        clampScroll();
                        // From here the form code reads and writes soundValues through
                        // currentValues, so confirmEntry can read soundValues directly.
                        currentLabels = soundLabels;
                        currentValues = soundValues;
                        currentOptions = soundOptions;
                        currentDefaults = soundDefaults;
                        currentTypes = soundTypes;
                        currentEditable = soundEditable;
                        currentMaxLength = soundMaxLength;
                        currentMaxValue = soundMaxValue;
                        break;
                    }
                    case STATE_LOGONINFO:
                        title = "LOGON";
                        scrollRange = 0;
                        scrollTarget = 0;
                        displayScroll = 0;
                        dragging = false;
                        textPanel = new WrappedText(menuFontBig, logonHelpText, 0, 0);
                        textPanel.setSize(GameCanvas.screenWidth * 80 / 100, GameCanvas.screenHeight);
                        break;
                    case STATE_CONNECT: {
                        optionIndex = 0;
                        int lineStep = menuFont.getLineHeight() * 2;
                        menuIndex = 0;
                        menuScrollPos = menuIndex * lineStep << 8;
                        clampScroll();
                        break;
                    }
                    case STATE_LOGON: {
                        optionIndex = 0;
                        inputLocked = false;
                        int lineStep = menuFont.getLineHeight() * 2;
                        menuIndex = 0;
                        menuScrollPos = menuIndex * lineStep << 8;
                        clampScroll();
                        // The stored id and pincode prefill the form; when no pincode is stored,
                        // the pincode row keeps its previous text.
                        logonValues[0] = playerId;
                        if (passcode != -1) {
                            logonValues[1] = "" + passcode;
                        }
                        currentLabels = logonLabels;
                        currentValues = logonValues;
                        currentOptions = null;
                        currentDefaults = logonDefaults;
                        currentTypes = logonTypes;
                        currentEditable = logonEditable;
                        currentMaxLength = logonMaxLength;
                        currentMaxValue = logonMaxValue;
                        break;
                    }
                    case STATE_REGISTER1: {
                        optionIndex = 0;
                        inputLocked = false;
                        // countryIndex is -1 until a country has been confirmed, so the form
                        // starts on OTHER at index 0.
                        int index = this.countryIndex;
                        if (index < 0) {
                            index = 0;
                        }
                        if (index >= registerOptions[0].length) {
                            index = registerOptions[0].length - 1;
                        }
                        registerValues[0] = registerOptions[0][index];
                        if (countryCode != -1) {
                            registerValues[1] = "" + countryCode;
                        }
                        if (phoneNr.length() == 0) {
                            registerValues[2] = phoneNr;
                        }
                        registerValues[3] = genderCode;
                        int lineStep = menuFont.getLineHeight() * 2;
                        menuIndex = 0;
                        menuScrollPos = menuIndex * lineStep << 8;
                        clampScroll();
                        currentLabels = registerLabels;
                        currentValues = registerValues;
                        currentOptions = registerOptions;
                        currentDefaults = registerDefaults;
                        currentTypes = registerTypes;
                        currentEditable = registerEditable;
                        currentMaxLength = registerMaxLength;
                        currentMaxValue = registerMaxValue;
                        break;
                    }
                    case STATE_REGISTER2: {
                        optionIndex = 0;
                        inputLocked = false;
                        // Only entered values overwrite the form. Because confirmEntry stores the
                        // values before validating, returning from an error screen shows what the
                        // player typed.
                        if (registerName.length() > 0) {
                            profileValues[0] = registerName;
                        }
                        if (registerPasscode != -1) {
                            profileValues[1] = "" + registerPasscode;
                        }
                        if (registerAge != -1) {
                            profileValues[2] = "" + registerAge;
                        }
                        int lineStep = menuFont.getLineHeight() * 2;
                        menuIndex = 0;
                        menuScrollPos = menuIndex * lineStep << 8;
                        clampScroll();
                        currentLabels = profileLabels;
                        currentValues = profileValues;
                        currentOptions = profileOptions;
                        currentDefaults = profileDefaults;
                        currentTypes = profileTypes;
                        currentEditable = profileEditable;
                        currentMaxLength = profileMaxLength;
                        currentMaxValue = profileMaxValue;
                        break;
                    }
                    case STATE_SHOWERROR:
                        // headerText was set by the validation that failed, and errorReturnState
                        // names the form that fire or back returns to.
                        title = "ERROR";
                        scrollRange = 0;
                        scrollTarget = 0;
                        displayScroll = 0;
                        dragging = false;
                        textPanel = new WrappedText(menuFontBig, headerText, 0, 0);
                        textPanel.setSize(GameCanvas.screenWidth * 80 / 100, GameCanvas.screenHeight);
                        break;
                    case STATE_REGISTERRESULT:
                    case STATE_LOGONRESULT:
                    case STATE_HISCORERESULT:
                    case STATE_HISCOREPROGRESS:
                    case STATE_FRIENDRESULT:
                    case STATE_LEVELRESULT:
                    case STATE_RATEPROGRESS:
                        // On entry, the result states check these cases in order: failure, a
                        // server message longer than two characters, an advert with success, plain
                        // success, then a generic error. Only the failure, message and generic
                        // error cases stay in the state. The advert and success cases queue the
                        // next state, which this loop applies before anything is drawn.
                        if (requestFailed) {
                            title = "ERROR";
                            scrollRange = 0;
                            scrollTarget = 0;
                            displayScroll = 0;
                            dragging = false;
                            textPanel = new WrappedText(menuFontBig, connectionErrorText, 0, 0);
                            textPanel.setSize(GameCanvas.screenWidth * 80 / 100, GameCanvas.screenHeight);
                            break;
                        }
                        if (errorMessage != null && errorMessage.length() > 2) {
                            // Show the message sent by the server
                            title = errorTitle;
                            scrollRange = 0;
                            scrollTarget = 0;
                            displayScroll = 0;
                            dragging = false;
                            textPanel = new WrappedText(menuFontBig, errorMessage, 0, 0);
                            textPanel.setSize(GameCanvas.screenWidth * 80 / 100, GameCanvas.screenHeight);
                            break;
                        }
                        // On success an advert is shown first, and errorReturnState records where
                        // STATE_ADVERT's fire key continues; the targets match the success routing
                        // below.
                        if (advertImage != null && errorCode == 0) {
                            // Show the advert first, then continue where we would have gone
                            if (state == STATE_REGISTERRESULT) {
                                pendingMenuState = STATE_LEVELSETTINGS;
                                errorReturnState = STATE_LOGON;
                            }
                            if (state == STATE_LOGONRESULT) {
                                isRegistered = true;
                                errorReturnState = pendingMenuState;
                            }
                            if (state == STATE_LEVELRESULT) {
                                // A LEVEL value of '0' routes to the menu instead of
                                // STATE_NEXTLEVELLOAD.
                                if (serverLevel.compareTo("0") != 0) {
                                    errorReturnState = STATE_NEXTLEVELLOAD;
                                } else {
                                    errorReturnState = STATE_MENU;
                                }
                            }
                            if (state == STATE_HISCORERESULT) {
                                errorReturnState = STATE_MENU;
                            }
                            if (state == STATE_HISCOREPROGRESS) {
                                errorReturnState = STATE_LOADLEVEL;
                            }
                            if (state == STATE_FRIENDRESULT) {
                                errorReturnState = STATE_MENU;
                            }
                            if (state == STATE_RATEPROGRESS) {
                                errorReturnState = STATE_MENU;
                            }
                            setNextState(STATE_ADVERT, 0);
                            break;
                        }
                        // On plain success the result screen is skipped and the next state is
                        // chosen directly. After registration the player still has to log on, with
                        // level settings as the final destination.
                        if (errorCode == 0) {
                            if (state == STATE_REGISTERRESULT) {
                                pendingMenuState = STATE_LEVELSETTINGS;
                                setNextState(STATE_LOGON, 0);
                            }
                            if (state == STATE_LOGONRESULT) {
                                isRegistered = true;
                                setNextState(pendingMenuState, 0);
                            }
                            if (state == STATE_LEVELRESULT) {
                                if (serverLevel.compareTo("0") != 0) {
                                    setNextState(STATE_NEXTLEVELLOAD, 0);
                                } else {
                                    setNextState(STATE_MENU, 0);
                                }
                            }
                            if (state == STATE_HISCORERESULT) {
                                setNextState(STATE_MENU, 0);
                            }
                            if (state == STATE_FRIENDRESULT) {
                                setNextState(STATE_MENU, 0);
                            }
                            if (state == STATE_RATEPROGRESS) {
                                setNextState(STATE_MENU, 0);
                            }
                            if (state == STATE_HISCOREPROGRESS) {
                                setNextState(STATE_LOADLEVEL, 0);
                            }
                            break;
                        }
                        // A non-zero errorCode with a short or missing message shows a generic
                        // text under the server's title.
                        title = errorTitle;
                        scrollRange = 0;
                        scrollTarget = 0;
                        displayScroll = 0;
                        dragging = false;
                        textPanel = new WrappedText(menuFontBig,
                                "AN ERROR HAS OCCURRED ^^PLEASE DOUBLE CHECK THE DATA YOU HAVE ENTERED AND TRY AGAIN... ^^STILL HAVING PROBLEMS? GO TO WWW.ACMEPLAY.EXAMPLE FOR OUR COMMON PROBLEMS AND SOLUTIONS PAGE",
                                0, 0);
                        textPanel.setSize(GameCanvas.screenWidth * 80 / 100, GameCanvas.screenHeight);
                        break;
                    case STATE_NEWHISCORE:
                        title = "HISCORE";
                        scrollRange = 0;
                        scrollTarget = 0;
                        displayScroll = 0;
                        dragging = false;
                        textPanel = new WrappedText(menuFontBig, hiscoreText, 0, 0);
                        textPanel.setSize(GameCanvas.screenWidth * 80 / 100, GameCanvas.screenHeight);
                        break;
                    case STATE_TIMEOUT:
                        title = "TIMEOUT";
                        scrollRange = 0;
                        scrollTarget = 0;
                        displayScroll = 0;
                        dragging = false;
                        textPanel = new WrappedText(menuFontBig, timeoutText, 0, 0);
                        textPanel.setSize(GameCanvas.screenWidth * 80 / 100, GameCanvas.screenHeight);
                        break;
                    case STATE_DELAY:
                        // The counter restarts for each delay; renderFrame raises it once per
                        // frame.
                        logoTimer = 0;
                        break;
                    case STATE_PAUSE: {
                        optionIndex = 0;
                        int lineStep = menuFont.getLineHeight() * 2;
                        menuIndex = 0;
                        menuScrollPos = menuIndex * lineStep << 8;
                        clampScroll();
                        break;
                    }
                    case STATE_LEVELINFO:
                        // Warp.name and Warp.loaded are cleared here, as they are at each level
                        // end.
                        Warp.name = null;
                        Warp.loaded = false;
                        title = "LOAD LEVEL";
                        scrollRange = 0;
                        scrollTarget = 0;
                        displayScroll = 0;
                        dragging = false;
                        textPanel = new WrappedText(menuFontBig, levelLoadText, 0, 0);
                        textPanel.setSize(GameCanvas.screenWidth * 80 / 100, GameCanvas.screenHeight);
                        break;
                    case STATE_LOADLEVEL:
                        // When no game is running, this state falls back to the menu.
                        if (gameSession != null) {
                            // A LEVEL value of '0' leaves the level unchanged and serverLevel at
                            // '0', so STATE_GAME rendering ends the game on its next frame.
                            if (serverLevel.compareTo("0") != 0) {
                                gameSession.loadLevel(serverLevel);
                                serverLevel = "";
                            }
                            // Continue the running game without reinitializing it
                            state = STATE_GAME;
                            break;
                        }
                        setNextState(STATE_MENU, 0);
                        break;
                    case STATE_SHARE:
                        title = "SHARE";
                        scrollRange = 0;
                        scrollTarget = 0;
                        displayScroll = 0;
                        dragging = false;
                        if (isRegistered) {
                            textPanel = new WrappedText(menuFontBig, shareText, 0, 0);
                        } else {
                            textPanel = new WrappedText(menuFontBig, shareLoginText, 0, 0);
                        }
                        textPanel.setSize(GameCanvas.screenWidth * 80 / 100, GameCanvas.screenHeight);
                        break;
                    case STATE_FRIEND: {
                        // friendPhone is cleared, but friendValues still shows the number entered
                        // last time.
                        friendPhone = "";
                        optionIndex = 0;
                        inputLocked = false;
                        int lineStep = menuFont.getLineHeight() * 2;
                        menuIndex = 0;
                        menuScrollPos = menuIndex * lineStep << 8;
                        clampScroll();
                        currentLabels = friendLabels;
                        currentValues = friendValues;
                        currentOptions = null;
                        currentDefaults = friendDefaults;
                        currentTypes = friendTypes;
                        currentEditable = friendEditable;
                        currentMaxLength = friendMaxLength;
                        currentMaxValue = friendMaxValue;
                        break;
                    }
                    case STATE_LEVELSETTINGS: {
                        // Clearing serverLevel means a game started from here without a server
                        // reply uses its own start.
                        serverLevel = "";
                        optionIndex = 0;
                        // With optionIndex at 0, updateLevelLock sets it to 1 when no level has
                        // been completed at the current difficulty.
                        updateLevelLock();
                        // Both the start level and the difficulty can be chosen
                        if (1 != 1 || levelBestScores[0] <= 0 && levelBestScores[1] <= 0 && levelBestScores[2] <= 0) {
                            if (1 != 1) {
                                setNextState(STATE_NEXTLEVELLOAD, 0);
                                break;
                            }
                        }
                        int lineStep = menuFont.getLineHeight() * 2;
                        menuIndex = 0;
                        menuScrollPos = menuIndex * lineStep << 8;
                        clampScroll();
                        if (1 == 1) {
                            if (1 == 1) {
                                // startLevel keeps the value chosen as shown; 0, nothing chosen
                                // yet, shows 1.
                                levelValues[0] = "" + Math.max(startLevel, 1);
                                // difficulty 1 and 2 show MEDIUM and HARD; any other value,
                                // including an out-of-range stored one, shows EASY.
                                switch (difficulty) {
                                    case 1:
                                        levelValues[1] = "MEDIUM";
                                        break;
                                    case 2:
                                        levelValues[1] = "HARD";
                                        break;
                                    default:
                                        levelValues[1] = "EASY";
                                        break;
                                }
                                currentLabels = levelLabels;
                                currentValues = levelValues;
                                currentOptions = levelOptions;
                                currentDefaults = levelDefaults;
                                currentTypes = levelTypes;
                                currentEditable = levelEditable;
                                currentMaxLength = levelMaxLength;
                                currentMaxValue = levelMaxValue;
                            }
                        }
                        if (1 == 0) {
                            if (1 == 1) {
                                levelValues[0] = "" + Math.max(startLevel, 1);
                                currentLabels = startLabels;
                                currentValues = startValues;
                                currentOptions = startOptions;
                                currentDefaults = startDefaults;
                                currentTypes = startTypes;
                                currentEditable = startEditable;
                                currentMaxLength = startMaxLength;
                                currentMaxValue = startMaxValue;
                            }
                        }
                        if (1 == 1) {
                            if (1 == 0) {
                                switch (difficulty) {
                                    case 1:
                                        levelValues[0] = "MEDIUM";
                                        break;
                                    case 2:
                                        levelValues[0] = "HARD";
                                        break;
                                    default:
                                        levelValues[0] = "EASY";
                                        break;
                                }
                                currentLabels = diffLabels;
                                currentValues = diffValues;
                                currentOptions = diffOptions;
                                currentDefaults = diffDefaults;
                                currentTypes = diffTypes;
                                currentEditable = diffEditable;
                                currentMaxLength = diffMaxLength;
                                currentMaxValue = diffMaxValue;
                            }
                        }
                        break;
                    }
                    case STATE_RATE:
                        title = "RATE IT";
                        scrollRange = 0;
                        scrollTarget = 0;
                        displayScroll = 0;
                        dragging = false;
                        if (isRegistered) {
                            textPanel = new WrappedText(menuFontBig, rateText, 0, 0);
                        } else {
                            textPanel = new WrappedText(menuFontBig, rateLoginText, 0, 0);
                        }
                        textPanel.setSize(GameCanvas.screenWidth * 80 / 100, GameCanvas.screenHeight);
                        break;
                    case STATE_RATERATING: {
                        optionIndex = 0;
                        inputLocked = false;
                        int lineStep = menuFont.getLineHeight() * 2;
                        menuIndex = 0;
                        menuScrollPos = menuIndex * lineStep << 8;
                        clampScroll();
                        currentLabels = ratingLabels;
                        currentValues = ratingValues;
                        currentOptions = ratingOptions;
                        currentDefaults = ratingDefaults;
                        currentTypes = ratingTypes;
                        currentEditable = ratingEditable;
                        currentMaxLength = ratingMaxLength;
                        currentMaxValue = ratingMaxValue;
                        break;
                    }
                    case STATE_INIT: {
                        // All menu assets load here, after the logo, so menuFont and menuFontBig
                        // exist before any menu or form state uses them.
                        titleAnim = AnimationLoader.load("/title", true);
                        iconSprite = Font2.load("/icon.bin", 0, null, null);
                        iconsSprite = Font2.load("/icons.bin", 0, null, null);
                        menuFont = new BitmapFont("/menufont1.bin", 32);
                        menuFontBig = new BitmapFont("/menufont2.bin", 32);
                        okSound = AudioManager.getInstance().load("/ok");
                        backSound = AudioManager.getInstance().load("/back");
                        // The saved sound setting takes effect before any menu sound plays.
                        if (soundFxIndex == 0) {
                            AudioManager.setEnabled(false);
                        } else {
                            AudioManager.setEnabled(true);
                        }
                        affiliateId = 0;
                        websiteUrl = "WWW.ACMEPLAY.EXAMPLE";
                        wapUrl = "WAP.ACMEPLAY.EXAMPLE";

                        // Affiliate id and urls may be overridden by /af.dat
                        String result = readAssetLine(0);
                        if (result != null) {
                            try {
                                affiliateId = Integer.parseInt(result);
                            } catch (Exception e) {
                                affiliateId = 0;
                            }
                        }
                        String result2 = readAssetLine(1);
                        if (result2 != null) {
                            websiteUrl = result2;
                        }
                        String result3 = readAssetLine(2);
                        if (result3 != null) {
                            wapUrl = result3;
                        }
                        bottomY = GameCanvas.screenHeight - menuFont.lineHeight * 4 / 2;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Rebuilds textPanel as ten numbered lines of one list, such as "1) - 100 ^^". level indexes
     * hiscores directly, so it must be 0 to 2.
     */
    private void showHiscores(int level) {
        switch (level) {
            case 0:
                title = "HISCORES (EASY)";
                break;
            case 1:
                title = "HISCORES (MEDIUM)";
                break;
            case 2:
                title = "HISCORES (HARD)";
                break;
            default:
                break;
        }
        String text = "";
        for (int i = 0; i < 10; i++) {
            text = text + "" + (i + 1) + ") - " + hiscores[level][i] + " ^^";
        }
        textPanel = new WrappedText(menuFontBig, text, 1, 0);
        textPanel.setSize(GameCanvas.screenWidth * 80 / 100, GameCanvas.screenHeight);
    }

    /** Keeps the first option from scrolling below the top of the box; returns the remaining scroll distance. */
    private int clampScroll() {
        // endPos is the screen y of the first option row, using the same centre formula as the row
        // loops minus half a big-font line. Example: menuTop 60, menuBottom 260, screen height
        // 320, big line height 20 and scroll 0 give endPos 150 against limit 80, so the scroll
        // grows by 70 pixels (70 << 8) and 0 is returned.
        int endPos = 0 - (menuScrollPos >> 8) - menuFontBig.getLineHeight() / 2 + (menuBottom - menuTop) / 2 + menuTop;
        int limit = menuTop + GameCanvas.screenHeight / 16;
        if (endPos > limit) {
            menuScrollPos -= limit - endPos << 8;
            endPos += limit - endPos;
        }
        // The return value is how far the first row has scrolled above the limit, and it is never
        // negative after the clamp; the option-list scroll bar uses it as its knob position.
        return limit - endPos;
    }

    /**
     * Renders the current menu to the display.
     * @param g Graphics context to render to.
     * @param smoothedDelta Frame time averaged over the last frames, passed on to the game.
     * @param delta Time elapsed since last frame (milliseconds).
     * @return -1 if we should exit the MIDlet, else 0.
     */
    public final int renderFrame(Graphics g, int smoothedDelta, int delta) {
        // Time is converted to a clock of 256 ticks per second by differencing the scaled totals,
        // so rounding never builds up. Example: elapsedMs going from 1000 to 1040 gives 266 - 256
        // = 10 ticks.
        prevElapsed = elapsedMs;
        elapsedMs += delta;
        int current = (int) ((elapsedMs << 8) / 1000);
        int previous = (int) ((prevElapsed << 8) / 1000);
        frameDelta = frameAdvance;
        frameAdvance = current - previous;
        // A zero delta leaves the clock, state and screen untouched, although frameAdvance and
        // frameDelta have already been updated.
        if (delta == 0) {
            return 0;
        }
        frameClock += frameAdvance;
        g.setFont(smallFont);

        // If no action is taken then don't draw the softkeys or header
        setSoftKeyIcons(-1, -1);
        setHeaderText("");
        // stateEnterTime is refreshed on the frame after a switch, so the entry frame's advance
        // does not count toward state timers.
        if (stateChanged) {
            stateEnterTime = frameClock;
        }
        stateChanged = false;
        // Switches queued by key, pointer or network callbacks since the last frame are applied
        // here, before anything is drawn.
        updateState();

        switch (state) {
            case STATE_LOGO: {
                g.setColor(0xffffff);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // The logo is sized to 80% of the shorter screen side; scale holds that size in
                // 24.8 fixed point.
                int min = GameCanvas.screenWidth;
                if (min > GameCanvas.screenHeight) {
                    min = GameCanvas.screenHeight;
                }
                int size = min * 8 / 10;
                int elapsed = (int) (frameClock - stateEnterTime);
                int scale;
                int fontX;
                // During the first 256 ticks (one second) the logo grows along a quarter sine,
                // with elapsed remapped from 0..255 to table entries 0..63. At 128 ticks, for
                // example, entry 32 is used, so the size is sineAt(32)/256 of the final one.
                if (elapsed >= 256) {
                    scale = size << 8;
                    fontX = 0;
                } else {
                    elapsed = elapsed * 64 >> 8;
                    scale = sineAt(elapsed) * size;
                    // Entry 0 of the table gives a zero scale, which is replaced by 256 (one pixel
                    // in 24.8) so the font always gets a positive size.
                    if (scale <= 0) {
                        scale = 256;
                    }
                    // The games text slides in from the right
                    fontX = 256 * GameCanvas.screenWidth - sineAt(elapsed) * GameCanvas.screenWidth;
                }
                int logoColor;
                int gamesColor;
                // From 512 to 767 ticks both glyphs fade toward white. logoColor keeps red at 255
                // while fade is added to green and blue, and the logo shrinks by fade/32 pixels,
                // about 8 at full fade.
                if (elapsed < 512) {
                    logoColor = 0xff0000;
                    gamesColor = 0;
                } else {
                    int fade = elapsed - 512;
                    if (fade > 255) {
                        fade = 255;
                    }
                    logoColor = 0xff0000 + fade + (fade << 8);
                    gamesColor = fade + (fade << 8) + (fade << 16);
                    scale -= fade << 3;
                }
                // Positions are passed to drawString in 24.8 units: screenWidth << 7 is half the
                // width shifted by 8, and the offsets grow with the scale.
                int yOff = scale / 2;
                int xOff = scale * 78 / 160;
                logoFont.drawString(g, "A", scale >> 8, (GameCanvas.screenWidth << 7) - xOff, (GameCanvas.screenHeight << 7) - yOff, logoColor, 0xffffff);
                // The second glyph is fixed at 58% of the logo size and shifted down and right by
                // 10/18 of its scale, plus fontX while it slides in.
                int gamesScale = size * 58 / 100 << 8;
                int gamesYOff = gamesScale / 2;
                int gamesXOff = gamesScale * 78 / 160;
                int shiftX = gamesScale * 10 / 18;
                int shiftY = gamesScale * 10 / 18;
                gamesFont.drawString(g, "A", gamesScale >> 8, (GameCanvas.screenWidth << 7) - gamesXOff + shiftX + fontX,
                        (GameCanvas.screenHeight << 7) - gamesYOff + shiftY, gamesColor, 0xffffff);
                // After 768 ticks, three seconds, the title screen takes over.
                if (elapsed > 768) {
                    setNextState(STATE_INIT, 0);
                }
                break;
            }
            case STATE_FONTLOAD:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                setNextState(STATE_MENU, 0);
                break;
            case STATE_MENU: {
                g.setColor(0xffffff);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                setHeaderText("MENU");
                setSoftKeyIcons(-1, 2);
                drawMenuBox(g, false, true);
                int lineStep = menuFont.getLineHeight() * 2;
                g.setClip(boxLeft, boxTop, boxRight - boxLeft, boxBottom - boxTop);
                drawSelectionBox(g, menuIndex * lineStep, false);
                // startPos is rounded toward zero to a whole number of rows, starting about one
                // box height above the scroll position, and cycle is the row number at startPos.
                int startPos = (-(menuBottom - menuTop) + (menuScrollPos >> 8)) / lineStep * lineStep;
                int cycle = startPos / lineStep;
                while (true) {
                    int yPos = startPos - (menuScrollPos >> 8) + (menuBottom - menuTop) / 2 + menuTop;
                    // The menu wraps around
                    int idx = cycle % menuItems.length;
                    if (idx < 0) {
                        idx += menuItems.length;
                    }
                    menuFont.drawString(g, menuItems[idx], GameCanvas.screenWidth / 2, yPos - menuFont.getLineHeight() / 2, 2);
                    if (yPos > menuBottom) {
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        // Once a row passes menuBottom the loop ends, and the scroll eases one
                        // eighth of the way toward the selected row each frame; a gap of 800
                        // (24.8), for example, shrinks by 100.
                        menuScrollPos -= (menuScrollPos - (menuIndex * lineStep << 8)) / 8;
                        break;
                    }
                    cycle++;
                    startPos += lineStep;
                }
                break;
            }
            case STATE_GAME: {
                int result;
                // A serverLevel of '0' or a raised quitRequested ends the game without stepping
                // it; otherwise step returns the frame's outcome.
                if (serverLevel.compareTo("0") == 0) {
                    result = -1;
                } else if (!gameSession.quitRequested) {
                    result = gameSession.step(g, smoothedDelta, delta);
                } else {
                    result = -1;
                }
                if (result == 1) {
                    // Level completed
                    Warp.name = null;
                    Warp.loaded = false;
                    // The best level for the difficulty is saved only when this level beats it.
                    if (gameSession.levelIndex + 1 > levelBestScores[difficulty]) {
                        levelBestScores[difficulty] = gameSession.levelIndex + 1;
                        saveSettings();
                    }
                    // Only a logged-on player with a stored id and no blocked flag uploads the
                    // level. The first time, the STATE_LEVELINFO notice is shown instead, and its
                    // fire key sends the same upload.
                    if (isRegistered && playerId.length() != 0 && !accountBlocked) {
                        elapsedSeconds = (int) (elapsedMs - gameStartTime) / 1000;
                        if (introPending == 1) {
                            introPending = 0;
                            saveSettings();
                            setNextState(STATE_LEVELINFO, 0);
                            break;
                        }
                        // The reply goes to STATE_HISCOREPROGRESS, which continues into
                        // STATE_LOADLEVEL on success and hands the received level to the running
                        // game.
                        submitScore(gameSession.score, gameSession.score - gameSession.scoreAtStart,
                                elapsedSeconds, gameSession.levelIndex, STATE_HISCOREPROGRESS);
                        break;
                    }
                    // Otherwise the game is dropped and the player is sent to the connect menu,
                    // with level settings as the destination after logon.
                    gameSession = null;
                    pendingMenuState = STATE_LEVELSETTINGS;
                    setNextState(STATE_CONNECT, 0);
                    break;
                }
                if (result == -1) {
                    // Game ended or quit
                    elapsedSeconds = (int) (elapsedMs - gameStartTime) / 1000;
                    // Play time is added here but saved only when a hiscore changes or a later
                    // save runs.
                    totalPlayTime += elapsedSeconds;
                    lastLevel = -1;
                    lastScore = -1;
                    Warp.name = null;
                    Warp.loaded = false;
                    // Only a game with its ready flag set feeds the hiscores. If a list changed
                    // and the player is logged on, STATE_NEWHISCORE offers to upload it.
                    if (gameSession.ready) {
                        boolean changed = insertHiscore(gameSession.score, difficulty);
                        lastLevel = gameSession.score;
                        lastScore = gameSession.levelIndex;
                        gameSession = null;
                        if (changed) {
                            saveSettings();
                            if (isRegistered) {
                                setNextState(STATE_NEWHISCORE, 0);
                                break;
                            }
                        }
                    }
                    gameSession = null;
                    setNextState(STATE_MENU, 0);
                }
                break;
            }
            case STATE_HISCORES:
            case STATE_ABOUT:
            case STATE_HELP:
            case STATE_LOGONINFO:
            case STATE_SHOWERROR:
            case STATE_REGISTERRESULT:
            case STATE_LOGONRESULT:
            case STATE_HISCORERESULT:
            case STATE_NEWHISCORE:
            case STATE_TIMEOUT:
            case STATE_LEVELINFO:
            case STATE_HISCOREPROGRESS:
            case STATE_SHARE:
            case STATE_FRIENDRESULT:
            case STATE_LEVELRESULT:
            case STATE_RATE:
            case STATE_RATEPROGRESS: {
                g.setColor(0xffffff);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                setHeaderText(title);
                // Icon numbers select frames of iconsSprite, and -1 hides that softkey; states
                // without a case here keep both hidden.
                if (state == STATE_LOGONINFO) {
                    setSoftKeyIcons(3, 2);
                }
                if (state == STATE_LEVELINFO) {
                    setSoftKeyIcons(3, 2);
                }
                if (state == STATE_SHARE || state == STATE_RATE) {
                    if (isRegistered) {
                        setSoftKeyIcons(3, 2);
                    } else {
                        setSoftKeyIcons(3, 2);
                    }
                }
                if (state == STATE_NEWHISCORE) {
                    setSoftKeyIcons(1, 2);
                }
                if (state == STATE_SHOWERROR) {
                    setSoftKeyIcons(3, -1);
                }
                if (state == STATE_HISCORES) {
                    if (isRegistered) {
                        setSoftKeyIcons(3, 0);
                    } else {
                        setSoftKeyIcons(3, -1);
                    }
                }
                if (state == STATE_HELP || state == STATE_ABOUT) {
                    setSoftKeyIcons(3, -1);
                }
                if (state == STATE_HISCOREPROGRESS || state == STATE_LOGONRESULT || state == STATE_REGISTERRESULT
                        || state == STATE_HISCORERESULT || state == STATE_FRIENDRESULT || state == STATE_RATEPROGRESS
                        || state == STATE_LEVELRESULT) {
                    // A URL from the reply puts an icon on the left softkey, which opens the URL
                    // and exits in these states.
                    if (urlToOpen.length() > 0) {
                        setSoftKeyIcons(0, 2);
                    } else {
                        setSoftKeyIcons(-1, 2);
                    }
                }
                if (state == STATE_TIMEOUT) {
                    setSoftKeyIcons(-1, 1);
                }
                drawMenuBox(g, true, true);
                g.setClip(boxLeft, boxTop, boxRight - boxLeft, boxBottom - boxTop);
                int top = menuTop;
                // scrollRange is refreshed every frame from the box height, and the scroll limits
                // in handleScroll and updateDrag read it.
                scrollRange = menuBottom - top;
                // displayScroll eases one eighth toward scrollTarget per frame, both in 24.8.
                displayScroll += (scrollTarget - displayScroll) / 8;
                textPanel.paint(g, GameCanvas.screenWidth * 10 / 100, top - (displayScroll >> 8), menuBottom);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                // Draw a scroll bar at the right when the text doesn't fit
                int scrollHeight = (textPanel.getTextHeight() - scrollRange << 8) + (menuFont.lineHeight * 2 << 8);
                if (scrollHeight < 0) {
                    scrollHeight = 0;
                }
                if (scrollHeight > 0) {
                    int barAreaTop = menuTop;
                    int barAreaBottom = menuBottom;
                    int margin = (barAreaBottom - barAreaTop) / 8;
                    int topRuler = barAreaTop + margin;
                    int bottomRuler = barAreaBottom - margin;
                    int trackWidth = GameCanvas.screenWidth / 50;
                    int knobWidth = GameCanvas.screenWidth / 28;
                    int knobHeight = GameCanvas.screenHeight / 16;
                    g.setColor(100, 100, 100);
                    g.fillRect(menuRight - trackWidth / 2, topRuler, trackWidth, bottomRuler - topRuler);
                    // The knob sits in proportion between the rulers; with scrollTarget at half of
                    // scrollHeight it is drawn halfway down the track.
                    int scrollDistance = scrollTarget * (bottomRuler - topRuler) / scrollHeight;
                    g.setColor(255, 255, 255);
                    g.fillRect(menuRight - knobWidth / 2, topRuler + scrollDistance - knobHeight / 2, knobWidth, knobHeight);
                    g.setColor(100, 100, 100);
                    g.drawRect(menuRight - knobWidth / 2, topRuler + scrollDistance - knobHeight / 2, knobWidth, knobHeight);
                }
                break;
            }
            case STATE_OPTIONS:
            case STATE_LOGON:
            case STATE_REGISTER1:
            case STATE_REGISTER2:
            case STATE_FRIEND:
            case STATE_LEVELSETTINGS:
            case STATE_RATERATING: {
                g.setColor(0xffffff);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                switch (state) {
                    case STATE_OPTIONS:
                        setHeaderText("SETTINGS");
                        if (!inputLocked) {
                            setSoftKeyIcons(3, 2);
                        }
                        break;
                    case STATE_LOGON:
                        setHeaderText("LOGON");
                        if (!inputLocked) {
                            setSoftKeyIcons(3, 2);
                        }
                        break;
                    case STATE_REGISTER1:
                        setHeaderText("REGISTER 1/2");
                        if (!inputLocked) {
                            setSoftKeyIcons(3, 2);
                        }
                        break;
                    case STATE_REGISTER2:
                        setHeaderText("REGISTER 2/2");
                        if (!inputLocked) {
                            setSoftKeyIcons(3, 2);
                        }
                        break;
                    case STATE_FRIEND:
                        setHeaderText("SHARE");
                        if (!inputLocked) {
                            setSoftKeyIcons(1, 2);
                        }
                        break;
                    case STATE_LEVELSETTINGS:
                        setHeaderText("CHOOSE");
                        if (!inputLocked) {
                            setSoftKeyIcons(3, 2);
                        }
                        break;
                    case STATE_RATERATING:
                        setHeaderText("RATE IT");
                        if (!inputLocked) {
                            setSoftKeyIcons(1, 2);
                        }
                        break;
                    default:
                        break;
                }
                // While a row is being edited, both softkeys show the editing icons whatever the
                // state.
                if (inputLocked) {
                    setSoftKeyIcons(1, 2);
                }
                drawMenuBox(g, false, true);
                g.setClip(boxLeft, boxTop, boxRight - boxLeft, boxBottom - boxTop);
                // Option rows are four lines tall: the label is drawn at the row centre, the value
                // one and a half lines lower, and the selection box two lines into the row.
                int lineStep = menuFont.getLineHeight() * 4;
                drawSelectionBox(g, menuIndex * lineStep + menuFont.getLineHeight() * 2, inputLocked);
                int startPos = (-(menuBottom - menuTop) + (menuScrollPos >> 8)) / lineStep * lineStep;
                int cycle = startPos / lineStep;
                while (true) {
                    int yPos = startPos - (menuScrollPos >> 8) + (menuBottom - menuTop) / 2 + menuTop;
                    if (cycle >= 0 && cycle < currentLabels.length) {
                        if (cycle < 0) {
                            cycle += currentLabels.length;
                        }
                        menuFontBig.drawString(g, currentLabels[cycle], menuLeft, yPos - menuFontBig.getLineHeight() / 2, 0);
                        menuFontBig.drawString(g, currentValues[cycle], GameCanvas.screenWidth / 2,
                                yPos + (menuFont.getLineHeight() + menuFont.getLineHeight() / 2), 2);
                    }
                    if (yPos > menuBottom) {
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        menuScrollPos -= (menuScrollPos - (menuIndex * lineStep << 8)) / 8;
                        // Besides pinning the first row, clampScroll returns the scrolled distance
                        // that places the knob.
                        int endp = clampScroll();

                        // Draw a scroll bar at the right when the options don't fit
                        int scrollHeight = (currentLabels.length + 1) * lineStep - (menuBottom - menuTop);
                        if (scrollHeight > 0) {
                            int barAreaTop = menuTop;
                            int barAreaBottom = menuBottom;
                            int margin = (barAreaBottom - barAreaTop) / 8;
                            int topRuler = barAreaTop + margin;
                            int bottomRuler = barAreaBottom - margin;
                            int trackWidth = GameCanvas.screenWidth / 50;
                            int knobWidth = GameCanvas.screenWidth / 28;
                            int knobHeight = GameCanvas.screenHeight / 16;
                            g.setColor(100, 100, 100);
                            g.fillRect(menuRight - trackWidth / 2, topRuler, trackWidth, bottomRuler - topRuler);
                            int actualScroll = endp;
                            if (actualScroll < 0) {
                                actualScroll = 0;
                            }
                            if (actualScroll > scrollHeight) {
                                actualScroll = scrollHeight;
                            }
                            int scrollDistance = actualScroll * (bottomRuler - topRuler) / scrollHeight;
                            g.setColor(255, 255, 255);
                            g.fillRect(menuRight - knobWidth / 2, topRuler + scrollDistance - knobHeight / 2, knobWidth, knobHeight);
                            g.setColor(100, 100, 100);
                            g.drawRect(menuRight - knobWidth / 2, topRuler + scrollDistance - knobHeight / 2, knobWidth, knobHeight);
                        }
                        break;
                    }
                    cycle++;
                    startPos += lineStep;
                }
                break;
            }
            case STATE_CONNECTING: {
                g.setColor(0xffffff);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawMenuBox(g, false, false);
                int textX = GameCanvas.screenWidth / 2;
                int textY = GameCanvas.screenHeight * 50 / 100;
                menuFont.drawString(g, "COMMUNICATING", textX, textY, 2);
                int yPos = textY + menuFont.lineHeight + menuFont.lineHeight / 2;
                int xPos = GameCanvas.screenWidth / 4;
                g.setColor(0xff0000);
                // The red bar grows one pixel every 8 ticks and restarts when it reaches half the
                // screen width; it only shows activity, not progress.
                g.fillRect(xPos, yPos, ((int) (frameClock - stateEnterTime) >> 3) % (xPos * 2), 8);
                g.setColor(0);
                g.drawRect(xPos, yPos, xPos * 2, 8);
                // Give up after 30 seconds
                if ((int) (frameClock - stateEnterTime) > 7680) {
                    setNextState(STATE_TIMEOUT, 0);
                }
                break;
            }
            case STATE_ADVERT:
                g.setColor(0xffffff);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // The advert parsed by parseResponse is centred; updateState only queues this
                // state after an advert was parsed.
                if (advertImage != null) {
                    int advertX = (GameCanvas.screenWidth - advertImage.getWidth()) / 2;
                    int advertY = (GameCanvas.screenHeight - advertImage.getHeight()) / 2;
                    advertImage.draw(g, advertX, advertY);
                }
                if (urlToOpen.length() > 0) {
                    setSoftKeyIcons(0, 2);
                    break;
                }
                setSoftKeyIcons(-1, 2);
                break;
            case STATE_CONNECT: {
                g.setColor(0xffffff);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                setHeaderText("CONNECT");
                setSoftKeyIcons(3, -1);
                drawMenuBox(g, false, true);
                g.setClip(boxLeft, boxTop, boxRight - boxLeft, boxBottom - boxTop);
                int lineStep = menuFont.getLineHeight() * 2;
                drawSelectionBox(g, menuIndex * lineStep, false);
                int startPos = (-(menuBottom - menuTop) + (menuScrollPos >> 8)) / lineStep * lineStep;
                int cycle = startPos / lineStep;
                while (true) {
                    int yPos = startPos - (menuScrollPos >> 8) + (menuBottom - menuTop) / 2 + menuTop;
                    if (cycle >= 0 && cycle < connectItems.length) {
                        menuFont.drawString(g, connectItems[cycle], GameCanvas.screenWidth / 2, yPos - menuFont.getLineHeight() / 2, 2);
                    }
                    if (yPos > menuBottom) {
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        menuScrollPos -= (menuScrollPos - (menuIndex * lineStep << 8)) / 8;
                        clampScroll();
                        break;
                    }
                    cycle++;
                    startPos += lineStep;
                }
                break;
            }
            case STATE_NEXTLEVELLOAD:
                g.setColor(0xffffff);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawMenuBox(g, false, false);
                menuFont.drawString(g, "LOADING...", GameCanvas.screenWidth / 2, GameCanvas.screenHeight * 40 / 100, 2);
                setNextState(STATE_GAME, 0);
                break;
            case STATE_DELAY:
                g.setColor(0xffffff);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                logoTimer++;
                // After 21 frames the delay goes on to errorReturnState.
                if (logoTimer > 20) {
                    setNextState(errorReturnState, 0);
                }
                break;
            case STATE_PAUSE: {
                g.setColor(0xffffff);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                setHeaderText("MENU");
                drawMenuBox(g, false, true);
                g.setClip(boxLeft, boxTop, boxRight - boxLeft, boxBottom - boxTop);
                int lineStep = menuFont.getLineHeight() * 2;
                drawSelectionBox(g, menuIndex * lineStep, false);
                int startPos = (-(menuBottom - menuTop) + (menuScrollPos >> 8)) / lineStep * lineStep;
                int cycle = startPos / lineStep;
                while (true) {
                    int yPos = startPos - (menuScrollPos >> 8) + (menuBottom - menuTop) / 2 + menuTop;
                    if (cycle >= 0 && cycle < pauseItems.length) {
                        menuFont.drawString(g, pauseItems[cycle], GameCanvas.screenWidth / 2, yPos - menuFont.getLineHeight() / 2, 2);
                    }
                    if (yPos > menuBottom) {
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        menuScrollPos -= (menuScrollPos - (menuIndex * lineStep << 8)) / 8;
                        clampScroll();
                        break;
                    }
                    cycle++;
                    startPos += lineStep;
                }
                break;
            }
            case STATE_JUSTLOADED:
                break;
            case STATE_INIT: {
                g.setColor(0xffffff);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                setHeaderText("-");
                setSoftKeyIcons(-1, -1);
                // Slide the title in
                int remaining = 1152 - ((int) (frameClock - stateEnterTime) << 2);
                int offset;
                if (remaining > 0) {
                    offset = (sineAt(-80 + (remaining >> 3)) - sineAt(-80)) * GameCanvas.screenWidth >> 8;
                } else {
                    offset = 0;
                }
                titleAnim.draw(g, (GameCanvas.screenWidth - titleAnim.getWidth()) / 2 + offset, (GameCanvas.screenHeight - titleAnim.getHeight()) / 2);
                if (websiteUrl != null && wapUrl != null) {
                    // Alternate between both urls
                    if ((frameClock >> 8 & 1L) == 1L) {
                        int textX = (GameCanvas.screenWidth - smallFont.stringWidth(websiteUrl)) / 2;
                        int textY = GameCanvas.screenHeight - smallFont.getHeight() - 4;
                        g.setColor(0xff0000);
                        g.drawString(websiteUrl, textX, textY, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    int textX = (GameCanvas.screenWidth - smallFont.stringWidth(wapUrl)) / 2;
                    int textY = GameCanvas.screenHeight - smallFont.getHeight() - 4;
                    g.setColor(0xff0000);
                    g.drawString(wapUrl, textX, textY, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case STATE_SPLASH: {
                g.setColor(0xffffff);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                setHeaderText("-");
                setSoftKeyIcons(-1, 2);
                // Slide the title out
                int progress = (int) (frameClock - stateEnterTime) << 2;
                int offset;
                if (progress > 0) {
                    offset = (sineAt(-80 + (progress >> 3)) - sineAt(-80)) * GameCanvas.screenWidth >> 8;
                } else {
                    offset = 0;
                }
                titleAnim.draw(g, (GameCanvas.screenWidth - titleAnim.getWidth()) / 2 - offset, (GameCanvas.screenHeight - titleAnim.getHeight()) / 2);
                if ((int) (frameClock - stateEnterTime) << 2 > 1152) {
                    setNextState(STATE_MENU, 0);
                }
                break;
            }
            case STATE_STARTUP:
                // frameClock counts 256 per second, so 1000 ticks are about 3.9 seconds.
                if (frameClock - stateEnterTime > 1000L) {
                    setNextState(STATE_LOGO, 0);
                }
                break;
            default:
                // States with no case here draw black, and because renderFrame cleared the icons
                // and header text, both bars slide away.
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                break;
        }
        // The game draws the whole screen itself, so the bars are skipped and their easing pauses
        // until the game is left.
        if (state != STATE_GAME) {
            drawSoftKeys(g);
            drawHeader(g);
        }
        // exitRequested is set by EXIT, by confirming the timeout screen and after opening a URL;
        // it is checked only after the frame has been drawn.
        if (exitRequested) {
            return -1;
        }
        return 0;
    }

    /**
     * Draws the highlight for the row whose unscrolled y is yPos, using the same centre formula as
     * the row loops so it moves with menuScrollPos. The box spans 80% of the menu width and is two
     * lines tall.
     */
    private void drawSelectionBox(Graphics g, int yPos, boolean motion) {
        int left = menuLeft;
        int right = menuRight;
        int inset = (right - left) / 10;
        int boxX1 = left + inset;
        int boxX2 = right - inset;
        int boxHeight = menuFont.getLineHeight() * 10 / 5;
        int centerY = yPos - (menuScrollPos >> 8) + (menuBottom - menuTop) / 2 + menuTop;
        // While editing, the fill pulses with the sine of the low 8 bits of frameClock, one cycle
        // per second, moving green around 204 and blue around 153.
        if (motion) {
            // Pulsing color while editing
            int pulse = sineAt((int) frameClock & 0xff);
            g.setColor(255, 204 + pulse / 16, 153 + pulse / 8);
        } else {
            g.setColor(227, 227, 227);
        }
        g.fillRoundRect(boxX1, centerY - boxHeight / 2, boxX2 - boxX1, boxHeight, cornerRadius, cornerRadius);
        g.setColor(100, 100, 100);
        g.drawRoundRect(boxX1, centerY - boxHeight / 2, boxX2 - boxX1, boxHeight, cornerRadius, cornerRadius);
    }

    /**
     * With the constant test true, this sets optionIndex to 1 when it is 0 and no level has been
     * completed at the current difficulty, and otherwise leaves it as is.
     */
    private void updateLevelLock() {
        if (1 == 1 && levelBestScores[difficulty] > 0 || optionIndex != 0) {
            if (1 != 1 && optionIndex == 1) {
                optionIndex = 0;
                return;
            }
            return;
        }
        optionIndex = 1;
    }

    /**
     * Inserts a score into the hiscore list of the given difficulty.
     * @return true if the list changed.
     */
    private boolean insertHiscore(int score, int difficulty) {
        boolean changed = false;
        // Out-of-range difficulties fall back to list 0.
        if (difficulty < 0) {
            difficulty = 0;
        }
        if (difficulty > 2) {
            difficulty = 0;
        }
        // Walks up from the last place while the score beats the entry there, moving each beaten
        // entry one place down and writing the score into its slot. Example: list 100, 90, …, 10
        // and score 55 ends as 100, 90, 80, 70, 60, 55, 50, 40, 30, 20, dropping 10; a score of 10
        // or less changes nothing.
        for (int a = 9; a >= 0 && score > hiscores[difficulty][a]; a--) {
            // Shift the lower score down and insert the new one
            if (a < 9) {
                hiscores[difficulty][a + 1] = hiscores[difficulty][a];
            }
            hiscores[difficulty][a] = score;
            changed = true;
        }
        return changed;
    }

    /**
     * The current state calls this every frame after renderFrame resets both icons to -1. With
     * both hidden, the target is one pixel below the screen, where drawSoftKeys stops drawing;
     * otherwise the bar top is 4 pixels above bottomY. Targets are in 24.8.
     */
    private void setSoftKeyIcons(int lsk, int rsk) {
        leftSoftKeyIcon = lsk;
        this.rightSoftKeyIcon = rsk;
        if (leftSoftKeyIcon == -1 && rightSoftKeyIcon == -1) {
            softKeyBarTarget = GameCanvas.screenHeight + 1 << 8;
        } else {
            softKeyBarTarget = bottomY - 4 << 8;
        }
    }

    private void drawSoftKeys(Graphics g) {
        // Slide towards the target
        softKeyBarY += softKeyBarTarget - softKeyBarY >> 3;
        int by = softKeyBarY >> 8;
        if (by >= GameCanvas.screenHeight) {
            return;
        }
        g.setColor(48, 48, 48);
        g.fillRect(0, by, GameCanvas.screenWidth, GameCanvas.screenHeight - by);
        int marginX = GameCanvas.screenWidth / 48;
        // Both icons are centred vertically in the visible part of the bar, so they slide with it.
        int marginY = (GameCanvas.screenHeight - by) / 2 + by - iconsSprite.height / 2;
        if (leftSoftKeyIcon != -1) {
            iconsSprite.draw(g, leftSoftKeyIcon, marginX, marginY);
        }
        if (rightSoftKeyIcon != -1) {
            iconsSprite.draw(g, rightSoftKeyIcon, GameCanvas.screenWidth - marginX - iconsSprite.width, marginY);
        }
    }

    /**
     * Non-empty text targets a header a quarter of the screen high, in 24.8, while empty text
     * targets -1 so drawHeader shrinks it away. A one-character text such as "-" keeps the bar,
     * but drawHeader draws no text bubble for it.
     */
    private void setHeaderText(String text) {
        this.headerTextTemp = text;
        if (this.headerTextTemp.length() != 0) {
            headerTargetY = GameCanvas.screenHeight * 25 / 100 << 8;
        } else {
            headerTargetY = -1;
        }
    }

    private void drawHeader(Graphics g) {
        // The header eases one eighth toward its target each frame; the drawn height is two thirds
        // of the animated value, and nothing is drawn once that height drops to zero.
        headerY += headerTargetY - headerY >> 3;
        int height = (headerY >> 8) * 2 / 3;
        if (height <= 0) {
            return;
        }

        // Vertical gradient, colors in 8.8 fixed point
        int red = 50944;
        int green = 50944;
        int blue = 12288;
        int redEnd = 45568;
        int greenEnd = 46592;
        int blueEnd = 11264;
        // Per-line steps take the colour from 199, 199, 48 at the top to 178, 182, 44 at the
        // bottom over height lines.
        int redStep = (redEnd - red) / height;
        int greenStep = (greenEnd - green) / height;
        int blueStep = (blueEnd - blue) / height;
        int x = 0;
        for (int line = 0; line < height; line++) {
            g.setColor(red >> 8, green >> 8, blue >> 8);
            g.fillRect(x, line, GameCanvas.screenWidth, 1);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }
        int xm = GameCanvas.screenWidth / 20;
        // The header icon is centred on the header's bottom edge.
        iconSprite.draw(g, 0, xm, height - iconSprite.height / 2);
        if (menuFont != null && headerTextTemp.length() > 1) {
            int f = 0;
            // f pushes the bubble down. During a transition it grows by one pixel per 8 ticks;
            // otherwise it starts at (half the shorter box side - 5) / 8 and reaches 0 after that
            // many ticks since entry.
            if (transitioning) {
                f += (int) (frameClock - transitionStart) >> 3;
            } else {
                int maxHeaderHeight = headerTargetY >> 8;
                int maxHeaderHeight2 = softKeyBarTarget >> 8;
                int minY = maxHeaderHeight + GameCanvas.screenHeight / 40;
                int maxY = maxHeaderHeight2 - GameCanvas.screenHeight / 20;
                int margin = GameCanvas.screenWidth / 20;
                int wMax = GameCanvas.screenWidth - margin - margin;
                if (maxY - minY < wMax) {
                    wMax = maxY - minY;
                }
                int half = wMax / 2;
                half -= 5;
                int remaining = half - (int) (frameClock - stateEnterTime);
                if (remaining > 0) {
                    f += remaining >> 3;
                }
            }
            int initialXPos = GameCanvas.screenWidth - GameCanvas.screenWidth / 8;
            int lY = height - menuFont.lineHeight / 2;
            // The return value of drawString with anchor 9 is treated as the text width, so
            // textLeft is the text's left edge and the bubble is sized around it.
            int textLeft = initialXPos - menuFont.drawString(g, headerTextTemp, initialXPos, lY, 9);
            int bubbleLeft = textLeft - GameCanvas.screenWidth / 32;
            int bubbleRight = initialXPos + GameCanvas.screenWidth / 32;
            int bubbleTop = lY - GameCanvas.screenWidth / 32;
            g.setColor(255, 255, 255);
            g.fillRoundRect(bubbleLeft, bubbleTop + f, bubbleRight - bubbleLeft, height - bubbleTop + 10, 8, 8);
            // The text is drawn over the bubble only once the bubble has settled.
            if (f == 0) {
                menuFont.drawString(g, headerTextTemp, initialXPos, lY + f, 8);
            }
        }
    }

    /**
     * Animates and renders the menu box between header and softkey bar.
     * @param selected Draws the box with an outline.
     * @param transition Lets the box grow when the state was entered.
     */
    public final void drawMenuBox(Graphics g, boolean selected, boolean transition) {
        // The full box runs from just below the header target to just above the softkey-bar
        // target, with 5% side margins. Targets are used rather than animated positions, so the
        // box does not follow the bars' easing.
        int maxHeaderHeight = headerTargetY >> 8;
        int maxHeaderHeight2 = softKeyBarTarget >> 8;
        int minY = maxHeaderHeight + GameCanvas.screenHeight / 40;
        int maxY = maxHeaderHeight2 - GameCanvas.screenHeight / 20;
        int minX = GameCanvas.screenWidth / 20;
        int maxX = GameCanvas.screenWidth - minX;

        // Cache the full-size box
        this.menuLeft = minX;
        this.menuTop = minY;
        this.menuRight = maxX;
        this.menuBottom = maxY;
        // Transitions end only here, so every state that starts one must call drawMenuBox each
        // frame. The box shrinks 2 pixels per tick from each side, and once either axis collapses
        // the target is queued and entered on the next frame.
        if (transitioning) {
            // Shrink the box, then switch to the target state
            int shrink = (int) (frameClock - transitionStart) << 1;
            minX += shrink;
            maxX -= shrink;
            minY += shrink;
            maxY -= shrink;
            boolean changed = false;
            if (maxX < minX) {
                changed = true;
                minX = GameCanvas.screenWidth / 2 - 5;
                maxX = GameCanvas.screenWidth / 2 + 5;
            }
            if (maxY < minY) {
                changed = true;
                int headerBottom = headerTargetY >> 8;
                minY = ((softKeyBarTarget >> 8) - headerBottom) / 2 + headerBottom;
                minY -= 5;
                maxY = minY + 10;
            }
            if (changed) {
                transitioning = false;
                setNextState(transitionTarget, 0);
            }
        } else if (transition) {
            // When growing in, the inset starts at half the shorter side minus 5 and falls by 2
            // per tick. Example: a 200 × 160 box starts with an inset of 75 and is full size after
            // 38 ticks, about 0.15 s.
            int size = maxX - minX;
            if (maxY - minY < size) {
                size = maxY - minY;
            }
            int half = size / 2;
            half -= 5;
            int inset = half - ((int) (frameClock - stateEnterTime) << 1);
            if (inset > 0) {
                minX += inset;
                maxX -= inset;
                minY += inset;
                maxY -= inset;
                if (maxX < minX) {
                    minX = GameCanvas.screenWidth / 2 - 5;
                    maxX = GameCanvas.screenWidth / 2 + 5;
                }
                if (maxY < minY) {
                    int headerBottom = headerTargetY >> 8;
                    minY = ((softKeyBarTarget >> 8) - headerBottom) / 2 + headerBottom;
                    minY -= 5;
                    maxY = minY + 10;
                }
            }
        }
        // The corner radius is 1/40 of the longer screen side and is cached for drawSelectionBox.
        int cornerR = GameCanvas.screenHeight > GameCanvas.screenWidth ? GameCanvas.screenHeight / 40 : GameCanvas.screenWidth / 40;
        if (!selected) {
            g.setColor(240, 240, 240);
            g.fillRoundRect(minX, minY, maxX - minX, maxY - minY, cornerR, cornerR);
        } else {
            g.setColor(227, 227, 227);
            g.fillRoundRect(minX, minY, maxX - minX, maxY - minY, cornerR, cornerR);
            g.setColor(100, 100, 100);
            g.drawRoundRect(minX, minY, maxX - minX, maxY - minY, cornerR, cornerR);
        }
        // The clip rectangle follows the animated box, so content is revealed as the box grows.
        this.boxLeft = minX;
        this.boxTop = minY;
        this.boxRight = maxX;
        this.boxBottom = maxY;
        this.boxTop += GameCanvas.screenHeight / 64;
        this.boxBottom -= GameCanvas.screenHeight / 64;
        this.cornerRadius = cornerR;
    }

    /**
     * Writes the first maxSize characters as single bytes, keeping the low 8 bits of each char,
     * and pads the rest of the field with zeros.
     */
    private void putString(byte[] buffer, int offset, String text, int maxSize) {
        int a;
        for (a = 0; a < maxSize; a++) {
            if (a < text.length()) {
                buffer[offset + a] = (byte) text.charAt(a);
            } else {
                buffer[offset + a] = 0;
            }
        }
        buffer[offset + a + (maxSize - 1)] = 0;
    }

    /**
     * Builds a string from the field's bytes, skipping zero bytes wherever they are, so
     * putString's padding drops out.
     */
    private String readString(byte[] buffer, int offset, int maxSize) {
        String str = "";
        for (int a = 0; a < maxSize; a++) {
            byte b = buffer[offset + a];
            if (b != 0) {
                str = str + (char) b;
            }
        }
        return str;
    }

    /** Writes an int as 4 bytes, least significant first, each stored minus 128. */
    private void writeInt(byte[] buffer, int offset, int value) {
        // Example: 300 (0x012C) is stored as 44 - 128, 1 - 128, -128, -128.
        for (int a = 0; a < 4; a++) {
            buffer[offset + a] = (byte) ((value & 0xff) - 128);
            value >>= 8;
        }
    }

    /**
     * Reverses writeInt by reading the bytes from last to first and adding 128 back to each.
     * Shifting in 255 four times overflows to -1, so a stored passcode of -1 survives the round
     * trip.
     */
    private int readInt(byte[] buffer, int offset) {
        int value = 0;
        for (int a = 0; a < 4; a++) {
            value = (value << 8) + (buffer[offset + (3 - a)] + 128);
        }
        return value;
    }

    /**
     * Defaults are set first, so a missing record, or one of any other length, still leaves a
     * complete set of values.
     */
    private void loadSettings() {
        // Default settings
        playerId = "";
        passcode = -1;
        playCount = 0;
        totalPlayTime = 0;
        introPending = 1;
        levelBestScores = new int[3];
        levelBestScores[0] = 0;
        levelBestScores[1] = 0;
        levelBestScores[2] = 0;
        difficulty = 0;
        soundFxIndex = 0;
        hiscores = new int[3][10];
        for (int a = 0; a < 10; a++) {
            hiscores[0][a] = (10 - a) * 10;
            hiscores[1][a] = (10 - a) * 10;
            hiscores[2][a] = (10 - a) * 10;
        }
        byte[] record = AnimationLoader.readRecord("settings");
        // Record layout: 18 bytes of player id, nine 4-byte ints (passcode, playCount,
        // totalPlayTime, introPending, three best levels, difficulty, soundFxIndex), then 30
        // hiscore ints interleaved by rank as EASY, MEDIUM, HARD. That is 18 + 36 + 120 = 174
        // bytes.
        if (record != null && record.length == 174) {
            int loadOffset = 0;
            playerId = readString(record, loadOffset, 18);
            loadOffset += 18;
            passcode = readInt(record, loadOffset);
            loadOffset += 4;
            playCount = readInt(record, loadOffset);
            loadOffset += 4;
            totalPlayTime = readInt(record, loadOffset);
            loadOffset += 4;
            introPending = readInt(record, loadOffset);
            loadOffset += 4;
            levelBestScores[0] = readInt(record, loadOffset);
            loadOffset += 4;
            levelBestScores[1] = readInt(record, loadOffset);
            loadOffset += 4;
            levelBestScores[2] = readInt(record, loadOffset);
            loadOffset += 4;
            difficulty = readInt(record, loadOffset);
            loadOffset += 4;
            soundFxIndex = readInt(record, loadOffset);
            loadOffset += 4;
            for (int a = 0; a < 10; a++) {
                hiscores[0][a] = readInt(record, loadOffset);
                loadOffset += 4;
                hiscores[1][a] = readInt(record, loadOffset);
                loadOffset += 4;
                hiscores[2][a] = readInt(record, loadOffset);
                loadOffset += 4;
            }
            return;
        }
    }

    /** Saves the persistent user-settings between game invocations. */
    private void saveSettings() {
        // Must write the same layout and length that loadSettings expects, or the record is
        // ignored on the next start and defaults are used.
        byte[] userSettings = new byte[174];
        int saveOffset = 0;
        putString(userSettings, saveOffset, playerId, 18);
        saveOffset += 18;
        writeInt(userSettings, saveOffset, passcode);
        saveOffset += 4;
        writeInt(userSettings, saveOffset, playCount);
        saveOffset += 4;
        writeInt(userSettings, saveOffset, totalPlayTime);
        saveOffset += 4;
        writeInt(userSettings, saveOffset, introPending);
        saveOffset += 4;
        writeInt(userSettings, saveOffset, levelBestScores[0]);
        saveOffset += 4;
        writeInt(userSettings, saveOffset, levelBestScores[1]);
        saveOffset += 4;
        writeInt(userSettings, saveOffset, levelBestScores[2]);
        saveOffset += 4;
        writeInt(userSettings, saveOffset, difficulty);
        saveOffset += 4;
        writeInt(userSettings, saveOffset, soundFxIndex);
        saveOffset += 4;
        for (int a = 0; a < 10; a++) {
            writeInt(userSettings, saveOffset, hiscores[0][a]);
            saveOffset += 4;
            writeInt(userSettings, saveOffset, hiscores[1][a]);
            saveOffset += 4;
            writeInt(userSettings, saveOffset, hiscores[2][a]);
            saveOffset += 4;
        }
        AnimationLoader.writeRecord("settings", userSettings);
    }

    public final void selectMenuItem() {
        // The menu wraps, so menuIndex can be any integer, and the modulo with the negative fix
        // maps it into 0..7; -3, for example, gives 5 (HELP).
        int a = menuIndex % menuItems.length;
        if (a < 0) {
            a += menuItems.length;
        }
        // Selections are ignored while a transition runs, so a second one cannot replace its
        // target.
        if (transitioning) {
            return;
        }
        switch (a) {
            case 0: // PLAY
                // PLAY goes straight to level settings for the first three games. After that, a
                // logged-on player also goes straight there, a known and unblocked id logs on
                // first, and anyone else is sent to the connect menu. pendingMenuState carries the
                // destination through the logon.
                if (playCount < 3) {
                    transitioning = true;
                    transitionStart = frameClock;
                    transitionTarget = STATE_LEVELSETTINGS;
                    break;
                }
                if (isRegistered) {
                    transitioning = true;
                    transitionStart = frameClock;
                    transitionTarget = STATE_LEVELSETTINGS;
                    break;
                }
                if (playerId.length() != 0 && !accountBlocked) {
                    transitioning = true;
                    transitionStart = frameClock;
                    pendingMenuState = STATE_LEVELSETTINGS;
                    transitionTarget = STATE_LOGON;
                    break;
                }
                transitioning = true;
                transitionStart = frameClock;
                pendingMenuState = STATE_LEVELSETTINGS;
                transitionTarget = STATE_CONNECT;
                break;
            case 1: // HISCORES
                transitioning = true;
                transitionStart = frameClock;
                transitionTarget = STATE_HISCORES;
                break;
            case 2: // SHARE
                transitioning = true;
                transitionStart = frameClock;
                transitionTarget = STATE_SHARE;
                break;
            case 3: // RATE IT
                transitioning = true;
                transitionStart = frameClock;
                transitionTarget = STATE_RATE;
                break;
            case 4: // SETTINGS
                transitioning = true;
                transitionStart = frameClock;
                transitionTarget = STATE_OPTIONS;
                break;
            case 5: // HELP
                transitioning = true;
                transitionStart = frameClock;
                transitionTarget = STATE_HELP;
                break;
            case 6: // ABOUT
                transitioning = true;
                transitionStart = frameClock;
                transitionTarget = STATE_ABOUT;
                break;
            case 7: // EXIT
                // EXIT takes effect when renderFrame returns -1 at the end of the next frame.
                exitRequested = true;
                break;
            default:
                break;
        }
    }

    /** Handles the selected pause menu item. */
    private void onOkPressed() {
        // CONTINUE and EXIT set state directly, which skips STATE_GAME's entry so the running game
        // is not recreated. EXIT also raises quitRequested, which STATE_GAME rendering turns into
        // the game-end path on the next frame.
        switch (menuIndex) {
            case 0: // CONTINUE
                if (!transitioning) {
                    AudioManager.getInstance().play(okSound, 1);
                    state = STATE_GAME;
                }
                break;
            case 1: // HELP
                if (!transitioning) {
                    AudioManager.getInstance().play(okSound, 1);
                    transitioning = true;
                    transitionStart = frameClock;
                    transitionTarget = STATE_HELP;
                }
                break;
            case 2: // EXIT
                if (!transitioning) {
                    AudioManager.getInstance().play(backSound, 1);
                    gameSession.quitRequested = true;
                    state = STATE_GAME;
                }
                break;
            default:
                break;
        }
    }

    /** Handles the selected connect menu item. */
    private void onBackPressed() {
        // Existing users go to the logon form and new users to the first registration form.
        // pendingMenuState, set before the connect menu was reached, decides where a successful
        // logon leads.
        switch (menuIndex) {
            case 0: // EXISTING USER
                if (!transitioning) {
                    AudioManager.getInstance().play(backSound, 1);
                    transitioning = true;
                    transitionStart = frameClock;
                    transitionTarget = STATE_LOGON;
                }
                break;
            case 1: // NEW USER
                if (!transitioning) {
                    AudioManager.getInstance().play(okSound, 1);
                    transitioning = true;
                    transitionStart = frameClock;
                    transitionTarget = STATE_REGISTER1;
                }
                break;
            default:
                break;
        }
    }

    /** Starts editing the selected option, or cycles to its next value. */
    private void changeOption() {
        // Fire on a row starts its edit. Numeric rows lock for digit entry and may reset to their
        // default, string rows copy the value into the multi-tap buffer sized by the row's maximum
        // length, and combo rows advance by one option.
        switch (currentTypes[menuIndex]) {
            case REGISTER_NUMERIC:
                inputLocked = true;
                if (currentDefaults[menuIndex] != null) {
                    currentValues[menuIndex] = currentDefaults[menuIndex];
                }
                break;
            case REGISTER_STRING:
                textBufferSize = currentMaxLength[menuIndex];
                setTextBuffer(currentValues[menuIndex]);
                textEditing = true;
                inputLocked = true;
                break;
            case REGISTER_COMBO: {
                int test;
                // Combo values are compared case-insensitively, and the next option wraps, so HARD
                // becomes EASY; a value matching no option is replaced by the first one.
                for (test = 0; test < currentOptions[menuIndex].length; test++) {
                    if (currentOptions[menuIndex][test].toUpperCase().compareTo(currentValues[menuIndex].toUpperCase()) == 0) {
                        test++;
                        test %= currentOptions[menuIndex].length;
                        currentValues[menuIndex] = currentOptions[menuIndex][test];
                        break;
                    }
                }
                if (test == currentOptions[menuIndex].length) {
                    currentValues[menuIndex] = currentOptions[menuIndex][0];
                }
                applyEdit();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Processes a keypress for the current state.
     * @param command Key bits.
     */
    public final void onKeyPressed(int command) {
        // command is a bit set. Here 0x08 and 0x10 move the selection back and forward, 0x02 and
        // 0x04 lower and raise a value, and 0x01 selects. 0x20 and 0x40 are what taps on the left
        // and right softkey zones send, 0x200 << n is digit n, 0x80000 deletes, and 0x100000 means
        // a typed character in GameCanvas.keyChar.
        switch (state) {
            case STATE_MENU:
                if ((command & 0x08) == 0x08) {
                    AudioManager.getInstance().play(okSound, 1);
                    menuIndex--;
                }
                if ((command & 0x10) == 0x10) {
                    AudioManager.getInstance().play(okSound, 1);
                    menuIndex++;
                }
                // Both 0x01 and the right softkey select the highlighted item.
                if ((command & 0x01) != 0x01 && (command & 0x40) != 0x40) {
                    break;
                }
                AudioManager.getInstance().play(okSound, 1);
                selectMenuItem();
                break;
            case STATE_GAME:
                // The right softkey pauses; every other input goes to the game.
                if ((command & 0x40) == 0x40) {
                    AudioManager.getInstance().play(okSound, 1);
                    setNextState(STATE_PAUSE, 0);
                    break;
                }
                if (gameSession != null) {
                    gameSession.handleKey(command);
                }
                break;
            case STATE_HISCORES:
                if (transitioning) {
                    break;
                }
                // On the hiscore screen, left and right step through the three lists, fire or the
                // left softkey leaves, and the right softkey uploads a zero final score when the
                // player is logged on.
                handleScroll(command);
                AudioManager.getInstance().play(okSound, 1);
                if ((command & 0x01) == 0x01 || (command & 0x20) == 0x20) {
                    urlToOpen = "";
                    transitioning = true;
                    transitionStart = frameClock;
                    transitionTarget = STATE_MENU;
                }
                if ((command & 0x02) == 0x02) {
                    // Adding 2 modulo 3 steps back one list without going negative, so 0 becomes
                    // 2.
                    optionIndex += 2;
                    optionIndex %= 3;
                    showHiscores(optionIndex);
                }
                if ((command & 0x04) == 0x04) {
                    optionIndex++;
                    optionIndex %= 3;
                    showHiscores(optionIndex);
                }
                if ((command & 0x40) == 0x40 && isRegistered) {
                    AudioManager.getInstance().play(okSound, 1);
                    submitEndScore(0, 0, 0);
                }
                break;
            case STATE_ABOUT:
            case STATE_HELP:
                handleScroll(command);
                if ((command & 0x01) != 0x01 && (command & 0x20) != 0x20) {
                    break;
                }
                urlToOpen = "";
                // Help reached from the pause menu returns there, because the game still exists.
                if (gameSession != null) {
                    // Return to the pause menu of the running game
                    if (!transitioning) {
                        AudioManager.getInstance().play(okSound, 1);
                        transitioning = true;
                        transitionStart = frameClock;
                        transitionTarget = STATE_PAUSE;
                    }
                    break;
                }
                if (!transitioning) {
                    AudioManager.getInstance().play(okSound, 1);
                    transitioning = true;
                    transitionStart = frameClock;
                    transitionTarget = STATE_MENU;
                }
                break;
            case STATE_OPTIONS:
            case STATE_LOGON:
            case STATE_REGISTER1:
            case STATE_REGISTER2:
            case STATE_FRIEND:
            case STATE_LEVELSETTINGS:
            case STATE_RATERATING:
                // While a string row is edited, every key goes to the multi-tap editor and the row
                // shows the buffer; the right softkey ends editing.
                if (textEditing) {
                    handleTextKey(command);
                    currentValues[menuIndex] = textBufferToString();
                    if ((command & 0x40) == 0x40) {
                        AudioManager.getInstance().play(okSound, 1);
                        textEditing = false;
                        inputLocked = false;
                        applyEdit();
                    }
                    break;
                }
                if (!inputLocked) {
                    // Select the previous/next option
                    if ((command & 0x08) == 0x08 && menuIndex > 0) {
                        menuIndex--;
                        AudioManager.getInstance().play(okSound, 1);
                    }
                    if ((command & 0x10) == 0x10 && menuIndex < currentLabels.length - 1) {
                        menuIndex++;
                        AudioManager.getInstance().play(okSound, 1);
                    }

                    // Lower the option
                    if ((command & 0x02) == 0x02 && currentEditable[menuIndex] == 1) {
                        if (currentTypes[menuIndex] == REGISTER_NUMERIC) {
                            AudioManager.getInstance().play(okSound, 1);
                            int value;
                            try {
                                value = Integer.parseInt(currentValues[menuIndex]);
                            } catch (Exception e) {
                                value = 0;
                            }
                            value--;
                            int clamped = clampLow(value);
                            currentValues[menuIndex] = "" + clamped;
                            applyEdit();
                        }
                        if (currentTypes[menuIndex] == REGISTER_COMBO) {
                            AudioManager.getInstance().play(okSound, 1);
                            int test;
                            for (test = 0; test < currentOptions[menuIndex].length; test++) {
                                if (currentOptions[menuIndex][test].toUpperCase().compareTo(currentValues[menuIndex].toUpperCase()) == 0) {
                                    test -= 1;
                                    if (test < 0) {
                                        test = currentOptions[menuIndex].length - 1;
                                    }
                                    currentValues[menuIndex] = currentOptions[menuIndex][test];
                                    break;
                                }
                            }
                            if (test == currentOptions[menuIndex].length) {
                                currentValues[menuIndex] = currentOptions[menuIndex][0];
                            }
                            applyEdit();
                        }
                    }

                    // Increase the option
                    if ((command & 0x04) == 0x04) {
                        if (currentTypes[menuIndex] == REGISTER_NUMERIC && currentEditable[menuIndex] == 1) {
                            AudioManager.getInstance().play(okSound, 1);
                            int value;
                            try {
                                value = Integer.parseInt(currentValues[menuIndex]);
                            } catch (Exception e) {
                                value = 0;
                            }
                            value++;
                            int clamped = clampHigh(value);
                            currentValues[menuIndex] = "" + clamped;
                            applyEdit();
                        }
                        if (currentTypes[menuIndex] == REGISTER_COMBO) {
                            AudioManager.getInstance().play(okSound, 1);
                            int test;
                            for (test = 0; test < currentOptions[menuIndex].length; test++) {
                                if (currentOptions[menuIndex][test].toUpperCase().compareTo(currentValues[menuIndex].toUpperCase()) == 0) {
                                    test++;
                                    test %= currentOptions[menuIndex].length;
                                    currentValues[menuIndex] = currentOptions[menuIndex][test];
                                    break;
                                }
                            }
                            if (test == currentOptions[menuIndex].length) {
                                currentValues[menuIndex] = currentOptions[menuIndex][0];
                            }
                            applyEdit();
                        }
                    }
                    // The right softkey confirms the whole form, and the left softkey goes back.
                    if ((command & 0x40) == 0x40) {
                        AudioManager.getInstance().play(okSound, 1);
                        confirmEntry();
                        break;
                    }
                    if ((command & 0x20) == 0x20) {
                        AudioManager.getInstance().play(backSound, 1);
                        goBack();
                    }
                } else {
                    // Digit keys
                    int activeBit = -1;
                    // Exactly one digit bit must be set, with 0x200 << n mapping to digit n;
                    // combinations of digit bits match no case.
                    switch (command & 0x7fe00) {
                        case 512:
                            activeBit = 0;
                            break;
                        case 1024:
                            activeBit = 1;
                            break;
                        case 2048:
                            activeBit = 2;
                            break;
                        case 4096:
                            activeBit = 3;
                            break;
                        case 8192:
                            activeBit = 4;
                            break;
                        case 16384:
                            activeBit = 5;
                            break;
                        case 32768:
                            activeBit = 6;
                            break;
                        case 65536:
                            activeBit = 7;
                            break;
                        case 131072:
                            activeBit = 8;
                            break;
                        case 262144:
                            activeBit = 9;
                            break;
                        default:
                            break;
                    }
                    // Typed characters (e.g. from a keyboard)
                    if ((command & 0x100000) == 0x100000 && GameCanvas.keyChar >= '0' && GameCanvas.keyChar <= '9') {
                        activeBit = GameCanvas.keyChar - 48;
                    }
                    if (activeBit != -1) {
                        // A digit is appended while the text is shorter than the row's maximum
                        // length and, when a maximum value exists, the current value is below it.
                        // Example: the pincode row (4 digits, max 9999) turns "123" into "1234"
                        // and then refuses a fifth digit.
                        if (currentTypes[menuIndex] == REGISTER_NUMERIC && currentValues[menuIndex].length() < currentMaxLength[menuIndex]) {
                            int maxValue = currentMaxValue[menuIndex];
                            int value;
                            try {
                                value = Integer.parseInt(currentValues[menuIndex]);
                            } catch (Exception e) {
                                value = 0;
                            }
                            if (maxValue == -1 || maxValue != -1 && value < maxValue) {
                                currentValues[menuIndex] = currentValues[menuIndex] + Integer.toString(activeBit);
                            }
                        }
                        if (currentTypes[menuIndex] == REGISTER_STRING && currentValues[menuIndex].length() < currentMaxLength[menuIndex]) {
                            int maxValue = currentMaxValue[menuIndex];
                            int value = Integer.parseInt(currentValues[menuIndex]);
                            if (maxValue == -1 || maxValue != -1 && value < maxValue) {
                                currentValues[menuIndex] = currentValues[menuIndex] + Integer.toString(activeBit);
                            }
                        }
                    }
                    // A backspace typed as a character is turned into the delete bit.
                    if ((command & 0x100000) == 0x100000 && (GameCanvas.keyChar == '\b' || GameCanvas.keyChar == '\ufff8')) {
                        command = 0x80000;
                    }
                    // Remove the last character
                    if (((command & 0x20) == 0x20 || (command & 0x80000) == 0x80000) && inputLocked) {
                        AudioManager.getInstance().play(backSound, 1);
                        if (currentTypes[menuIndex] == REGISTER_NUMERIC && currentValues[menuIndex].length() > 0) {
                            currentValues[menuIndex] = currentValues[menuIndex].substring(0, currentValues[menuIndex].length() - 1);
                        }
                    }
                }
                // Enter acts as fire
                if ((command & 0x100000) == 0x100000 && (GameCanvas.keyChar == '\r' || GameCanvas.keyChar == '\n')) {
                    command = 0x40;
                }
                // Fire on an unlocked row starts editing. The right softkey or Enter on a locked
                // row ends editing and lets applyEdit adjust dependent values.
                if (!inputLocked && (command & 0x01) == 0x01 || inputLocked && (command & 0x40) == 0x40) {
                    if (inputLocked) {
                        AudioManager.getInstance().play(okSound, 1);
                        inputLocked = false;
                        applyEdit();
                        break;
                    }
                    AudioManager.getInstance().play(okSound, 1);
                    changeOption();
                }
                break;
            case STATE_LOGONINFO:
                if (transitioning) {
                    break;
                }
                handleScroll(command);
                if ((command & 0x01) == 0x01 || (command & 0x40) == 0x40) {
                    AudioManager.getInstance().play(okSound, 1);
                    confirmLogon();
                }
                if ((command & 0x20) == 0x20) {
                    AudioManager.getInstance().play(backSound, 1);
                    transitioning = true;
                    transitionStart = frameClock;
                    transitionTarget = STATE_MENU;
                }
                break;
            case STATE_ADVERT:
                // Any key plays the sound. Fire continues to errorReturnState, and the left
                // softkey opens the advert's URL and exits.
                AudioManager.getInstance().play(okSound, 1);
                if ((command & 0x01) == 0x01) {
                    setNextState(errorReturnState, 0);
                }
                if ((command & 0x20) == 0x20 && urlToOpen.length() != 0) {
                    openUrl();
                    exitRequested = true;
                }
                break;
            case STATE_CONNECT:
                if ((command & 0x08) == 0x08) {
                    AudioManager.getInstance().play(okSound, 1);
                    if (menuIndex > 0) {
                        menuIndex--;
                    }
                }
                if ((command & 0x10) == 0x10) {
                    AudioManager.getInstance().play(okSound, 1);
                    // The connect menu has two rows, so menuIndex stays at 0 or 1.
                    if (menuIndex < 1) {
                        menuIndex++;
                    }
                }
                if ((command & 0x01) == 0x01) {
                    onBackPressed();
                }
                if ((command & 0x20) == 0x20) {
                    transitioning = true;
                    transitionStart = frameClock;
                    transitionTarget = STATE_MENU;
                }
                break;
            case STATE_SHOWERROR:
                if (transitioning) {
                    break;
                }
                handleScroll(command);
                if ((command & 0x01) != 0x01 && (command & 0x20) != 0x20) {
                    break;
                }
                AudioManager.getInstance().play(okSound, 1);
                transitioning = true;
                transitionStart = frameClock;
                // The error screen returns to the form that raised it, where the entered values
                // are kept.
                transitionTarget = errorReturnState;
                break;
            case STATE_REGISTERRESULT:
                if (transitioning) {
                    break;
                }
                handleScroll(command);
                if ((command & 0x01) != 0x01 && (command & 0x40) != 0x40) {
                    break;
                }
                AudioManager.getInstance().play(okSound, 1);
                urlToOpen = "";
                // After a successful registration the player always goes on to the logon form,
                // with level settings as the final destination.
                if (!requestFailed && errorCode == 0) {
                    transitioning = true;
                    transitionStart = frameClock;
                    transitionTarget = STATE_LOGON;
                    pendingMenuState = STATE_LEVELSETTINGS;
                    break;
                }
                transitioning = true;
                transitionStart = frameClock;
                transitionTarget = STATE_MENU;
                break;
            case STATE_LOGONRESULT:
                if (transitioning) {
                    break;
                }
                handleScroll(command);
                if ((command & 0x01) == 0x01 || (command & 0x40) == 0x40) {
                    AudioManager.getInstance().play(okSound, 1);
                    urlToOpen = "";
                    if (!requestFailed && errorCode == 0) {
                        isRegistered = true;
                        transitioning = true;
                        transitionStart = frameClock;
                        transitionTarget = pendingMenuState;
                    } else {
                        transitioning = true;
                        transitionStart = frameClock;
                        transitionTarget = STATE_MENU;
                    }
                }
                if ((command & 0x20) == 0x20 && urlToOpen.length() != 0) {
                    openUrl();
                    exitRequested = true;
                }
                break;
            case STATE_HISCORERESULT:
            case STATE_FRIENDRESULT:
            case STATE_RATEPROGRESS:
                if (transitioning) {
                    break;
                }
                handleScroll(command);
                AudioManager.getInstance().play(okSound, 1);
                if ((command & 0x01) == 0x01 || (command & 0x40) == 0x40) {
                    urlToOpen = "";
                    transitioning = true;
                    transitionStart = frameClock;
                    transitionTarget = STATE_MENU;
                }
                if ((command & 0x20) == 0x20 && urlToOpen.length() != 0) {
                    openUrl();
                    exitRequested = true;
                }
                break;
            case STATE_NEWHISCORE:
                if (transitioning) {
                    break;
                }
                handleScroll(command);
                if ((command & 0x01) == 0x01 || (command & 0x40) == 0x40) {
                    AudioManager.getInstance().play(okSound, 1);
                    // Uploads the game that just ended; lastLevel's field comment gives the order
                    // of the values.
                    submitEndScore(lastLevel, elapsedSeconds, lastScore);
                }
                if ((command & 0x20) == 0x20) {
                    AudioManager.getInstance().play(backSound, 1);
                    transitioning = true;
                    transitionStart = frameClock;
                    transitionTarget = STATE_MENU;
                }
                break;
            case STATE_TIMEOUT:
                handleScroll(command);
                if ((command & 0x01) != 0x01 && (command & 0x40) != 0x40) {
                    break;
                }
                AudioManager.getInstance().play(okSound, 1);
                exitRequested = true;
                break;
            case STATE_PAUSE:
                if ((command & 0x08) == 0x08) {
                    AudioManager.getInstance().play(okSound, 1);
                    if (menuIndex > 0) {
                        menuIndex--;
                    }
                }
                if ((command & 0x10) == 0x10) {
                    AudioManager.getInstance().play(okSound, 1);
                    if (menuIndex < 2) {
                        menuIndex++;
                    }
                }
                if ((command & 0x01) == 0x01) {
                    onOkPressed();
                }
                break;
            case STATE_LEVELINFO:
                if (transitioning) {
                    break;
                }
                handleScroll(command);
                if ((command & 0x01) == 0x01 || (command & 0x40) == 0x40) {
                    AudioManager.getInstance().play(okSound, 1);
                    // Fire sends the level upload that the notice held back, and the left softkey
                    // drops the game instead.
                    submitScore(gameSession.score, gameSession.score - gameSession.scoreAtStart, elapsedSeconds,
                            gameSession.levelIndex, STATE_HISCOREPROGRESS);
                }
                if ((command & 0x20) == 0x20) {
                    AudioManager.getInstance().play(backSound, 1);
                    gameSession = null;
                    transitioning = true;
                    transitionStart = frameClock;
                    transitionTarget = STATE_MENU;
                }
                break;
            case STATE_HISCOREPROGRESS:
                if (transitioning) {
                    break;
                }
                handleScroll(command);
                if ((command & 0x01) == 0x01 || (command & 0x40) == 0x40) {
                    AudioManager.getInstance().play(okSound, 1);
                    urlToOpen = "";
                    // On success STATE_LOADLEVEL hands the received level to the running game.
                    if (!requestFailed && errorCode == 0) {
                        transitioning = true;
                        transitionStart = frameClock;
                        transitionTarget = STATE_LOADLEVEL;
                    } else {
                        transitioning = true;
                        transitionStart = frameClock;
                        transitionTarget = STATE_MENU;
                    }
                }
                if ((command & 0x20) == 0x20 && urlToOpen.length() != 0) {
                    openUrl();
                    exitRequested = true;
                }
                break;
            case STATE_SHARE:
                if (transitioning) {
                    break;
                }
                handleScroll(command);
                if ((command & 0x01) == 0x01 || (command & 0x40) == 0x40) {
                    if (isRegistered) {
                        AudioManager.getInstance().play(okSound, 1);
                        transitioning = true;
                        transitionStart = frameClock;
                        transitionTarget = STATE_FRIEND;
                    } else {
                        // Log on first, then continue with the friend screen
                        AudioManager.getInstance().play(backSound, 1);
                        transitioning = true;
                        transitionStart = frameClock;
                        if (playerId.length() != 0 && !accountBlocked) {
                            pendingMenuState = STATE_FRIEND;
                            transitionTarget = STATE_LOGON;
                        } else {
                            pendingMenuState = STATE_FRIEND;
                            transitionTarget = STATE_CONNECT;
                        }
                    }
                }
                if ((command & 0x20) == 0x20) {
                    AudioManager.getInstance().play(backSound, 1);
                    gameSession = null;
                    transitioning = true;
                    transitionStart = frameClock;
                    transitionTarget = STATE_MENU;
                }
                break;
            case STATE_LEVELRESULT:
                if (transitioning) {
                    break;
                }
                handleScroll(command);
                if ((command & 0x01) == 0x01 || (command & 0x40) == 0x40) {
                    AudioManager.getInstance().play(okSound, 1);
                    urlToOpen = "";
                    if (!requestFailed && errorCode == 0) {
                        if (serverLevel.compareTo("0") != 0) {
                            transitioning = true;
                            transitionStart = frameClock;
                            transitionTarget = STATE_NEXTLEVELLOAD;
                        } else {
                            transitioning = true;
                            transitionStart = frameClock;
                            transitionTarget = STATE_MENU;
                        }
                    } else {
                        transitioning = true;
                        transitionStart = frameClock;
                        transitionTarget = STATE_MENU;
                    }
                }
                if ((command & 0x20) == 0x20 && urlToOpen.length() != 0) {
                    openUrl();
                    exitRequested = true;
                }
                break;
            case STATE_RATE:
                if (transitioning) {
                    break;
                }
                handleScroll(command);
                if ((command & 0x01) == 0x01 || (command & 0x40) == 0x40) {
                    if (isRegistered) {
                        AudioManager.getInstance().play(okSound, 1);
                        transitioning = true;
                        transitionStart = frameClock;
                        transitionTarget = STATE_RATERATING;
                    } else {
                        // Log on first, then continue with the rating screen
                        AudioManager.getInstance().play(backSound, 1);
                        transitioning = true;
                        transitionStart = frameClock;
                        if (playerId.length() != 0 && !accountBlocked) {
                            pendingMenuState = STATE_RATERATING;
                            transitionTarget = STATE_LOGON;
                        } else {
                            pendingMenuState = STATE_RATERATING;
                            transitionTarget = STATE_CONNECT;
                        }
                    }
                }
                if ((command & 0x20) == 0x20) {
                    AudioManager.getInstance().play(backSound, 1);
                    gameSession = null;
                    transitioning = true;
                    transitionStart = frameClock;
                    transitionTarget = STATE_MENU;
                }
                break;
            case STATE_INIT:
                // Fire or the right softkey on the title starts the slide-out.
                if ((command & 0x01) != 0x01 && (command & 0x40) != 0x40) {
                    break;
                }
                setNextState(STATE_SPLASH, 0);
                break;
            default:
                break;
        }
    }

    /** Handles the back softkey in the option lists. */
    private void goBack() {
        // Only REGISTER2 steps back to REGISTER1; every other form returns to the main menu.
        // Values changed but not confirmed stay in the form's arrays.
        if (transitioning) {
            return;
        }
        switch (state) {
            case STATE_OPTIONS:
                transitioning = true;
                transitionStart = frameClock;
                transitionTarget = STATE_MENU;
                break;
            case STATE_LOGON:
                transitioning = true;
                transitionStart = frameClock;
                transitionTarget = STATE_MENU;
                break;
            case STATE_REGISTER1:
                transitioning = true;
                transitionStart = frameClock;
                transitionTarget = STATE_MENU;
                break;
            case STATE_REGISTER2:
                transitioning = true;
                transitionStart = frameClock;
                transitionTarget = STATE_REGISTER1;
                break;
            case STATE_FRIEND:
                transitioning = true;
                transitionStart = frameClock;
                transitionTarget = STATE_MENU;
                break;
            case STATE_LEVELSETTINGS:
                transitioning = true;
                transitionStart = frameClock;
                transitionTarget = STATE_MENU;
                break;
            case STATE_RATERATING:
                transitioning = true;
                transitionStart = frameClock;
                transitionTarget = STATE_MENU;
                break;
            default:
                break;
        }
    }

    /** Validates and applies the entries of the current option list. */
    private void confirmEntry() {
        if (transitioning) {
            return;
        }
        switch (state) {
            case STATE_OPTIONS:
                // Finds the index of the shown sound value; a value not in soundOptions leaves
                // soundFxIndex unchanged.
                for (int i = 0; i < currentOptions[0].length; i++) {
                    if (currentOptions[0][i].toUpperCase().compareTo(soundValues[0].toUpperCase()) == 0) {
                        soundFxIndex = i;
                        break;
                    }
                }
                if (soundFxIndex == 0) {
                    AudioManager.setEnabled(false);
                } else {
                    AudioManager.setEnabled(true);
                }
                saveSettings();
                transitioning = true;
                transitionStart = frameClock;
                transitionTarget = STATE_MENU;
                break;
            case STATE_LOGON:
                // The id must be at least 7 characters long, and a pincode that is not a number is
                // sent as 0.
                playerId = logonValues[0];
                try {
                    passcode = Integer.parseInt(logonValues[1]);
                } catch (Exception e) {
                    passcode = 0;
                }
                if (playerId.length() < 7) {
                    errorReturnState = STATE_LOGON;
                    headerText = "YOU HAVE TO SPECIFY A VALID USERID. ^^IF YOU DON'T HAVE A USERID/PASSCODE YET YOU HAVE TO REGISTER FIRST ^^YOU CAN REGISTER THROUGH THIS GAME OR VIA THE WEB AT WWWW.ACMEPLAY.EXAMPLE";
                    transitioning = true;
                    transitionStart = frameClock;
                    transitionTarget = STATE_SHOWERROR;
                    break;
                }
                requestLogin();
                break;
            case STATE_REGISTER1:
                // The phone, country and code checks run in that order and the first failure shows
                // its message. A code of 0, including one that didn't parse, fails last.
                for (int i = 0; i < currentOptions[0].length; i++) {
                    if (currentOptions[0][i].toUpperCase().compareTo(registerValues[0].toUpperCase()) == 0) {
                        countryIndex = i;
                        break;
                    }
                }
                try {
                    countryCode = Integer.parseInt(registerValues[1]);
                } catch (Exception e) {
                    countryCode = 0;
                }
                phoneNr = registerValues[2];
                genderCode = registerValues[3].toUpperCase();
                if (phoneNr.length() < 7) {
                    errorReturnState = STATE_REGISTER1;
                    headerText = "THE PHONE NR YOU SPECIFIED IS NOT CORRECT. ^^PLEASE SPECIFY A CORRECT NUMBER, OTHERWISE YOU WILL NOT BE ABLE TO GET YOUR REGISTRATION CODE VIA SMS";
                    transitioning = true;
                    transitionStart = frameClock;
                    transitionTarget = STATE_SHOWERROR;
                    break;
                }
                if (countryIndex == -1) {
                    errorReturnState = STATE_REGISTER1;
                    headerText = "YOU DIDN'T SPECIFY A COUNTRY. ^^PLEASE SPECIFY A CORRECT COUNTRY, IF YOUR COUNTRY IS NOT LISTED SPECIFY: OTHER";
                    transitioning = true;
                    transitionStart = frameClock;
                    transitionTarget = STATE_SHOWERROR;
                    break;
                }
                if (countryCode != 0 && countryCode != -1) {
                    transitioning = true;
                    transitionStart = frameClock;
                    transitionTarget = STATE_REGISTER2;
                    break;
                }
                errorReturnState = STATE_REGISTER1;
                headerText = "YOU DIDN'T SPECIFY A VALID COUNTRYCODE. ^^PLEASE SPECIFY A CORRECT COUNTRYCODE, OTHERWISE YOU WILL NOT BE ABLE TO GET YOUR REGISTRATION CODE VIA SMS";
                transitioning = true;
                transitionStart = frameClock;
                transitionTarget = STATE_SHOWERROR;
                break;
            case STATE_REGISTER2:
                registerName = profileValues[0];
                try {
                    registerPasscode = Integer.parseInt(profileValues[1]);
                } catch (Exception e) {
                    registerPasscode = -1;
                }
                try {
                    registerAge = Integer.parseInt(profileValues[2]);
                } catch (Exception e) {
                    registerAge = 0;
                }
                // Name, age and pincode are checked in order. An empty pincode fails to parse and
                // stays -1, which the third check rejects.
                if (registerName.length() < 3) {
                    errorReturnState = STATE_REGISTER2;
                    headerText = "THE USERNAME SHOULD BE AT LEAST 3 CHARACTERS LONG. ^^PLEASE SPECIFY A CORRECT USERNAME";
                    transitioning = true;
                    transitionStart = frameClock;
                    transitionTarget = STATE_SHOWERROR;
                    break;
                }
                if (registerAge < 16) {
                    errorReturnState = STATE_REGISTER2;
                    headerText = "YOU ARE TOO YOUNG TO PLAY AND BE ELIGIBLE FOR PRICES. ^^PLEASE SPECIFY A CORRECT USERNAME";
                    transitioning = true;
                    transitionStart = frameClock;
                    transitionTarget = STATE_SHOWERROR;
                    break;
                }
                if (registerPasscode == -1) {
                    errorReturnState = STATE_REGISTER2;
                    headerText = "YOU HAVE NOT SPECIFIED AN INVALID PASSCODE ^^A PASSCODE IS NECESSARY TO PROTECT YOUR ACCOUNT FROM OTHERS ^^PLEASE SPECIFY A PASSCODE WHICH YOU CAN EASILY REMEMBER";
                    transitioning = true;
                    transitionStart = frameClock;
                    transitionTarget = STATE_SHOWERROR;
                    break;
                }
                requestRegister();
                break;
            case STATE_FRIEND:
                friendPhone = friendValues[0];
                if (friendPhone.length() < 7) {
                    errorReturnState = STATE_FRIEND;
                    headerText = "YOU HAVE TO SPECIFY A VALID PHONENR.";
                    transitioning = true;
                    transitionStart = frameClock;
                    transitionTarget = STATE_SHOWERROR;
                    break;
                }
                requestFriend();
                break;
            case STATE_LEVELSETTINGS: {
                // The difficulty is the second option
                int d = 0;
                if (1 == 1) {
                    d = 1;
                }
                for (int y = 0; y < currentOptions[d].length; y++) {
                    if (currentOptions[d][y].toUpperCase().compareTo(currentValues[d].toUpperCase()) == 0) {
                        difficulty = y;
                        break;
                    }
                }
                if (1 == 1) {
                    try {
                        startLevel = Integer.parseInt(levelValues[0]);
                    } catch (Exception e) {
                        startLevel = 0;
                    }
                    // A start level above the best completed level resets to 0, which starts the
                    // game without server level data. With a best of 4, for example, levels 1 to 4
                    // are requested from the server, while 5 or more, or any level when nothing is
                    // completed yet, starts directly.
                    if (startLevel >= levelBestScores[difficulty] + 1) {
                        startLevel = 0;
                    }
                }
                elapsedSeconds = 0;
                if (startLevel == 0) {
                    transitioning = true;
                    transitionStart = frameClock;
                    transitionTarget = STATE_NEXTLEVELLOAD;
                    break;
                }
                // Request the chosen level from the server
                submitScore(0, 0, 0, startLevel - 1, STATE_LEVELRESULT);
                break;
            }
            case STATE_RATERATING:
                // Each rating row is stored as its option index 0..4; a value that matches no
                // option keeps the previous rating.
                for (int y = 0; y < currentOptions[0].length; y++) {
                    if (currentOptions[0][y].toUpperCase().compareTo(ratingValues[0].toUpperCase()) == 0) {
                        rating1 = y;
                        break;
                    }
                }
                for (int y = 0; y < currentOptions[1].length; y++) {
                    if (currentOptions[1][y].toUpperCase().compareTo(ratingValues[1].toUpperCase()) == 0) {
                        rating2 = y;
                        break;
                    }
                }
                for (int y = 0; y < currentOptions[2].length; y++) {
                    if (currentOptions[2][y].toUpperCase().compareTo(ratingValues[2].toUpperCase()) == 0) {
                        rating3 = y;
                        break;
                    }
                }
                for (int y = 0; y < currentOptions[3].length; y++) {
                    if (currentOptions[3][y].toUpperCase().compareTo(ratingValues[3].toUpperCase()) == 0) {
                        rating4 = y;
                        break;
                    }
                }
                requestRate();
                break;
            default:
                break;
        }
    }

    /** Updates dependent values after an option changed. */
    private void applyEdit() {
        switch (state) {
            case STATE_REGISTER1:
                if (menuIndex == 0) {
                    // Fill in the country code of the selected country
                    for (int i = 0; i < currentOptions[0].length; i++) {
                        if (currentOptions[0][i].toUpperCase().compareTo(currentValues[0].toUpperCase()) == 0) {
                            currentValues[1] = "" + countryCodes[i];
                            break;
                        }
                    }
                }
                break;
            case STATE_REGISTER2:
                // Age is forced into 16..99 whenever the age row changes, and an age that does not
                // parse becomes 16.
                if (menuIndex == 2) {
                    try {
                        registerAge = Integer.parseInt(profileValues[2]);
                    } catch (Exception e) {
                        registerAge = 0;
                    }
                    if (registerAge < 16) {
                        registerAge = 16;
                    }
                    if (registerAge > 99) {
                        registerAge = 99;
                    }
                    profileValues[2] = "" + registerAge;
                }
                break;
            case STATE_LEVELSETTINGS: {
                int d = 0;
                if (1 == 1) {
                    d = 1;
                }
                // Changing difficulty can invalidate the start level, which is reset to 1 when it
                // exceeds the new best. Example: EASY best 6 with 5 shown, switching to HARD with
                // best 2, shows 1.
                for (int y = 0; y < currentOptions[d].length; y++) {
                    if (currentOptions[d][y].toUpperCase().compareTo(currentValues[d].toUpperCase()) == 0) {
                        difficulty = y;
                        break;
                    }
                }
                if (1 == 1) {
                    try {
                        startLevel = Integer.parseInt(levelValues[0]);
                    } catch (Exception e) {
                        startLevel = 0;
                    }
                    if (startLevel >= levelBestScores[difficulty] + 1) {
                        levelValues[0] = "1";
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Per-form lower bounds after a decrement: age stops at 16, and the start level wraps from 0
     * to the best completed level, or to 1 when none is completed. Example: with a best of 5,
     * lowering 1 gives 5.
     */
    private int clampLow(int value) {
        switch (state) {
            case STATE_REGISTER2:
                if (menuIndex == 2 && value < 16) {
                    value = 16;
                }
                break;
            case STATE_LEVELSETTINGS:
                // Wrap around to the highest reached level
                if (value < 1) {
                    value = levelBestScores[difficulty];
                    if (value <= 0) {
                        value = 1;
                    }
                }
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Per-form upper bounds after an increment: age stops at 99, and the start level wraps to 1
     * once it passes the best completed level. Example: with a best of 5, raising 5 gives 1.
     */
    private int clampHigh(int value) {
        switch (state) {
            case STATE_REGISTER2:
                if (menuIndex == 2 && value > 99) {
                    value = 99;
                }
                break;
            case STATE_LEVELSETTINGS:
                // Cycle back to the first level
                if (value >= levelBestScores[difficulty] + 1) {
                    value = 1;
                }
                if (value <= 0) {
                    value = 1;
                }
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Hands urlToOpen to the platform through MIDlet.platformRequest; any exception is swallowed,
     * and callers set exitRequested afterwards either way.
     */
    private void openUrl() {
        try {
            GameMIDlet.instance.platformRequest(urlToOpen);
        } catch (Exception e) {
        }
    }

    /**
     * Each key press moves the target 40 pixels (10240 in 24.8), clamped to 0 and to the same
     * scrollable height the scroll bar uses; displayScroll then eases toward it.
     */
    private void handleScroll(int command) {
        if ((command & 0x08) == 0x08) {
            scrollTarget -= 10240;
            if (scrollTarget < 0) {
                scrollTarget = 0;
            }
        }
        if ((command & 0x10) == 0x10) {
            scrollTarget += 10240;
            int scrollHeight = (textPanel.getTextHeight() - scrollRange << 8) + (menuFont.lineHeight * 2 << 8);
            if (scrollHeight < 0) {
                scrollHeight = 0;
            }
            if (scrollTarget > scrollHeight) {
                scrollTarget = scrollHeight;
            }
        }
    }

    /** Clock ticks after which a key press starts a new character instead of cycling. */
    private static final long TIME_THRESHOLD = 204L;

    /**
     * Multi-tap editor over textBuffer, where textCursor points at the last written character (-1
     * when empty). Example with key 2 ("ABC2"): the first press writes A in a new slot, and
     * presses within 204 ticks (0.8 s) change it to B, C, 2 and back to A. A later press, or
     * another key, starts a new character.
     */
    private final void handleTextKey(int keypress) {
        int a = 0;
        if (!textEditing) {
            return;
        }
        if (textBuffer == null) {
            return;
        }
        if (frameClock - lastCharTime > TIME_THRESHOLD) {
            charCycleKey = -1;
        }
        if ((keypress & 0x100000) == 0x100000) {
            if (GameCanvas.keyChar != '\b' && GameCanvas.keyChar != '\ufff8') {
                // Printable ASCII from a keyboard is written uppercase into the next slot. The
                // cursor stops at the last slot, so further characters overwrite it.
                if (GameCanvas.keyChar >= ' ' && GameCanvas.keyChar <= '\u007f') {
                    // Typed character
                    charCycleKey = -1;
                    if (textCursor < textBuffer.length - 1) {
                        textCursor++;
                    }
                    textBuffer[textCursor] = Character.toUpperCase(GameCanvas.keyChar);
                    lastCharTime = (int) frameClock;
                    return;
                }
            } else {
                keypress = 0x80000;
            }
        }
        // Delete clears the character under the cursor and moves back. On an empty buffer it falls
        // through to the digit check, which the delete bits do not pass.
        if ((keypress & 0x20) == 0x20 || (keypress & 0x80000) == 0x80000) {
            // Remove the last character
            charCycleKey = -1;
            if (textCursor >= 0) {
                textBuffer[textCursor] = '\0';
                textCursor--;
                return;
            }
        }
        if (keypress >= 0x200 && keypress <= 0x40000) {
            // Convert the key into its index
            int bits = keypress / 0x200;
            for (int i = 0; i < 10 && (bits & 1) == 0; i++) {
                bits >>= 1;
                a++;
            }
            if (a == charCycleKey) {
                // Next character of the same key
                charCycleIndex++;
                if (charCycleIndex >= keypadChars[charCycleKey].length()) {
                    charCycleIndex = 0;
                }
                lastCharTime = (int) frameClock;
                textBuffer[textCursor] = keypadChars[charCycleKey].charAt(charCycleIndex);
            } else {
                charCycleIndex = 0;
                charCycleKey = a;
                if (textCursor < textBuffer.length - 1) {
                    textCursor++;
                }
                textBuffer[textCursor] = keypadChars[charCycleKey].charAt(charCycleIndex);
                lastCharTime = (int) frameClock;
            }
            return;
        }
    }

    /**
     * Copies the given input into the text buffer.
     * @param input Text to store in textBuffer
     */
    private void setTextBuffer(String input) {
        // Allocates a new buffer of textBufferSize, which changeOption sets from the row's maximum
        // length just before. Resetting charCycleKey makes the first key press start a new
        // character.
        textBuffer = new char[textBufferSize];
        for (int a = 0; a < input.length(); a++) {
            if (a >= textBuffer.length) {
                textBuffer[textBuffer.length - 1] = '\0';
                break;
            }
            textBuffer[a] = input.charAt(a);
        }
        charCycleKey = -1;
        textCursor = input.length() - 1;
    }

    /** Converts the null-terminated text buffer into a String. */
    private String textBufferToString() {
        // Characters after the first zero are ignored, so deleting the last character shortens the
        // result.
        for (int a = 0; a < textBuffer.length; a++) {
            if (textBuffer[a] == '\0') {
                return new String(textBuffer, 0, a);
            }
        }
        return new String(textBuffer);
    }

    /** Forwards a key release to the game. */
    public final void onKeyReleased(int command) {
        switch (state) {
            case STATE_GAME:
                if (gameSession != null) {
                    gameSession.clearKeyAction(command);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tests whether a pointer position lies on the given softkey.
     * @param button 0 for the left, 1 for the right softkey.
     */
    public final boolean inSoftKeyZone(int button, int x, int y) {
        // Only points below bottomY count; the left half belongs to button 0 and the right half to
        // button 1.
        if (y > bottomY) {
            if (x < GameCanvas.screenWidth / 2) {
                if (button == 0) {
                    return true;
                }
                return false;
            }
            if (button == 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Softkey taps become the key codes 0x20 (left) and 0x40 (right) and go through onKeyPressed,
     * so touch and keys share one path.
     */
    public final void onPointerPressed(int x, int y) {
        if (inSoftKeyZone(0, x, y)) {
            onKeyPressed(0x20);
            return;
        }
        if (inSoftKeyZone(1, x, y)) {
            onKeyPressed(0x40);
            return;
        }
        switch (state) {
            case STATE_MENU:
                if (y < bottomY) {
                    // Inverts the row layout to find the tapped row in units of two lines. A tap
                    // on the selected row activates it, and any other tap moves the selection
                    // there; the index is not wrapped, since selectMenuItem wraps menuIndex
                    // itself.
                    int index = (y - menuFont.getLineHeight() - (menuBottom - menuTop) / 2 - menuTop + (menuScrollPos >> 8))
                            / (menuFont.getLineHeight() * 2);
                    if (menuIndex == index) {
                        AudioManager.getInstance().play(okSound, 1);
                        selectMenuItem();
                        break;
                    }
                    menuIndex = index;
                }
                break;
            case STATE_GAME:
                if (gameSession != null) {
                    gameSession.pointerPressed(x, y);
                }
                break;
            case STATE_HISCORES:
                // Tapping the header switches the list
                if (y < headerY >> 8) {
                    AudioManager.getInstance().play(okSound, 1);
                    optionIndex++;
                    optionIndex %= 3;
                    showHiscores(optionIndex);
                    break;
                }
                beginDrag(x, y);
                break;
            case STATE_ABOUT:
            case STATE_HELP:
            case STATE_LOGONINFO:
            case STATE_SHOWERROR:
            case STATE_REGISTERRESULT:
            case STATE_LOGONRESULT:
            case STATE_HISCORERESULT:
            case STATE_NEWHISCORE:
            case STATE_TIMEOUT:
            case STATE_HISCOREPROGRESS:
            case STATE_SHARE:
            case STATE_FRIENDRESULT:
            case STATE_RATE:
            case STATE_RATEPROGRESS:
                beginDrag(x, y);
                break;
            case STATE_OPTIONS:
            case STATE_LOGON:
            case STATE_REGISTER1:
            case STATE_REGISTER2:
            case STATE_FRIEND:
            case STATE_LEVELSETTINGS:
            case STATE_RATERATING:
                if (y < bottomY && x < menuRight - GameCanvas.screenWidth / 32 && !inputLocked) {
                    // Taps on the scroll-bar strip at the right edge, and all taps while a row is
                    // locked, are ignored. Taps outside the rows select the nearest row but never
                    // activate it, which the adjusted flag ensures.
                    int index = (y - (menuBottom - menuTop) / 2 - menuTop + (menuScrollPos >> 8)) / (menuFont.getLineHeight() * 4);
                    boolean adjusted = false;
                    if (index < 0) {
                        index = 0;
                        adjusted = true;
                    }
                    if (index >= currentValues.length) {
                        index = currentValues.length - 1;
                        adjusted = true;
                    }
                    if (menuIndex == index && !adjusted) {
                        AudioManager.getInstance().play(okSound, 1);
                        changeOption();
                        break;
                    }
                    menuIndex = index;
                }
                break;
            case STATE_CONNECT:
                if (y < bottomY) {
                    // Rows are centred on multiples of two lines, so adding one line before
                    // dividing picks the nearest row for taps below the first row.
                    int index = (y + menuFont.getLineHeight() - (menuBottom - menuTop) / 2 - menuTop + (menuScrollPos >> 8))
                            / (menuFont.getLineHeight() * 2);
                    boolean adjusted = false;
                    if (index < 0) {
                        index = 0;
                        adjusted = true;
                    }
                    if (index >= connectItems.length) {
                        index = connectItems.length - 1;
                        adjusted = true;
                    }
                    if (menuIndex == index && !adjusted) {
                        AudioManager.getInstance().play(okSound, 1);
                        onBackPressed();
                        break;
                    }
                    menuIndex = index;
                }
                break;
            case STATE_PAUSE:
                if (y < bottomY) {
                    int index = (y + menuFont.getLineHeight() - (menuBottom - menuTop) / 2 - menuTop + (menuScrollPos >> 8))
                            / (menuFont.getLineHeight() * 2);
                    boolean adjusted = false;
                    if (index < 0) {
                        index = 0;
                        adjusted = true;
                    }
                    if (index >= pauseItems.length) {
                        index = pauseItems.length - 1;
                        adjusted = true;
                    }
                    if (menuIndex == index && !adjusted) {
                        AudioManager.getInstance().play(okSound, 1);
                        onOkPressed();
                        break;
                    }
                    menuIndex = index;
                }
                break;
            case STATE_INIT:
                setNextState(STATE_SPLASH, 0);
                break;
            default:
                break;
        }
    }

    public final void onPointerReleased(int x, int y) {
        // Releases end a text drag, and in the game they go to the running game.
        switch (state) {
            case STATE_GAME:
                if (gameSession != null) {
                    gameSession.pointerReleased(x, y);
                }
                break;
            case STATE_HISCORES:
            case STATE_ABOUT:
            case STATE_HELP:
            case STATE_LOGONINFO:
            case STATE_SHOWERROR:
            case STATE_REGISTERRESULT:
            case STATE_LOGONRESULT:
            case STATE_HISCORERESULT:
            case STATE_NEWHISCORE:
            case STATE_TIMEOUT:
            case STATE_HISCOREPROGRESS:
            case STATE_SHARE:
            case STATE_FRIENDRESULT:
            case STATE_RATE:
            case STATE_RATEPROGRESS:
                endDrag(x, y);
                break;
            default:
                break;
        }
    }

    public final void onPointerDragged(int x, int y) {
        // Drags scroll the text screens through updateDrag and are passed to the running game
        // while playing.
        switch (state) {
            case STATE_GAME:
                if (gameSession != null) {
                    gameSession.pointerDragged(x, y);
                }
                break;
            case STATE_HISCORES:
            case STATE_ABOUT:
            case STATE_HELP:
            case STATE_LOGONINFO:
            case STATE_SHOWERROR:
            case STATE_REGISTERRESULT:
            case STATE_LOGONRESULT:
            case STATE_HISCORERESULT:
            case STATE_NEWHISCORE:
            case STATE_TIMEOUT:
            case STATE_HISCOREPROGRESS:
            case STATE_SHARE:
            case STATE_FRIENDRESULT:
            case STATE_RATE:
            case STATE_RATEPROGRESS:
                updateDrag(x, y);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the pointer x in dragStartY, the y in dragPointerY and the scroll target at the
     * start; presses on the softkey bar don't start a drag.
     */
    public final void beginDrag(int x, int y) {
        if (y < bottomY) {
            dragging = true;
            dragStartY = x;
            dragPointerY = y;
            dragStartScroll = scrollTarget;
        }
    }

    /**
     * Only clears the flag; displayScroll keeps easing toward the last target.
     */
    public final void endDrag(int x, int y) {
        dragging = false;
    }

    public final void updateDrag(int x, int y) {
        // Moves scrollTarget by the pointer's vertical travel in 24.8, so in the text, dragging up
        // by 50 pixels adds 12800 and the content follows the finger. A drag that starts on the
        // scroll-bar strip reverses the sign, and the result is clamped like handleScroll's.
        if (dragging) {
            // Dragging on the scroll bar moves the other way
            int scrollBarX = menuRight - GameCanvas.screenWidth / 32;
            if (dragStartY > scrollBarX) {
                scrollTarget = dragStartScroll - (dragPointerY - y << 8);
            } else {
                scrollTarget = dragStartScroll + (dragPointerY - y << 8);
            }
            int scrollHeight = (textPanel.getTextHeight() - scrollRange << 8) + (menuFont.lineHeight * 2 << 8);
            if (scrollHeight < 0) {
                scrollHeight = 0;
            }
            if (scrollTarget > scrollHeight) {
                scrollTarget = scrollHeight;
            }
            if (scrollTarget < 0) {
                scrollTarget = 0;
            }
        }
    }

    /** Builds the sine table with CORDIC iterations. */
    private void buildSineTable() {
        // For each entry the vector (cos, sin) starts at (256, 0) and is rotated toward the target
        // angle entry << 8, so entry 64 is 16384. Each round the factor halves from 256, and the
        // round's arcTanTable step is added to or subtracted from the accumulated angle depending
        // on whether it is below or above the target.
        int[] arcTanTable = {8192, 4836, 2555, 1297, 651, 325, 162, 81, 40, 20, 10};
        sineTable[0] = 0;
        for (int entry = 1; entry < 65; entry++) {
            int angle = entry << 8;
            int cos;
            int sin;
            int current;
            if (angle > 16384) {
                cos = 0;
                sin = 256;
                current = 64;
            } else if (angle < -16384) {
                cos = 0;
                sin = -256;
                current = -16384;
            } else {
                cos = 256;
                sin = 0;
                current = 0;
            }
            int factor = 256;
            for (int round = 0; round <= 10; round++) {
                int step = arcTanTable[round];
                int oldCos = cos;
                if (angle - current < 0) {
                    cos += mulShift(sin, factor);
                    sin -= mulShift(oldCos, factor);
                    current -= step;
                } else {
                    cos -= mulShift(sin, factor);
                    sin += mulShift(oldCos, factor);
                    current += step;
                }
                factor >>= 1;
            }
            // The raw CORDIC sine is scaled by cordicGain/256 and stored as a short.
            sineTable[entry] = (short) mulShift(sin, cordicGain);
        }

        // Second quadrant mirrors the first
        for (int i = 0; i < quarterTurn; i++) {
            // Entries 65..128 copy entries 63..0, so entry 64 + k equals entry 64 - k.
            sineTable[i + 65] = sineTable[63 - i];
        }

        // Third and fourth quadrant are the negated first half
        for (int i = 0; i < halfTurn; i++) {
            // Entries 128..255 are the negation of 0..127; entry 128 is written again as -entry 0,
            // which leaves it 0.
            sineTable[i + 128] = (short) -sineTable[i];
        }
        // sineAt masks its index to 0..255, so only direct reads of sineTable reach entries
        // 256..319.
        System.arraycopy(sineTable, 0, sineTable, 256, 64);
    }

    /** Multiplies a value by an 8.8 fixed point factor. */
    public static final int mulShift(int i, int p) {
        // The long product keeps large operands from overflowing before the shift; mulShift(200,
        // 155), for example, is 31000 >> 8 = 121.
        return (int) ((long) i * p >> 8);
    }

    /**
     * Wraps any angle, negative ones included, into one turn of 256 entries; sineAt(-80) reads
     * entry 176, which holds the negation of entry 48.
     */
    public static final int sineAt(int i) {
        return sineTable[i & 0xff];
    }

    /** Percent-encodes a value for use in a query string. */
    private static String encode(String s) {
        // Letters, digits, '-', '_' and '.' pass through unchanged, and every other character
        // becomes %XX of its low 8 bits, zero-padded. Example: "A B#" becomes "A%20B%23".
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.') {
                buffer.append(c);
            } else {
                String hex = Integer.toHexString(c & 0xff).toUpperCase();
                buffer.append('%');
                if (hex.length() < 2) {
                    buffer.append('0');
                }
                buffer.append(hex);
            }
        }
        return buffer.toString();
    }

    /** Uploads a level result; the server answers with the next level. */
    private void submitScore(int score, int levelScore, int gameTime, int level, int responseState) {
        // Every request method follows the same order: reset the error fields, build the URL and
        // parameters, set the reply state, clear the done and failed flags, queue
        // STATE_CONNECTING, then start the request. Queuing CONNECTING before the request means a
        // fast reply's own setNextState comes later and wins.
        requestType = 4;
        errorMessage = null;
        errorTitle = null;
        errorCode = 0;
        requestUrl = "http://www.acmeplay.example/acmeplay";
        requestUrl = requestUrl + "/score.php";
        // LN carries level + 1, so confirmEntry passes startLevel - 1 to ask for startLevel. TS
        // carries score and LS carries levelScore.
        requestParams = "VE=1&PI=" + encode(playerId) + "&PC=" + passcode + "&GI=" + 3 + "&AC=0&GT=" + gameTime + "&LS="
                + levelScore + "&GO=0&LN=" + (level + 1) + "&TS=" + score + "&DI=" + difficulty;
        onResponseState = responseState;
        requestDone = false;
        requestFailed = false;
        setNextState(STATE_CONNECTING, 0);
        httpThread.request(requestUrl, requestParams, false);
        System.out.println("query = " + requestUrl);
    }

    /** Uploads the final score of a game. */
    private void submitEndScore(int score, int gameTime, int level) {
        // Uses the same score endpoint with GO=1, and LN is sent as given rather than plus one;
        // the reply goes to STATE_HISCORERESULT.
        requestType = 3;
        errorMessage = null;
        errorTitle = null;
        errorCode = 0;
        requestUrl = "http://www.acmeplay.example/acmeplay";
        requestUrl = requestUrl + "/score.php";
        requestParams = "VE=1&PI=" + encode(playerId) + "&PC=" + passcode + "&GI=" + 3 + "&AC=0&GT=" + gameTime
                + "&LS=0&GO=1&LN=" + level + "&TS=" + score + "&DI=" + difficulty;
        onResponseState = STATE_HISCORERESULT;
        requestDone = false;
        requestFailed = false;
        setNextState(STATE_CONNECTING, 0);
        httpThread.request(requestUrl, requestParams, false);
        System.out.println("query = " + requestUrl);
    }

    /**
     * accountBlocked is cleared before asking, and a non-zero ERRORCODE in the reply sets it
     * again. totalPlayTime and affiliateId are sent along.
     */
    private void requestLogin() {
        requestType = 1;
        errorMessage = null;
        errorTitle = null;
        accountBlocked = false;
        errorCode = 0;
        requestUrl = "http://www.acmeplay.example/acmeplay";
        requestUrl = requestUrl + "/login.php";
        requestParams = "VE=1&MA=2&MI=0&PI=" + encode(playerId) + "&PC=" + passcode + "&GI=" + 3 + "&AC=0&TPT="
                + totalPlayTime + "&AF=" + affiliateId;
        onResponseState = STATE_LOGONRESULT;
        requestDone = false;
        requestFailed = false;
        setNextState(STATE_CONNECTING, 0);
        httpThread.request(requestUrl, requestParams, false);
        System.out.println("query = " + requestUrl);
    }

    /**
     * Sends the friend's number percent-encoded; the reply goes to STATE_FRIENDRESULT.
     */
    private void requestFriend() {
        requestType = 2;
        errorMessage = null;
        errorTitle = null;
        accountBlocked = false;
        errorCode = 0;
        requestUrl = "http://www.acmeplay.example/acmeplay";
        requestUrl = requestUrl + "/send2friend.php";
        requestParams = "VE=1&PI=" + encode(playerId) + "&PC=" + passcode + "&PN=" + encode(friendPhone);
        onResponseState = STATE_FRIENDRESULT;
        requestDone = false;
        requestFailed = false;
        setNextState(STATE_CONNECTING, 0);
        httpThread.request(requestUrl, requestParams, false);
        System.out.println("query = " + requestUrl);
    }

    /**
     * Sends the four rating indices 0..4 as R1 to R4.
     */
    private void requestRate() {
        requestType = 5;
        errorMessage = null;
        errorTitle = null;
        accountBlocked = false;
        errorCode = 0;
        requestUrl = "http://www.acmeplay.example/acmeplay";
        requestUrl = requestUrl + "/rateit.php";
        requestParams = "VE=1&MA=2&MI=0&PI=" + encode(playerId) + "&PC=" + passcode + "&GI=" + 3 + "&R1=" + rating1
                + "&R2=" + rating2 + "&R3=" + rating3 + "&R4=" + rating4;
        onResponseState = STATE_RATEPROGRESS;
        requestDone = false;
        requestFailed = false;
        setNextState(STATE_CONNECTING, 0);
        httpThread.request(requestUrl, requestParams, false);
        System.out.println("query = " + requestUrl);
    }

    /**
     * Sends the fields confirmed by the two registration forms, percent-encoding the text values.
     * A successful reply may carry PLAYERID and PASSCODE, which onLoaded stores and saves.
     */
    private void requestRegister() {
        requestType = 0;
        errorMessage = null;
        errorTitle = null;
        errorCode = 0;
        requestUrl = "http://www.acmeplay.example/acmeplay";
        requestUrl = requestUrl + "/reg.php";
        requestParams = "VE=1&MA=2&MI=0&NA=" + encode(registerName) + "&GI=" + 3 + "&AG=" + registerAge + "&GE="
                + encode(genderCode) + "&DI=" + "motorola_v235" + "&PH=" + encode(phoneNr) + "&PC=" + registerPasscode
                + "&CC=" + countryCode + "&AF=" + affiliateId;
        onResponseState = STATE_REGISTERRESULT;
        requestDone = false;
        requestFailed = false;
        setNextState(STATE_CONNECTING, 0);
        httpThread.request(requestUrl, requestParams, false);
        System.out.println("query = " + requestUrl);
    }

    /** Confirming the logon info screen does nothing. */
    private void confirmLogon() {
    }

    /** Called when a request failed. */
    public final void onError(Exception e) {
        // Marks the request failed and queues the reply state, whose entry then shows
        // connectionErrorText.
        requestFailed = true;
        requestDone = true;
        if (onResponseState != -1) {
            setNextState(onResponseState, 0);
        }
    }

    /** Called with the server's response to the last request. */
    public final void onLoaded(byte[] data) {
        // Every request type needs ERRORCODE, ERRORMSG and ERRORTITLE, and the level upload also
        // needs LEVEL. A missing field or an unparsable reply sets requestFailed, which the result
        // states treat like a connection failure, while fields read before the missing one keep
        // their values.
        requestFailed = false;
        requestDone = true;
        urlToOpen = "";
        switch (requestType) {
            case 0: {
                System.out.println("Response received");
                if (!parseResponse(data)) {
                    requestFailed = true;
                    break;
                }
                String code = (String) responseFields.get("ERRORCODE");
                if (code == null) {
                    requestFailed = true;
                    break;
                }
                errorCode = Integer.parseInt(code);
                String message = (String) responseFields.get("ERRORMSG");
                if (message == null) {
                    requestFailed = true;
                    break;
                }
                errorMessage = message.toUpperCase();
                String titleText = (String) responseFields.get("ERRORTITLE");
                if (titleText == null) {
                    requestFailed = true;
                    break;
                }
                errorTitle = titleText.toUpperCase();
                boolean changed = false;
                // A registration reply may return the new id and passcode, which are saved right
                // away so later sessions can log on with them.
                String id = (String) responseFields.get("PLAYERID");
                if (id != null) {
                    playerId = id;
                    changed = true;
                }
                String code2 = (String) responseFields.get("PASSCODE");
                if (code2 != null) {
                    passcode = Integer.parseInt(code2);
                    changed = true;
                }
                if (changed) {
                    saveSettings();
                }
                break;
            }
            case 1: {
                System.out.println("Response: " + new String(data));
                if (!parseResponse(data)) {
                    requestFailed = true;
                    break;
                }
                String code = (String) responseFields.get("ERRORCODE");
                if (code == null) {
                    requestFailed = true;
                    break;
                }
                errorCode = Integer.parseInt(code);
                // A non-zero code in a logon, friend or rating reply sets accountBlocked. That
                // stops PLAY, SHARE and RATE from offering a logon with the stored id, and stops
                // level uploads after completion.
                if (errorCode != 0) {
                    accountBlocked = true;
                }
                String message = (String) responseFields.get("ERRORMSG");
                if (message == null) {
                    requestFailed = true;
                    break;
                }
                errorMessage = message.toUpperCase();
                String titleText = (String) responseFields.get("ERRORTITLE");
                if (titleText == null) {
                    requestFailed = true;
                    break;
                }
                errorTitle = titleText.toUpperCase();
                if ((String) responseFields.get("PLAYSLEFT") != null) {
                }
                String url = (String) responseFields.get("URL");
                if (url != null) {
                    urlToOpen = url;
                }
                break;
            }
            case 2:
            case 5: {
                System.out.println("Response: " + new String(data));
                if (!parseResponse(data)) {
                    requestFailed = true;
                    break;
                }
                String code = (String) responseFields.get("ERRORCODE");
                if (code == null) {
                    requestFailed = true;
                    break;
                }
                errorCode = Integer.parseInt(code);
                if (errorCode != 0) {
                    accountBlocked = true;
                }
                String message = (String) responseFields.get("ERRORMSG");
                if (message == null) {
                    requestFailed = true;
                    break;
                }
                errorMessage = message.toUpperCase();
                String titleText = (String) responseFields.get("ERRORTITLE");
                if (titleText == null) {
                    requestFailed = true;
                    break;
                }
                errorTitle = titleText.toUpperCase();
                String url = (String) responseFields.get("URL");
                if (url != null) {
                    urlToOpen = url;
                }
                break;
            }
            case 3: {
                System.out.println("Response: " + new String(data));
                if (!parseResponse(data)) {
                    requestFailed = true;
                    break;
                }
                String code = (String) responseFields.get("ERRORCODE");
                if (code == null) {
                    requestFailed = true;
                    break;
                }
                errorCode = Integer.parseInt(code);
                String message = (String) responseFields.get("ERRORMSG");
                if (message == null) {
                    requestFailed = true;
                    break;
                }
                errorMessage = message.toUpperCase();
                String titleText = (String) responseFields.get("ERRORTITLE");
                if (titleText == null) {
                    requestFailed = true;
                    break;
                }
                errorTitle = titleText.toUpperCase();
                String url = (String) responseFields.get("URL");
                if (url != null) {
                    urlToOpen = url;
                }
                break;
            }
            case 4: {
                System.out.println("Response: " + new String(data));
                if (!parseResponse(data)) {
                    requestFailed = true;
                    break;
                }
                String code = (String) responseFields.get("ERRORCODE");
                if (code == null) {
                    requestFailed = true;
                    break;
                }
                errorCode = Integer.parseInt(code);
                String message = (String) responseFields.get("ERRORMSG");
                if (message == null) {
                    requestFailed = true;
                    break;
                }
                errorMessage = message.toUpperCase();
                String titleText = (String) responseFields.get("ERRORTITLE");
                if (titleText == null) {
                    requestFailed = true;
                    break;
                }
                errorTitle = titleText.toUpperCase();
                String level = (String) responseFields.get("LEVEL");
                if (level == null) {
                    requestFailed = true;
                    break;
                }
                serverLevel = level;
                String url = (String) responseFields.get("URL");
                if (url != null) {
                    urlToOpen = url;
                }
                break;
            }
            default:
                break;
        }
        // The reply state is queued even after a parse failure, so the result screen can report
        // it.
        if (onResponseState != -1) {
            setNextState(onResponseState, 0);
        }
    }

    /**
     * Parses "KEY=VALUE#" pairs into responseFields. An ADVERT key takes the
     * rest of the data as an image; an answer without one shows none.
     */
    private final boolean parseResponse(byte[] data) {
        // Each reply gets a new table and a cleared advert, so fields from earlier replies never
        // carry over.
        responseFields = new Hashtable();
        advertImage = null;
        int index = 0;
        int mode = 0;
        String key = "";
        String value = "";
        while (true) {
            // At the end, a value still open without a closing '#' is stored, but input that ends
            // in the middle of a key returns false. Example: "ERRORCODE=0#ERRORMSG=OK" yields both
            // fields and true, while "ERRORCODE=0#ERR" returns false.
            if (index >= data.length) {
                if (mode == 1) {
                    String upperKey = key.toUpperCase();
                    responseFields.put(upperKey, value);
                    mode = 0;
                    key = "";
                    value = "";
                }
                if (mode == 0 && key.length() == 0) {
                    return true;
                }
                return false;
            }
            // Each byte becomes one char. Keys are uppercased when stored, and values are kept as
            // sent and may contain '='.
            char c = (char) data[index++];
            switch (mode) {
                case 0:
                    if (c == '=') {
                        // ADVERT= takes every remaining byte as image data and stops parsing, so
                        // it must be the last field.
                        if (key.toUpperCase().compareTo("ADVERT") == 0) {
                            byte[] image = new byte[data.length - index];
                            System.arraycopy(data, index, image, 0, data.length - index);
                            advertImage = new Animation(image);
                            return true;
                        }
                        mode = 1;
                        continue;
                    }
                    key = key + c;
                    continue;
                case 1:
                    if (c == '#') {
                        String upperKey = key.toUpperCase();
                        responseFields.put(upperKey, value);
                        mode = 0;
                        key = "";
                        value = "";
                        continue;
                    }
                    value = value + c;
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Reads a line from /af.dat.
     * @param line Line index, or a negative value for the whole file.
     * @return The line, or null if the file can't be read.
     */
    public static final String readAssetLine(int line) {
        try {
            String result = "";
            // Each call reopens /af.dat and reads it byte by byte from the start; a missing
            // resource leaves stream null, and the exception that follows returns null.
            InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream("/af.dat");
            for (int read = stream.read(); read >= 0; read = stream.read()) {
                char c = (char) read;
                if (line < 0) {
                    result = result + c;
                } else if (c == '\n') {
                    if (--line < 0) {
                        break;
                    }
                } else if (line == 0 && c != '\r') {
                    result = result + c;
                }
            }
            stream.close();
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
