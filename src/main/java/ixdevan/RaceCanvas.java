/*
 * Runs a rally racing game on a full-screen canvas, where a game thread started by loadImages
 * calls update about every 25 ms and then repaints. update advances whichever state setState last
 * entered, and paint hands each state to its own paint method. keyPressed and keyReleased move
 * between states and drive the player's CarController; that controller and four rival controllers
 * read tile classes, track points and screen edges back from this canvas. loadStage builds each
 * stage map from a shared base map and stacked 100-row parts. The race view lives in two frame
 * buffers and two minimap images that are shifted and patched each frame rather than redrawn.
 * Highscores, options and progress are kept in record stores, and highscores can be posted over
 * HTTP.
 */
package ixdevan;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Galp Dakar game
 */
public class RaceCanvas extends FullCanvas implements Runnable {
	//Application states
	private static final byte STATE_SPLASH = 0;
	private static final byte STATE_MENU_LOAD = 1;
	private static final byte STATE_MAIN_MENU = 2;
	private static final byte STATE_RACING = 3;
	/**
	 * Car setup screen: moving the cursor inside the setup triangle sets the engine, tires and
	 * suspension levels, and FIRE starts the race from here.
	 */
	private static final byte STATE_STEERING = 4;
	private static final byte STATE_STAGE_SELECT = 5;
	private static final byte STATE_STAGE_BRIEF = 6;
	private static final byte STATE_PAUSED = 7;
	private static final byte STATE_HIGHSCORES = 8;
	private static final byte STATE_OPTIONS = 9;
	private static final byte STATE_HELP = 10;
	private static final byte STATE_UPLOAD_PROMPT = 11;
	private static final byte STATE_NAME_ENTRY = 12;
	/**
	 * In this state update waits one second, then calls submitScore once on the game thread;
	 * connectStarted guards against a second call.
	 */
	private static final byte STATE_CONNECTING = 13;
	private static final byte STATE_ERROR = 14;
	/**
	 * Trophy screen shown after the last stage is finished; FIRE returns to the main menu.
	 */
	private static final byte STATE_STAGE_DONE = 15;
	/**
	 * Results screen whose text setState builds from stageTimes; FIRE leads to stage select or,
	 * after the last stage, to the trophy screen.
	 */
	private static final byte STATE_STAGE_RESULT = 16;

	//Target duration of one frame of the game loop, in milliseconds
	private static final int FRAME_DELAY = 25;
	//Action code assigned to the left soft key
	private static final int BACK_ACTION = 1003;
	/**
	 * update takes one unit per second while the car moves, so a full tank lasts 50 seconds of
	 * driving; paintRace outlines the bar in red below 20 %, that is under 10 units.
	 */
	public static final int FUEL_MAX = 50;
	/**
	 * Several calculations shift by 4 (<<4, >>4) instead of multiplying or dividing by this value,
	 * so they assume 16-pixel tiles.
	 */
	private static final int TILE_SIZE = 16;

	//Maximum values for the virtual 'potentiometer' steer
	private static final int STEER_MAX_X = 1000;
	/**
	 * The setup triangle has its apex at (STEER_CENTER_X, 0) and its base corners at (0,
	 * STEER_MAX_Y) and (STEER_MAX_X, STEER_MAX_Y), as the clamp in update and the distances in
	 * computeSetupValues use them.
	 */
	private static final int STEER_MAX_Y = 866;
	//Value of steer position on the initial setup screen
	private static final int STEER_CENTER_X = STEER_MAX_X / 2;
	/**
	 * 866 * 2 / 3 gives 577, so the cursor starts at (500, 577); computeSetupValues turns that
	 * point into 100 % for each of the three parts.
	 */
	private static final int STEER_DEFAULT_Y = (STEER_MAX_Y * 2) / 3;
	/**
	 * One minimap pixel per map tile, centred on the car's tile, so the map shows 44 by 37 tiles
	 * around the car.
	 */
	private static final int MINIMAP_WIDTH = 44;
	private static final int MINIMAP_HEIGHT = 37;

	/**
	 * setState wraps this into textLines at screenWidth - 30 pixels for the help screen; each
	 * empty line between sections becomes an empty entry.
	 */
	private static final String genHelpText = "General:\n" +
			"\n" +
			"Welcome to the Sandstorm Rally Raid.\n" +
			"Use your driving skills, GPS, compass and map to conquer the desert tracks and make it through the " +
			"checkpoints within the time limit and as fast as possible! Each checkpoint grants you additional time. " +
			"If you run out of time, you must retire from the race.\n" +
			"\n" +
			"Driving:\n" +
			"\n" +
			"Use the keys or joystick in your mobile phone to steer, accelerate, stop or go into reverse gear.\n" +
			"Press 2 or cursor up to accelerate.\n" +
			"Press 8 to brake. When the speed is zero it engages reverse.\n" +
			"Press 4 and 6 to turn left and right.\n" +
			"\n" +
			"Navigating:\n" +
			"\n" +
			"On the top left sits your GPS equipped map, which shows the track map and other contestants' current " +
			"positions.\n" +
			"Your car is also equipped with a standard magnetic compass, which sits on the top right. The compass " +
			"indicates the way to the nearest checkpoint.\n" +
			"\n" +
			"Repairs:\n" +
			"\n" +
			"Your car gets 5% damage in its engine, tires or suspension every time you bump into something. Some " +
			"obstacles, such as cactus and bushes, slow down your car but are destroyed by it; others, such as rocks " +
			"and trees, will make your car stop.\n" +
			"If your car sustains too much damage, it will pull over to the side. Call the support team to your " +
			"rescue by pressing 5. You can choose the level of repair: either wait until the repair team is finished " +
			"and the car is ready to deliver top performance, or leave halfway through and save valuable time.";

	//Types of menu that can be displayed: either a set with 'start new game' or another set with 'continue' option
	private static final String[][] menuItems = new String[][]{
			{"START", "HIGHSCORES", "OPTIONS", "HELP", "EXIT"},
			{"CONTINUE", "START", "HIGHSCORES", "OPTIONS", "HELP", "EXIT"}
	};
	//Names of the images displayed as the menu items
	private static final String[] menuNames = new String[]{
			"start",
			"continue",
			"highscores",
			"options",
			"help",
			"exit"
	};
	/**
	 * The order matches the indices of setupValues, which startRace passes to car.reset;
	 * paintSetup draws index 0 at the top and indices 1 and 2 at the lower left and right.
	 */
	private static final String[] carPartNames = new String[]{"Engine", "Tires", "Suspension"};
	/**
	 * Indexed by countdownSeconds from 0 to 5; update starts the race as soon as the count reaches
	 * 6, so the index stays in range.
	 */
	private static final String[] countdownSprites = new String[]{"5", "4", "3", "2", "1", "GO!"};
	/**
	 * The index matches pauseOption: 0 resumes the race and 1 returns to the main menu.
	 */
	private static final String[] pauseMenuItems = new String[]{
			"Continue Game",
			"Exit to Menu"
	};
	/**
	 * Index 2 colours the repair progress bar drawn under the car.
	 */
	private static final int[] barColors = new int[]{0xff0000, 0x009900, 0x0000ff};
	/**
	 * Its length fixes the number of stages: highScores and stageTimes get one entry per name, and
	 * stage indices run from 0 to length - 1.
	 */
	private static final String[] stageNames = new String[]{
			"Lisboa > Malaga",
			"Malaga > Quarzazate",
			"Quarzazate > Zou\u00e9rat",
			"Zou\u00e9rat > Nouakchott",
			"Nouakchott > Kayes",
			"Kayes > Bamako",
			"Bamako > Lab\u00e9",
			"Lab\u00e9 > Tambacounda",
			"Tambacounda > Dakar"};

	/**
	 * Set of strings containing the terrain description before starting a stage
	 */
	private static final String[] aboutText = new String[]{
			"Terrain: Savanah with track",
			"Terrain: Savanah with some tracks and some open spaces",
			"Terrain: Savanah with some tracks and some open spaces",
			"Terrain: Desert with some tracks and some open spaces",
			"Terrain: Desert with some tracks and some open spaces",
			"Terrain: Desert with some tracks and some open spaces",
			"Terrain: Desert City with some tracks and some open spaces",
			"Terrain: Desert City with tracks",
			"Terrain: Desert City with some tracks and some open spaces"};

	//Stage times (in tenths of a second) that give the positions 1 to 5, for each stage
	private static final int[][] stageTimeLimits = new int[][]{
			{2000, 2050, 2100, 2150, 2200}, {2000, 2050, 2100, 2150, 2200}, {2000, 2050, 2100, 2150, 2200},
			{2000, 2050, 2100, 2150, 2200}, {2000, 2050, 2100, 2150, 2200}, {2000, 2050, 2100, 2150, 2200},
			{2000, 2050, 2100, 2150, 2200}, {2000, 2050, 2100, 2150, 2200}, {2000, 2050, 2100, 2150, 2200}};

	//Labels of the fields used for logging in to the website
	private static final String[] inputLabels = new String[]{"Login:", "Password:"};

	//Horizontal and vertical displacement of the menu items while sliding
	private static final byte[][] MENU_SLIDE_TABLE = new byte[][]{
			{0, 10, 20, 30, 35, 45, 50, 55, 60},
			{0, 0, 0, 5, 5, 10, 15, 20, 30}
	};

	/**
	 * Current state, set with setState
	 */
	private byte state = STATE_SPLASH;

	//Time at which the current state was entered
	private long stateStartMs = 0;

	//Counters used for menu animation
	private byte menuIndex;
	/**
	 * -1 or 1 while the current menu item slides left or right, 0 when idle; keyPressed sets it
	 * only when menuSlideStep is 0.
	 */
	private byte menuSlideDir;
	/**
	 * Column of MENU_SLIDE_TABLE being shown; update adds 1 per frame and ends the slide after 9
	 * steps, about 225 ms at the target frame delay.
	 */
	private byte menuSlideStep;
	/**
	 * Row of menuItems and menuOrder in use: setState picks 0 when only one stage is unlocked and
	 * 1 otherwise, which puts CONTINUE in front.
	 */
	private byte menuSet;
	//Image indices of the items of each menu set
	private byte[][] menuOrder;

	//Static text put next to the keys in the 'enter your name' screen
	private String[] menuKeysFeatures;
	//Texts input by user and used for logging in to the website
	private String[] inputValues;
	/**
	 * Field limits, 12 characters for the login and 8 for the password; once a field is full the
	 * next digit replaces its last character.
	 */
	private int[] inputMaxLength;
	/**
	 * Field being edited, 0 or 1; UP and DOWN move it with wrap-around.
	 */
	private int activeField;
	/**
	 * Position within the letters of menuKeysFeatures for the last digit; it restarts at the first
	 * letter after a different key or a slow press.
	 */
	private int keyCycleIndex;
	/**
	 * Digit of the last name-entry key, or -1 after a deletion, so the next digit always starts a
	 * new character.
	 */
	private int lastKeyDigit;
	/**
	 * Time of the last name-entry key; the same digit again within 700 ms cycles the letter
	 * instead of adding one.
	 */
	private long lastKeyTimeMs;

	//Version of the game sent to the server together with the highscores
	private int gameVersion;
	//address to which the highscores are sent
	private String uploadURL;
	/**
	 * Body of the last HTTP response; postRequest hands it out as a new in-memory stream after
	 * closing the connection.
	 */
	private byte[] responseBytes;
	/**
	 * Text for the status screen: set to an error message before the upload, then replaced by the
	 * server reply or the exception text.
	 */
	private String statusMessage;
	/**
	 * Set once submitScore has been triggered so later frames in the same state skip it; entering
	 * STATE_CONNECTING clears it.
	 */
	private boolean connectStarted;

	/**
	 * Source of the fuel pickup positions in loadStage and of randomInt.
	 */
	private Random random;

	/**
	 * Time taken to create the last frame, in milliseconds
	 */
	private long frameTimeMs;

	/**
	 * Flag used to stop the game thread
	 */
	private boolean quitRequested;

	//Table with best times for each playable stage
	private int[] highScores;
	//Time of each stage, in tenths of a second
	private int[] stageTimes;

	/**
	 * Number of stages currently unlocked
	 */
	private int unlockedStages;
	//First visible line of a scrolled list
	private int menuScroll;

	/**
	 * 0 for "Continue Game", 1 for "Exit to Menu"; UP and DOWN wrap between the two.
	 */
	private byte pauseOption;

	/**
	 * Wrapped lines shared by the help, stage brief, upload prompt, status and result screens;
	 * whatever opens one of them replaces the array.
	 */
	private String[] textLines;

	/**
	 * Medium bold font for screen titles; fontSmall is the small bold font used for wrapping and
	 * body text.
	 */
	private Font fontLarge;
	private Font fontSmall;

	/**
	 * Index of selected stage in the Stage Select menu
	 */
	private int selectedStage;

	/**
	 * Read once in the constructor; the frame buffers and all screen layout use these sizes.
	 */
	private int screenWidth, screenHeight;

	/**
	 * The player's car; startRace creates a new one for every race and the race keys drive it.
	 */
	public CarController car;
	/**
	 * Four rival cars; startRace creates them, update advances each of them every racing frame and
	 * spawnRival places them on the track.
	 */
	public CarController[] rivals;

	/**
	 * Instance of the SoundPlayer class
	 */
	private SoundPlayer sound;
	/**
	 * Toggled on the options screen and kept in the Options record store.
	 */
	private boolean soundOn;

	//Map shared by all stages, placed before the stage tiles
	private byte[] baseMap;
	/**
	 * Tile columns of the shared base map, read from the first byte of MapData.data.
	 */
	private int baseCols;
	private int baseRows;
	/**
	 * Height of the base map in 1/64-pixel units: baseRows tiles of 16 pixels times 64 gives
	 * baseRows << 10. Every stage track point is shifted down by it because stage rows follow the
	 * base rows.
	 */
	public long yOffset;
	/**
	 * Per base segment four tile coordinates, x and y of two points: even indices are x and odd
	 * ones y, as the midpoint calculation in loadImages pairs them.
	 */
	private byte[][] baseSegmentCorners;
	/**
	 * The same segments in 1/64-pixel units, with the midpoint of the two points stored at indices
	 * 4 and 5.
	 */
	private long[][] baseSegmentPoints;
	private int baseSegmentCount;

	//Data of the current stage
	private byte[] stageTileIds;
	/**
	 * Number of tile ids the stage describes; tile ids in the maps index tileLookup and tileFlags.
	 */
	private int tileTypeCount;
	/**
	 * Class of each tile id, taken from the high nibble of its stage byte; getTileClass returns
	 * these.
	 */
	private byte[] tileLookup;
	/**
	 * Flags of each tile id, taken from the low nibble; getTileFlags returns them and
	 * drawMinimapPixel colours by them.
	 */
	private byte[] tileFlags;
	/**
	 * Width in tiles of each stage part, indexed by part id 0 to 9; tileHeights holds the heights.
	 */
	private int[] tileWidths;
	private int[] tileHeights;
	/**
	 * Tiles of each loaded part in row-major order, indexed by part id; a part that appears
	 * several times in the stage list is stored once.
	 */
	private byte[][] tileRows;
	/**
	 * Segment count per part id; trackLength is their sum over the stage's part list.
	 */
	private int[] stageSegmentCounts;
	private byte[][][] segmentCorners;
	private long[][][] segmentPoints;
	/**
	 * Number of entries in trackPoints.
	 */
	private int trackLength;
	/**
	 * Every segment of the stage in track order, in 1/64-pixel units: x0, y0, x1, y1 and the
	 * midpoint x and y.
	 */
	private long[][] trackPoints;
	/**
	 * Running segment counts of the first four parts in track order, each plus one; spawnRival
	 * starts rival n at entry n.
	 */
	public int[] stageSegmentEnds;
	//Track points at which fuel pickups are drawn
	public int[] markerSlots;
	//Size of the whole map in tiles
	private int mapCols;
	/**
	 * Sum of the heights of all parts in the stage list, counting a repeated part each time; the
	 * whole map is baseRows + mapRows tiles tall.
	 */
	private int mapRows;

	/**
	 * Offset added to world pixel coordinates to get screen coordinates; after clamping in update
	 * it is 0 or negative.
	 */
	private int cameraX, cameraY;
	/**
	 * Camera of the previous frame; the difference tells how far to shift the old frame buffer.
	 */
	private int prevCameraX, prevCameraY;
	/**
	 * Tile at the top-left of the area drawn into the buffer, -(camera >> 4) - 1 on each axis.
	 */
	private int mapOriginX, mapOriginY;
	/**
	 * Set once a mountain image has been drawn during the current buffer pass, so further mountain
	 * tiles draw nothing; update clears it every racing frame.
	 */
	private boolean tileDrawn;
	/**
	 * Set by startRace so the next racing frame redraws the whole buffer and minimap instead of
	 * scrolling them.
	 */
	private boolean rebuildBuffer;
	/**
	 * Index of the frame buffer that holds the finished frame shown by paintRace.
	 */
	private int backBufferIndex;
	private Image[] frameBuffers;
	/**
	 * Same double-buffer index for the two minimap images.
	 */
	private int minimapBufferIndex;
	private Image[] minimapImages;
	/**
	 * Car tile position when the minimap was last updated; the change from it tells how far to
	 * shift the minimap.
	 */
	private int lastMapX;
	private int lastMapY;
	/**
	 * Toggled by key 1 while racing; showCompass is toggled by key 3.
	 */
	private boolean showMinimap;
	private boolean showCompass;

	//Race state
	private boolean raceStarted;
	/**
	 * -1 until the countdown begins, then the whole seconds elapsed since it started.
	 */
	private int countdownSeconds;
	/**
	 * True during the last 800 ms of each countdown second, when the number is drawn in the larger
	 * font.
	 */
	private boolean countdownFlash;
	private long countdownStartMs;
	/**
	 * Time the race clock started; 0 during the countdown, which paintRace and hideNotify test.
	 * Resuming from pause moves it forward by the paused time.
	 */
	private long raceStartMs;
	/**
	 * Whole seconds since raceStartMs, refreshed each frame until the car has finished.
	 */
	private int elapsedSeconds;
	/**
	 * Start of the current fuel second; held at the current time while the car stands still.
	 */
	private long phaseStartMs;
	private long pauseStartMs;
	/**
	 * Cleared once the end sound has played for this race.
	 */
	private boolean startTimerPending;
	//Remaining game time left to finish the stage
	private int timeLeftMs;
	//Time given for the stage, in milliseconds
	private int timeBudgetMs;
	/**
	 * Set by markRaceFinished; update stores the result one second later.
	 */
	public boolean finished;
	private long finishTimeMs;
	/**
	 * Whether the last finish beat the stored best time for its stage.
	 */
	private boolean newRecord;
	/**
	 * Set by paintRace when the remaining time drops below zero; update returns to the menu at
	 * timeUpDeadlineMs.
	 */
	public boolean timeUp;
	public long timeUpDeadlineMs;
	/**
	 * Set when the car's y falls below checkpoint1Time; this adds 90 seconds to timeBudgetMs once
	 * per race.
	 */
	public boolean checkpoint1Reached;
	/**
	 * A world y in pixels, not a time: the first checkpoint passes when car.sampleY() is below it.
	 * With three parts it is 3 * 100 * 16 * 2 / 3 = 3200.
	 */
	public int checkpoint1Time;
	public boolean checkpoint2Reached;
	/**
	 * World y threshold for the second checkpoint, a quarter of the parts' height in pixels: 1200
	 * with three parts.
	 */
	public int checkpoint2Time;
	/**
	 * Banner flags; paintRace clears them 3.5 s after checkpointStartMs, which both checkpoints
	 * share.
	 */
	public boolean showFirstCheckpoint;
	public boolean showSecondCheckpoint;
	//Point in time when checkpoint was reached to display the informative text
	public long checkpointStartMs;
	/**
	 * Current fuel from 0 to FUEL_MAX; while it is below the maximum, key 5 may call the support
	 * team.
	 */
	public int fuel;

	/**
	 * Flag variable that walks back and forth so the 'swap' key symbol above a car blinks
	 */
	private boolean blinkOn;
	//Counter used when blinking
	private int blinkCounter;

	//Car setup screen
	private int steerX;
	/**
	 * Cursor y inside the 0..866 range of the setup field; steerX covers 0..1000.
	 */
	private int steerY;
	/**
	 * Change applied to steerX each frame while a direction key is held, 50 units per frame;
	 * keyReleased clears it, and steerDY works the same way.
	 */
	private int steerDX;
	private int steerDY;
	private int steerTimer;
	private int keyHoldTimer;
	/**
	 * Squared distances from the cursor to the three corners of the setup triangle.
	 */
	private long[] setupDistances;
	/**
	 * Individual current setup levels for each car part.
	 */
	private int[] setupValues;

	//Tile set used by each stage
	private byte[] stageTileSet;

	//Images
	private Image bannerImage;
	private Image[] frameImagesUnused;
	private Image backButton;
	private Image okButton;
	private Image uploadButton;
	private Image[] carImages;
	private Image[] jeepImages;
	private Image compassImage;
	private Image compassArrow;
	private Image trophyImage;
	private Image fuelIcon;
	private Image fuelPickupImage;
	private Image gpsImage;
	private Image keyImage;
	/**
	 * One image per menuNames entry, loaded by loadImages.
	 */
	private Image[] menuImages;
	/**
	 * One mountain image per tile set, chosen through stageTileSet.
	 */
	private Image[] mountainImages;
	private Image sandImage;
	private Image setupBackground;
	private Image setupCursor;
	private Image shadowImage;
	private Image titleImage;
	/**
	 * One tile sheet per tile set, chosen through stageTileSet.
	 */
	private Image[] tileImages;
	private Image truckImage;

	/**
	 * Only sets defaults: loadImages must run afterwards to load the images and start the game
	 * thread, and the record stores are read later in the menu-load state.
	 */
	public RaceCanvas() {
		menuIndex = 0;
		// Each entry indexes menuImages through menuNames: row 0 skips image 1, "continue", and
		// row 1 starts with it, matching the two rows of menuItems.
		menuOrder = new byte[][]{
				{0, 2, 3, 4, 5},
				{1, 0, 2, 3, 4, 5}
		};
		menuSlideDir = 0;
		menuSlideStep = 0;
		menuSet = 0;
		raceStarted = false;
		countdownSeconds = -1;
		countdownFlash = false;
		tileRows = null;
		stageTileIds = null;
		// Tile set per stage: stages 0-2 use set 0, 3-5 set 1 and 6-8 set 2; drawTile uses it to
		// pick tileImages and mountainImages.
		stageTileSet = new byte[]{0, 0, 0, 1, 1, 1, 2, 2, 2};
		tileImages = new Image[]{null, null, null};
		mapCols = 0;
		mapRows = 0;
		baseMap = null;
		baseSegmentCorners = null;
		baseSegmentPoints = null;
		carImages = null;
		jeepImages = null;
		// Four slots so the array has a length before startRace fills it with cars.
		rivals = new CarController[4];
		quitRequested = false;
		frameTimeMs = 0;
		cameraX = 0;
		cameraY = 0;
		tileTypeCount = 0;
		tileLookup = null;
		tileFlags = null;
		segmentCorners = null;
		segmentPoints = null;
		trackPoints = null;
		// Two images each, so the previous content can be copied, shifted, into the other one.
		minimapImages = new Image[2];
		minimapBufferIndex = 0;
		showMinimap = true;
		showCompass = true;
		frameBuffers = new Image[2];
		blinkOn = true;
		blinkCounter = 0;
		prevCameraX = 0;
		prevCameraY = 0;
		mapOriginX = 0;
		mapOriginY = 0;
		steerTimer = 0;
		keyHoldTimer = 0;
		setupDistances = new long[3];
		mountainImages = new Image[]{null, null, null};
		// Three parts at 100 % each, a total of 300, which computeSetupValues also produces.
		setupValues = new int[]{100, 100, 100};
		textLines = null;
		fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		selectedStage = 0;
		lastMapX = 0;
		lastMapY = 0;
		soundOn = true;
		activeField = 0;
		inputValues = new String[]{"", ""};
		inputMaxLength = new int[]{12, 8};
		// The index is the digit: key 2 cycles A, B, C, 2, while keys 0 and 1 give a single
		// character.
		menuKeysFeatures = new String[]{"0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
		lastKeyTimeMs = 0;
		connectStarted = false;
		gameVersion = 1;
		uploadURL = "http://www.scores.example/post.php";
		// Four entries, one per rival.
		stageSegmentEnds = new int[4];
		// Five fuel pickups; loadStage fills them with track point indices.
		markerSlots = new int[5];
		menuScroll = 0;
		tileDrawn = false;
		screenWidth = getWidth();
		screenHeight = getHeight();
		random = new Random();
		//Tables of highscores and stage times, one entry per stage
		highScores = new int[stageNames.length];
		stageTimes = new int[stageNames.length];
	}

	/**
	 * Performs a post. Supports HTTP redirects.
	 * Returns the server response to <code>postData</code>, or null if the connection failed.
	 */
	protected DataInputStream postRequest(byte[] postData) {
		// Posts to the field uploadURL, which a redirect overwrites, so later uploads go straight
		// to the new address.
		HttpConnection httpConnection = null;
		DataInputStream inputStream = null;
		int rc; // response code

		try {
			// Keep going as long as the response status of the post is a redirection
			while (true) {
				// A new connection is opened and the whole body sent again for each redirect; the
				// loop ends only on a non-redirect status or an exception.
				httpConnection = (HttpConnection) Connector.open(uploadURL, Connector.READ_WRITE);
				httpConnection.setRequestMethod(HttpConnection.POST);
				httpConnection.setRequestProperty("Content-Type",
						"application/octet-stream");
				httpConnection.setRequestProperty("Accept",
						"application/octet-stream");

				httpConnection.setRequestProperty("Content-Length",
						Integer.toString(postData.length));

				OutputStream out = httpConnection.openOutputStream();
				out.write(postData);
				out.close();

				// Check the Response Code
				rc = httpConnection.getResponseCode();
				switch (rc) {
					case HttpConnection.HTTP_MOVED_PERM:
					case HttpConnection.HTTP_MOVED_TEMP:
					case HttpConnection.HTTP_SEE_OTHER:
					case HttpConnection.HTTP_TEMP_REDIRECT: {
						uploadURL = httpConnection.getHeaderField("Location");
						if (uploadURL != null && uploadURL.startsWith("/")) {
							StringBuffer buf = new StringBuffer();

							buf.append("http://");

							buf.append(httpConnection.getHost());

							buf.append(':');

							buf.append(httpConnection.getPort());

							buf.append(uploadURL);

							uploadURL = buf.toString();
						}
						httpConnection.close();
						continue;
					}
				}
				break;
			}

			// getLength gives -1 when the server sends no length.
			int length = (int) httpConnection.getLength();
			inputStream = new DataInputStream(httpConnection.openInputStream());

			// if length is -1 the length was not specified.
			if (length == -1) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int chr;
				// With no length known, bytes are read one at a time until end of stream.
				while ((chr = inputStream.read()) != -1) {
					baos.write(chr);
				}

				responseBytes = baos.toByteArray();
			} else {
				// With a known length, readFully fills exactly that many bytes or throws.
				responseBytes = new byte[length];

				// read the content
				inputStream.readFully(responseBytes);
			}

			inputStream.close();
			httpConnection.close();

		} catch (IOException ex) {
			try {
				httpConnection.close();
				inputStream.close();
			} catch (Exception e) {
			}
			// Any I/O failure gives null; submitScore then keeps its "Connection error" message.
			return null;
		}

		// The caller reads from the bytes in memory, so the connection can already be closed.
		return new DataInputStream(new ByteArrayInputStream(responseBytes));
	}

	/**
	 * Sets the clip and then intersects it with the same rectangle, leaving exactly that
	 * rectangle; resetClip calls it with the whole canvas.
	 */
	public void setClipRect(Graphics clip, int x, int y, int width, int height) {
		clip.setClip(x, y, width, height);
		clip.clipRect(x, y, width, height);
	}

	public void resetClip(Graphics clip) {
		setClipRect(clip, 0, 0, getWidth(), getHeight());
	}

	/**
	 * Deletes the progress store; false when it does not exist or cannot be deleted. newGame
	 * ignores the result.
	 */
	private boolean clearPlayerStore() {
		try {
			RecordStore.deleteRecordStore("Player");
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Minimap pixel (i, j) shows tile (car x - 22 + i, car y - 18 + j), so the car sits at pixel
	 * (22, 18). Later checks paint over earlier ones: flags 5 in grey wins over class above 0 in
	 * orange, which wins over flags 0 or above 3 in blue; other tiles keep the background.
	 */
	private void drawMinimapPixel(Graphics clip, int i, int j) {
		int mapX = car.getPosX() - (MINIMAP_WIDTH >> 1) + i;
		int mapY = car.getPosY() - (MINIMAP_HEIGHT >> 1) + j;
		if (mapX >= 0 && mapY >= 0 && mapX < mapCols && mapY < mapRows + baseRows) {
			byte flags = getTileFlags(mapX, mapY);
			if (flags == 0) {
				clip.setColor(0xff);
				clip.drawLine(i, j, i, j);
			}
			if (flags > 3) {
				clip.setColor(0xff);
				clip.drawLine(i, j, i, j);
			}
			if (getTileClass(mapX, mapY) > 0) {
				clip.setColor(0xff9944);
				clip.drawLine(i, j, i, j);
			}
			if (flags == 5) {
				clip.setColor(0x666666);
				clip.drawLine(i, j, i, j);
			}
		}
	}

	/**
	 * Draws a text surrounded by an outline of the given colour.
	 */
	public void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int outlineColor) {
		// The outline is four copies offset by one pixel diagonally; the text itself uses the
		// colour already set on g, which is restored first.
		int color = g.getColor();
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y - 1, anchor);
		g.drawString(text, x + 1, y - 1, anchor);
		g.drawString(text, x - 1, y + 1, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Draws one map tile at screen position tile * 16 + camera into g, which update points at a
	 * frame buffer.
	 */
	private void drawTile(Graphics g, int tileX, int tileY) {
		byte id = 0;
		// Stage parts are 100 rows tall, so row tileY - baseRows lies in part row / 100 at row row
		// % 100. For base rows that index is negative, the lookup throws and the base map is read
		// instead; if that also fails, id stays 0.
		try {
			id = tileRows[stageTileIds[(tileY - baseRows) / 100]][(tileY - baseRows) % 100
					* mapCols + tileX];
		} catch (Exception ex) {
			try {
				id = baseMap[tileY % 100 * mapCols + tileX];
			} catch (Exception e) {
			}
		}
		if (id == 47) {
			//Part of a mountain: find the mountain's anchor tile and draw the whole mountain once
			if (tileDrawn) return;
			int offsetX = 0;
			int offsetY = 0;
			byte otherId = 0;
			// Searches rows tileY - 8 to tileY + 2 and columns tileX - 10 to tileX + 2 for the
			// anchor id 49; the last hit in this order, the one with the smallest row offset, sets
			// the offset.
			for (int i = 8; i >= -2; i--) {
				for (int j = 10; j >= -2; j--) {
					try {
						otherId = tileRows[stageTileIds[(tileY - i - baseRows) / 100]]
								[(tileY - i - baseRows) % 100 * mapCols + tileX - j];
					} catch (Exception ex) {
					}
					if (otherId == 49) {
						offsetY = i;
						offsetX = j;
					}
				}
			}
			// The mountain image is placed with its left edge at the anchor column and its top one
			// tile above the anchor row.
			g.drawImage(mountainImages[stageTileSet[selectedStage]],
					(tileX - offsetX) * TILE_SIZE + cameraX,
					(tileY - offsetY) * TILE_SIZE + cameraY - TILE_SIZE,
					Graphics.TOP | Graphics.LEFT);
			// tileDrawn stops every further mountain tile in this pass from drawing, until update
			// clears it for the next frame.
			tileDrawn = true;
			return;
		}
		// The anchor tile draws the mountain at its own position without searching.
		if (id == 49) {
			if (tileDrawn) return;
			g.drawImage(mountainImages[stageTileSet[selectedStage]],
					tileX * TILE_SIZE + cameraX,
					tileY * TILE_SIZE + cameraY - TILE_SIZE,
					Graphics.TOP | Graphics.LEFT);
			tileDrawn = true;
		} else {
			// Other ids come from a sheet laid out ten tiles per column: column id / 10, row id %
			// 10. For id 23 the sheet is shifted 32 pixels left and 48 up, so that cell fills the
			// 16x16 clip.
			setClipRect(g, tileX * TILE_SIZE + cameraX, tileY * TILE_SIZE + cameraY,
					TILE_SIZE, TILE_SIZE);
			g.drawImage(tileImages[stageTileSet[selectedStage]],
					-(id / 10) * TILE_SIZE + tileX * TILE_SIZE + cameraX,
					-id % 10 * TILE_SIZE + tileY * TILE_SIZE + cameraY,
					Graphics.TOP | Graphics.LEFT);
			// Resets the clip so later drawing into g is not limited to this tile.
			resetClip(g);
		}
	}

	/**
	 * Does nothing once time has run out; update waits one second after finishTimeMs before saving
	 * and showing the results.
	 */
	public void markRaceFinished() {
		if (!timeUp) {
			finished = true;
			finishTimeMs = System.currentTimeMillis();
		}
	}

	public long[][] getTrackPoints() {
		return trackPoints;
	}

	public int getTrackLength() {
		return trackLength;
	}

	public long[][] getBaseSegmentPoints() {
		return baseSegmentPoints;
	}

	public int getBaseSegmentCount() {
		return baseSegmentCount;
	}

	public byte[] getStageTileIds() {
		return stageTileIds;
	}

	/**
	 * The remainder of nextInt is made non-negative, giving 0 to mod - 1; for nextInt -7 and mod 5
	 * the result is 2. mod must not be 0.
	 */
	public int randomInt(int mod) {
		return Math.abs(random.nextInt() % mod);
	}

	/**
	 * Picks the side of the car with more screen room, one truck width away: left of the car when
	 * it is right of the screen centre, otherwise right. If a tile of class 5 lies on the car's
	 * row between the car and that screen edge, the other side is returned.
	 */
	public int worldEdgeX(CarController car) {
		if (car.sampleX() + cameraX > screenWidth >> 1) {
			int worldLimitA = car.sampleX() - truckImage.getWidth();
			for (int i = car.getPosX() - 1; i > car.getPosX() - (car.sampleX() + cameraX) / TILE_SIZE - 2; i--) {

				if (getTileClass(i, car.getPosY()) == 5) {
					worldLimitA = car.sampleX() + truckImage.getWidth();
				}
			}
			return worldLimitA;
		} else {
			int worldLimitB = car.sampleX() + truckImage.getWidth();
			for (int i = car.getPosX() + 1; i < car.getPosX() + (screenWidth / TILE_SIZE -
					(car.sampleX() + cameraX) / TILE_SIZE); i++) {
				if (getTileClass(i, car.getPosY()) == 5) {
					worldLimitB = car.sampleX() - truckImage.getWidth();
				}
			}
			return worldLimitB;
		}

	}

	/**
	 * Chooses the side as worldEdgeX does, but returns a world x just outside the visible screen
	 * on that side, one truck width plus one pixel past the edge.
	 */
	public int screenEdgeX(CarController car) {
		if (car.sampleX() + cameraX > screenWidth >> 1) {
			int screenLimitA = -cameraX - truckImage.getWidth() - 1;
			for (int i = car.getPosX() - 1; i > car.getPosX() - (car.sampleX() + cameraX) / TILE_SIZE - 2; i--) {

				if (getTileClass(i, car.getPosY()) == 5) {
					screenLimitA = -cameraX + screenWidth + truckImage.getWidth() + 1;

				}
			}
			return screenLimitA;
		} else {
			int screenLimitB = -cameraX + screenWidth + truckImage.getWidth() + 1;
			for (int i = car.getPosX() + 1; i < car.getPosX() + (screenWidth / TILE_SIZE -
					(car.sampleX() + cameraX) / TILE_SIZE); i++) {
				if (getTileClass(i, car.getPosY()) == 5) {
					screenLimitB = -cameraX - truckImage.getWidth() - 1;

				}
			}
			return screenLimitB;
		}

	}

	public boolean isSoundOn() {
		return soundOn;
	}

	/**
	 * Class of the tile at the given map cell; 4 outside the map.
	 */
	public byte getTileClass(int tileX, int tileY) {
		// Base rows come from baseMap and later rows from 100-row stage parts: with baseRows 10,
		// row 215 is row 5 of part stageTileIds[2]. A failed lookup, including the row equal to
		// mapRows + baseRows, gives 4, as cells outside the map do.
		if (tileX >= 0 && tileY >= 0 && tileX < mapCols && tileY <= mapRows + baseRows) {
			try {
				if (tileY < baseRows) {
					return tileLookup[baseMap[tileY * mapCols + tileX]];
				}
				return tileLookup[tileRows[stageTileIds[(tileY - baseRows) / 100]][(tileY - baseRows) % 100
						* mapCols + tileX]];
			} catch (Exception ex) {
				return 4;
			}
		}
		return 4;
	}

	/**
	 * Flags of the tile at the given map cell; 4 outside the map.
	 */
	public byte getTileFlags(int tileX, int tileY) {
		// Same addressing as getTileClass, reading tileFlags instead of tileLookup.
		if (tileX >= 0 && tileY >= 0 && tileX < mapCols && tileY <= mapRows + baseRows) {
			try {
				if (tileY < baseRows) {
					return tileFlags[baseMap[tileY * mapCols + tileX]];
				}
				return tileFlags[tileRows[stageTileIds[(tileY - baseRows) / 100]][(tileY - baseRows) % 100
						* mapCols + tileX]];
			} catch (Exception ex) {
				return 4;
			}
		}
		return 4;
	}

	/**
	 * Update the game state. Called once per frame by the game thread.
	 */
	private void update() {
		if (state == STATE_SPLASH) {
			// The splash image stays for 3 s before the menu title image is loaded; the menu-load
			// state then waits another 3 s.
			if (System.currentTimeMillis() - stateStartMs > 3000) {
				try {
					titleImage = Image.createImage("/splash.png");
				} catch (Exception ex) {
				}
				setState(STATE_MENU_LOAD);
			}
		} else if (state == STATE_MENU_LOAD) {
			if (System.currentTimeMillis() - stateStartMs > 3000) {
				// loadPlayer must run before setState(STATE_MAIN_MENU), which picks the menu set
				// from unlockedStages.
				loadHighscores();
				loadPlayer();
				loadOptions();
				try {
					titleImage = Image.createImage("/menu.png");
				} catch (Exception ex) {
				}
				setState(STATE_MAIN_MENU);
			}
		} else if (state == STATE_MAIN_MENU) {
			if (menuSlideDir != 0) {
				// menuSlideDir is -1 or 1 here, so the step grows by one per frame until it
				// reaches the 9 columns of MENU_SLIDE_TABLE.
				menuSlideStep += Math.abs(menuSlideDir);
				if (menuSlideStep >= MENU_SLIDE_TABLE[0].length) {
					menuSlideStep = 0;
					menuIndex += menuSlideDir;
					menuSlideDir = 0;
					// menuIndex is a byte, so the -1 from sliding left is caught here and wrapped
					// to the last item of the set.
					if (menuIndex < 0) {
						menuIndex = (byte) (menuItems[menuSet].length - 1);
					}
					if (menuIndex >= menuItems[menuSet].length) {
						menuIndex = 0;
					}
				}
			}
		} else if (state == STATE_CONNECTING) {
			// After the one-second wait the connecting screen has been painted for many frames
			// before submitScore blocks this thread for the whole request.
			if ((System.currentTimeMillis() - stateStartMs > 1000) && (!connectStarted)) {
				connectStarted = true;
				submitScore(inputValues[0], inputValues[1]);
			}
		} else if (state == STATE_STEERING) {
			if (steerDX != 0 || steerDY != 0) {
				// The cursor moves by the held step each frame and is first clamped to the 0..1000
				// by 0..866 box.
				steerX += steerDX;
				steerY += steerDY;
				if (steerX < 0) steerX = 0;
				if (steerY < 0) steerY = 0;
				if (steerX > STEER_MAX_X) steerX = STEER_MAX_X;
				if (steerY > STEER_MAX_Y) steerY = STEER_MAX_Y;
				//Keep the cursor inside the triangle of the setup screen
				int center = STEER_CENTER_X;
				int deltaX = Math.abs(steerX - center);
				int maxHorizontal = (center * steerY) / STEER_MAX_Y;
				// At height steerY the allowed offset from the centre is 500 * steerY / 866; at
				// steerY 433 that is 250, so x stays within 250..750. A vertical move pulls x in
				// to the edge, while a horizontal move pushes y down to where the offset fits: an
				// offset of 300 gives steerY 519.
				if (deltaX > maxHorizontal) {
					if (steerDY != 0) {
						if (steerX < center) {
							steerX = center - maxHorizontal;
						} else {
							steerX = center + maxHorizontal;
						}
					} else {
						steerY = (deltaX * STEER_MAX_Y) / center;
					}
				}
				// The part levels are recomputed after every cursor move so the screen shows them
				// live.
				computeSetupValues();
			}
		} else if (state == STATE_RACING) {
			// Rivals advance every racing frame, during the countdown as well.
			for (int i = 0; i < rivals.length; i++) {
				rivals[i].update();
			}
			if (raceStarted) {
				//Fuel is consumed once per second while the car moves
				if (car.getSpeed() == 0) {
					// Holding phaseStartMs at the current time while stopped means standing time
					// never counts toward the next fuel unit.
					phaseStartMs = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - phaseStartMs > 1000) {
					// Takes one unit and clamps at 0.
					fuel = --fuel < 0 ? 0 : fuel;
					phaseStartMs = System.currentTimeMillis();
				}
				car.update();
			} else {
				// On the first countdown frame the start time is recorded and the start sound
				// plays once.
				if (countdownSeconds < 0) {
					countdownStartMs = System.currentTimeMillis();
					sound.playSound(SoundPlayer.START_SOUND);
				}
				countdownSeconds = (int) ((System.currentTimeMillis() - countdownStartMs) / 1000);
				// The number is drawn large except in the first 200 ms of each second.
				if ((System.currentTimeMillis() - countdownStartMs) % 1000 > 200) {
					countdownFlash = true;
				} else {
					countdownFlash = false;
				}
				// After 6 s the five numbers and GO have shown; the race clock and the fuel timer
				// start, and rival 0 is placed.
				if (countdownSeconds >= 6) {
					raceStarted = true;
					raceStartMs = System.currentTimeMillis();
					phaseStartMs = raceStartMs;

					spawnRival(0);
				}
			}
			prevCameraX = cameraX;
			prevCameraY = cameraY;
			// Centres the camera on the car's drawing position before clamping.
			cameraX = (screenWidth >> 1) - car.getDrawX();
			cameraY = (screenHeight >> 1) - car.getDrawY();
			if (cameraX > 0) cameraX = 0;
			if (cameraY > 0) cameraY = 0;
			// Clamps the camera so the view never passes the map: cameraX stays between
			// screenWidth - mapCols * 16 and 0. With a 176-pixel screen and 40 columns that is
			// -464 to 0.
			int maxCamX = screenWidth - (mapCols << 4);
			int maxCamY = screenHeight - ((mapRows + baseRows) << 4);
			if (cameraX < maxCamX) cameraX = maxCamX;
			if (cameraY < maxCamY) cameraY = maxCamY;
			tileDrawn = false;
			if (rebuildBuffer) {
				backBufferIndex = 0;
				Graphics clip = frameBuffers[backBufferIndex].getGraphics();
				// With cameraX -100, -100 >> 4 floors to -7, so i0 is 6, the tile holding screen
				// pixel 0; 12 columns and 14 rows then cover 192 by 224 pixels from there.
				int i0 = -(cameraX >> 4) - 1;
				int j0 = -(cameraY >> 4) - 1;
				for (int i = i0; i < i0 + 12; i++) {
					for (int j = j0; j < j0 + 14; j++) {
						drawTile(clip, i, j);
					}
				}
				mapOriginX = i0;
				mapOriginY = j0;
				// The minimap is filled with the background colour and every pixel drawn, and the
				// car position is stored as the scroll reference.
				minimapBufferIndex = 0;
				clip = minimapImages[minimapBufferIndex].getGraphics();
				clip.setColor(0xffcc99);
				clip.fillRect(0, 0, MINIMAP_WIDTH, MINIMAP_HEIGHT);
				for (int i = 0; i < MINIMAP_WIDTH; i++) {
					for (int j = 0; j < MINIMAP_HEIGHT; j++) {
						drawMinimapPixel(clip, i, j);
					}
				}
				lastMapX = car.getPosX();
				lastMapY = car.getPosY();
				rebuildBuffer = false;
			} else {
				//Scroll the previous frame and draw only the uncovered tiles
				int camDX = cameraX - prevCameraX;
				int camDY = cameraY - prevCameraY;
				int i0 = -(cameraX >> 4) - 1;
				int j0 = -(cameraY >> 4) - 1;
				// The old frame is copied into the other buffer, shifted by the camera change, and
				// only a two-tile strip on the uncovered edge is redrawn, so this relies on the
				// camera moving at most 32 pixels per frame.
				Graphics clip = frameBuffers[1 - backBufferIndex].getGraphics();
				clip.drawImage(frameBuffers[backBufferIndex], camDX, camDY, Graphics.TOP | Graphics.LEFT);
				if (camDY != 0) {
					// A positive change moves the content down and uncovers rows j0 and j0 + 1 at
					// the top; a negative one uncovers rows j0 + 12 and j0 + 13 at the bottom.
					if (camDY > 0) {
						for (int i = i0; i < i0 + 12; i++) {
							for (int j = j0; j <= j0 + 1; j++) {
								drawTile(clip, i, j);
							}
						}
					}
					if (camDY < 0) {
						for (int i = i0; i < i0 + 12; i++) {
							for (int j = j0 + 12; j < j0 + 14; j++) {
								drawTile(clip, i, j);
							}
						}
					}
				}
				if (camDX != 0) {
					// Likewise, a positive change uncovers columns i0 and i0 + 1 on the left, a
					// negative one columns i0 + 10 and i0 + 11 on the right.
					if (camDX > 0) {
						for (int i = i0; i < i0 + 2; i++) {
							for (int j = j0; j < j0 + 14; j++) {
								drawTile(clip, i, j);
							}
						}
					}
					if (camDX < 0) {
						for (int i = i0 + 10; i < i0 + 12; i++) {
							for (int j = j0; j < j0 + 14; j++) {
								drawTile(clip, i, j);
							}
						}
					}
				}
				// The freshly drawn buffer becomes the one paintRace shows.
				backBufferIndex = 1 - backBufferIndex;
				mapOriginX = i0;
				mapOriginY = j0;

				// The minimap shifts one pixel per tile the car moves and redraws only one edge
				// row or column, so it keeps up with moves of one tile per frame.
				int camDMX = lastMapX - car.getPosX();
				int camDMY = lastMapY - car.getPosY();
				if (camDMX != 0 || camDMY != 0) {
					clip = minimapImages[1 - minimapBufferIndex].getGraphics();
					// Filling first gives the strip left open by the shift the background colour.
					clip.setColor(0xffcc99);
					clip.fillRect(0, 0, MINIMAP_WIDTH, MINIMAP_HEIGHT);
					clip.drawImage(minimapImages[minimapBufferIndex], camDMX, camDMY, Graphics.TOP | Graphics.LEFT);
					if (camDMY > 0) {
						for (int i = 0; i < MINIMAP_WIDTH; i++) {
							for (int j = 0; j < 1; j++) {
								drawMinimapPixel(clip, i, j);
							}
						}
					}
					if (camDMY < 0) {
						for (int i = 0; i < MINIMAP_WIDTH; i++) {
							for (int j = MINIMAP_HEIGHT - 1; j < MINIMAP_HEIGHT; j++) {
								drawMinimapPixel(clip, i, j);
							}
						}
					}
					if (camDMX > 0) {
						for (int i = 0; i < 1; i++) {
							for (int j = 0; j < MINIMAP_HEIGHT; j++) {
								drawMinimapPixel(clip, i, j);
							}
						}
					}
					if (camDMX < 0) {
						for (int i = MINIMAP_WIDTH - 1; i < MINIMAP_WIDTH; i++) {
							for (int j = 0; j < MINIMAP_HEIGHT; j++) {
								drawMinimapPixel(clip, i, j);
							}
						}
					}
					minimapBufferIndex = 1 - minimapBufferIndex;
				}
				lastMapX = car.getPosX();
				lastMapY = car.getPosY();
			}
			// The end sound plays once, when the car's lap first completes.
			if (car.lapDone && startTimerPending) {
				sound.playSound(SoundPlayer.END_SOUND);
				startTimerPending = false;
			}
			if (finished) {
				if (System.currentTimeMillis() - finishTimeMs > 1000) {
					// 225000 ms is the 90 s start budget plus both checkpoint bonuses of 90 s and
					// 45 s, so this is the time used in tenths: 100000 ms left gives 1250 tenths,
					// 2:05.0.
					newRecord = recordStageTime(selectedStage, (225000 - timeLeftMs) / 100);
					stageTimes[selectedStage] = (225000 - timeLeftMs) / 100;
					// Finishing the newest unlocked stage unlocks the next one.
					if (selectedStage == unlockedStages - 1) {
						unlockedStages++;
					}
					// The unlock and the stage time are saved before the result screen reads
					// stageTimes.
					savePlayer();
					setState(STATE_STAGE_RESULT);
				}
			} else {
				// elapsedSeconds stops counting once the car has finished.
				elapsedSeconds = (int) ((System.currentTimeMillis() - raceStartMs) / 1000);
			}
			// After a time-out the message stays for 5 s, then the game returns to the main menu.
			if (timeUp && timeUpDeadlineMs <= System.currentTimeMillis()) {
				setState(STATE_MAIN_MENU);
			}
		}
		// serviceRepaints makes paint run before update returns, so each frame is drawn before the
		// thread sleeps.
		repaint();
		serviceRepaints();
	}

	/**
	 * Also called from run when the canvas stops being shown, and from the back key while racing;
	 * it acts only after the countdown, when raceStartMs is set.
	 */
	protected void hideNotify() {
		if (state == STATE_RACING && raceStartMs > 0) {
			pauseStartMs = System.currentTimeMillis();
			setState(STATE_PAUSED);
		}
	}

	/**
	 * True when the world point lies within the visible area, widened horizontally by one truck
	 * width plus one pixel on each side.
	 */
	public boolean isOnScreen(int carX, int carY) {
		if (carX > -cameraX - truckImage.getWidth() - 1 &&
				carX < -cameraX + screenWidth + truckImage.getWidth() + 1 &&
				carY > -cameraY &&
				carY < -cameraY + screenHeight) return true;
		else return false;
	}

	/**
	 * Turns the key into a game action, then handles it by state. getGameAction may also map digit
	 * keys to actions, which is why some branches test keyCode as well.
	 */
	protected void keyPressed(int keyCode) {
		int actionKey = 0;
		try {
			actionKey = getGameAction(keyCode);
		} catch (Exception ex) {
		}
		//Soft keys, select key and arrow keys of the device
		switch (keyCode) {
			// Raw codes: -6 becomes BACK_ACTION, -7 and -5 become FIRE (8), and -1 to -4 become UP
			// (1), DOWN (6), LEFT (2) and RIGHT (5), the Canvas action values.
			case -7:
			case -5:
				actionKey = 8;
				break;
			case -6:
				actionKey = BACK_ACTION;
				break;
			case -4:
				actionKey = 5;
				break;
			case -3:
				actionKey = 2;
				break;
			case -2:
				actionKey = 6;
				break;
			case -1:
				actionKey = 1;
				break;
		}
		switch (state) {
			case STATE_MAIN_MENU:
				switch (actionKey) {
					case 2:
						// A slide starts only when no other slide is running, so one press moves
						// by exactly one item.
						if (menuSlideStep == 0) {
							menuSlideDir = -1;
						}
						break;
					case 5:
						if (menuSlideStep == 0) {
							menuSlideDir = 1;
						}
						break;
					case 8:
						// Set 1 shifts every choice by one because CONTINUE comes first; CONTINUE
						// opens stage select and keeps progress, while START calls newGame, which
						// clears it.
						switch (menuSet) {
							case 0:
								switch (menuIndex) {
									case 0:
										newGame();
										break;
									case 1:
										setState(STATE_HIGHSCORES);
										break;
									case 2:
										setState(STATE_OPTIONS);
										break;
									case 3:
										setState(STATE_HELP);
										break;
									case 4:
										requestExit();
										break;
								}
								break;
							case 1:
								switch (menuIndex) {
									case 0:
										setState(STATE_STAGE_SELECT);
										break;
									case 1:
										newGame();
										break;
									case 2:
										setState(STATE_HIGHSCORES);
										break;
									case 3:
										setState(STATE_OPTIONS);
										break;
									case 4:
										setState(STATE_HELP);
										break;
									case 5:
										requestExit();
										break;
								}
								break;
						}
						break;
				}
				break;
			case STATE_RACING:
				//Steering keys while racing
				if (actionKey == BACK_ACTION) {
					// Back pauses through hideNotify, which does nothing during the countdown.
					hideNotify();
				}
				switch (actionKey) {
					case 1:
						car.accelerate();
						break;
					case 2:
						car.steerLeft();
						break;
					case 5:
						car.steerRight();
						break;
					case 6:
						car.brake();
						break;
				}
				if (keyCode == KEY_NUM1) {
					showMinimap = !showMinimap;
				}
				if (keyCode == KEY_NUM3) {
					showCompass = !showCompass;
				}
				if (keyCode == KEY_NUM5) {
					// The support team is called only outside a hazard and when a part is below
					// its maximum or fuel is missing.
					if (!car.inHazard()
							&& (car.powers[0] < car.maxPowers[0] ||
							car.powers[1] < car.maxPowers[1] ||
							car.powers[2] < car.maxPowers[2] ||
							fuel < FUEL_MAX)) {//If parts damaged or fuel missing
						car.launching = true; //Call the support team
					}
				}
				break;
			case STATE_STEERING:
				if (actionKey == BACK_ACTION) {
					setState(STATE_STAGE_BRIEF);
					return;
				}
				switch (actionKey) {
					case 1:
						steerDX = 0;
						steerDY = -50;
						break;
					case 2:
						steerDX = -50;
						steerDY = 0;
						break;
					case 5:
						steerDX = 50;
						steerDY = 0;
						break;
					case 6:
						steerDX = 0;
						steerDY = 50;
						break;
					case 8:
						// Key 5 can report FIRE through getGameAction; excluding it keeps 5 for
						// recentring the cursor below.
						if (keyCode != KEY_NUM5) {
							startRace();
						}
						break;
				}
				switch (keyCode) {
					case KEY_NUM5:
						steerDX = 0;
						steerDY = 0;
						steerX = STEER_CENTER_X;
						steerY = STEER_DEFAULT_Y;
						computeSetupValues();
						break;
				}
				break;
			case STATE_STAGE_SELECT:
				if (actionKey == BACK_ACTION) {
					setState(STATE_MAIN_MENU);
					return;
				}
				switch (actionKey) {
					case 1:
						// Selection is clamped to 0..unlockedStages - 1, without wrap-around.
						selectedStage = selectedStage > 0 ? selectedStage - 1 : 0;
						break;
					case 6:
						selectedStage = selectedStage < unlockedStages - 1 ? selectedStage + 1 : unlockedStages
								- 1;
						break;
					case 8:
						textLines = null;
						// The brief text is wrapped before the state changes because
						// paintStageBrief reads textLines.
						textLines = wrapText(aboutText[selectedStage], fontSmall, screenWidth - 40);
						setState(STATE_STAGE_BRIEF);
						break;
				}
				break;
			case STATE_STAGE_BRIEF:
				//Info screen for the selected stage
				if (actionKey == BACK_ACTION) {
					setState(STATE_STAGE_SELECT);
					return;
				}
				switch (actionKey) {
					case 8:
						setState(STATE_STEERING);
						break;
				}
				break;
			case STATE_PAUSED:
				switch (actionKey) {
					case 1:
						pauseOption--;
						if (pauseOption < 0) {
							pauseOption = 1;
						}
						break;
					case 6:
						pauseOption++;
						if (pauseOption > 1) {
							pauseOption = 0;
						}
						break;
					case 8:
						if (pauseOption == 0) {
							// Shifting raceStartMs by the paused time keeps the pause out of the
							// race clock.
							raceStartMs += System.currentTimeMillis() - pauseStartMs;
							car.setPrevSpeed(0);
							setState(STATE_RACING);
							break;
						}
						setState(STATE_MAIN_MENU);
						break;
				}
				break;
			case STATE_HIGHSCORES:
				switch (actionKey) {
					case 1:
						if (menuScroll > 0) {
							menuScroll--;
						}
						break;
					case 6:
						// Three stages are shown at a time, so with 9 stages the scroll runs from
						// 0 to 6.
						if (menuScroll < highScores.length - 3) {
							menuScroll++;
						}
						break;
					case 8:
						setState(STATE_UPLOAD_PROMPT);
						break;
				}
				if (actionKey == BACK_ACTION) {
					setState(STATE_MAIN_MENU);
					return;
				}
				break;
			case STATE_OPTIONS:
				if (actionKey == BACK_ACTION) {
					saveOptions();
					setState(STATE_MAIN_MENU);
					return;
				}
				if (actionKey == 8) {
					soundOn = !soundOn;
					return;
				}
				break;
			case STATE_HELP:
				switch (actionKey) {
					case 1:
						if (menuScroll > 0) {
							menuScroll--;
						}
						break;
					case 6:
						// paintHelp shows 7 lines from menuScroll, so the limit of length - 7
						// keeps the last line, menuScroll + 6, within the text.
						if (textLines != null && menuScroll < textLines.length - 8 + 1) {
							menuScroll++;
						}
						break;
				}
				if (actionKey == BACK_ACTION) {
					setState(STATE_MAIN_MENU);
					return;
				}
				break;
			case STATE_UPLOAD_PROMPT:
				switch (actionKey) {
					case 8:
						setState(STATE_NAME_ENTRY);
						break;
					case BACK_ACTION:
						setState(STATE_HIGHSCORES);
						break;
				}
				break;
			case STATE_NAME_ENTRY:
				//Multi-tap text input: digit keys cycle through their letters, left deletes
				if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || actionKey == 2 && keyCode != KEY_NUM4) {
					int i = inputValues[activeField].length();
					// Deletion removes the last character and moves the insert position back by
					// one.
					if (actionKey == 2 && keyCode != KEY_NUM4 && i > 0) {
						try {
							inputValues[activeField] = inputValues[activeField].substring(0, i - 1)
									+ inputValues[activeField].substring(i);
						} catch (Exception ex) {
						}
						i--;
					}
					int prev = lastKeyDigit;
					// A deletion leaves lastKeyDigit at -1, so the next digit starts a new
					// character.
					lastKeyDigit = -1;
					if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
						lastKeyDigit = keyCode - KEY_NUM0;
					}
					if (lastKeyDigit >= 0) {
						long elapsed = System.currentTimeMillis() - lastKeyTimeMs;
						// A different digit, a pause over 700 ms or the first key ever restarts at
						// the first letter; the same digit again moves to the next one, wrapping
						// after the last.
						if (lastKeyTimeMs == 0 || elapsed > 700 || lastKeyDigit != prev) {
							keyCycleIndex = -1;
						}
						keyCycleIndex++;
						if (keyCycleIndex >= menuKeysFeatures[lastKeyDigit].length()) {
							keyCycleIndex = 0;
						}
						boolean insertMode = true;
						// A quick repeat of a key with several letters replaces the last
						// character: pressing 2 twice quickly turns "A" into "B".
						if (elapsed <= 700 && lastKeyDigit == prev && menuKeysFeatures[lastKeyDigit].length() > 1) {
							insertMode = false;
						}
						// A full field also replaces its last character instead of growing.
						if (inputValues[activeField].length() >= inputMaxLength[activeField]) {
							insertMode = false;
						}
						if (!insertMode) {
							//Replace the last character instead of adding a new one
							try {
								inputValues[activeField] = inputValues[activeField].substring(0, i - 1)
										+ inputValues[activeField].substring(i);
							} catch (Exception ex) {
							}
							i--;
						}
						// The chosen letter is inserted at position i, the end of the text.
						try {
							inputValues[activeField] = inputValues[activeField].substring(0, i)
									+ menuKeysFeatures[lastKeyDigit].charAt(keyCycleIndex)
									+ inputValues[activeField].substring(i);
						} catch (Exception ex) {
						}
						i++;
					}
					// Every key in this branch, including deletion, restarts the 700 ms window.
					lastKeyTimeMs = System.currentTimeMillis();
					break;
				}
				switch (actionKey) {
					case 1:
						activeField = activeField > 0 ? activeField - 1 : inputLabels.length - 1;
						break;
					case 6:
						activeField = activeField < inputLabels.length - 1 ? activeField + 1 : 0;
						break;
					case 8:
						//Upload starts here
						savePlayer();
						setState(STATE_CONNECTING);
						break;
					case BACK_ACTION:
						setState(STATE_UPLOAD_PROMPT);
						break;
				}
				break;
			case STATE_ERROR:
				if (actionKey == 8) {
					setState(STATE_HIGHSCORES);
				}
				break;
			case STATE_STAGE_DONE:
				if (actionKey == 8) {
					setState(STATE_MAIN_MENU);
				}
				break;
			case STATE_STAGE_RESULT:
				if (actionKey == 8) {
					// After the last stage every stage is unlocked and the trophy screen follows.
					if (selectedStage == stageNames.length - 1) {
						unlockedStages = stageNames.length;
						setState(STATE_STAGE_DONE);
						break;
					}
					setState(STATE_STAGE_SELECT);
				}
				break;
		}
	}

	/**
	 * Called when a key is released. If it is a steering key, then take an appropriate action.
	 *
	 * @param keyCode key code of the key that was released
	 */
	protected void keyReleased(int keyCode) {
		// Same key translation as keyPressed.
		int actionKey = 0;
		try {
			actionKey = getGameAction(keyCode);
		} catch (Exception ex) {
		}
		switch (keyCode) {
			case -7:
			case -5:
				actionKey = 8;
				break;
			case -6:
				actionKey = BACK_ACTION;
				break;
			case -4:
				actionKey = 5;
				break;
			case -3:
				actionKey = 2;
				break;
			case -2:
				actionKey = 6;
				break;
			case -1:
				actionKey = 1;
				break;
		}
		switch (state) {
			case STATE_RACING:
				// Releasing UP or DOWN lets the car coast, releasing LEFT or RIGHT centres the
				// steering.
				switch (actionKey) {
					case 1:
					case 6:
						car.coast();
						return;
					case 2:
					case 5:
						car.centerSteer();
						return;
					default:
						return;
				}
			case STATE_STEERING:
				// Any released key stops the setup cursor.
				keyHoldTimer = 0;
				steerDX = 0;
				steerDY = 0;
				break;
		}
	}

	/**
	 * Loads the images and the shared map data, then starts the game thread.
	 */
	public void loadImages() {
		// All resources load inside one try, so the first failure skips everything after it; the
		// sound player and the game thread are still created.
		try {
			tileImages[0] = Image.createImage("/tiles0.png");
			tileImages[1] = Image.createImage("/tiles1.png");
			tileImages[2] = Image.createImage("/tiles2.png");
			compassArrow = Image.createImage("/cp_arrow.png");
			// 17 heading images per vehicle; paintRace mirrors them for the other half of the
			// headings.
			carImages = new Image[17];
			jeepImages = new Image[17];
			for (int i = 0; i < carImages.length; i++) {
				carImages[i] = Image.createImage("/car" + (i + 1) + ".png");
				jeepImages[i] = Image.createImage("/jeep/car" + (i + 1) + ".png");
			}
			sandImage = Image.createImage("/sand.png");
			gpsImage = Image.createImage("/gps.png");
			for (int i = 0; i < minimapImages.length; i++) {
				// Mutable images that update draws the minimap into.
				minimapImages[i] = Image.createImage(MINIMAP_WIDTH, MINIMAP_HEIGHT);
			}
			compassImage = Image.createImage("/cp.png");
			keyImage = Image.createImage("/key.png");
			truckImage = Image.createImage("/truck.png");
			setupBackground = Image.createImage("/setup_bg.png");
			setupCursor = Image.createImage("/setup_cursor.png");
			shadowImage = Image.createImage("/shadow.png");
			mountainImages[0] = Image.createImage("/mount0.png");
			mountainImages[1] = Image.createImage("/mount1.png");
			mountainImages[2] = Image.createImage("/mount2.png");
			bannerImage = Image.createImage("/banner.png");
			okButton = Image.createImage("/button_ok.png");
			backButton = Image.createImage("/button_back.png");
			uploadButton = Image.createImage("/button_upload.png");

			trophyImage = Image.createImage("/cup.png");

			fuelPickupImage = Image.createImage("/fuel.png");
			fuelIcon = Image.createImage("/f.png");

			// MapData layout: columns, rows and segment count, then four bytes per segment, then
			// the base tiles row by row.
			byte[] bytes = MapData.data;
			int byteIndex = 0;
			baseCols = bytes[byteIndex++];
			baseRows = bytes[byteIndex++];
			// yOffset is the base map height in 1/64-pixel units; loadStage adds it to every stage
			// y.
			yOffset = baseRows << 10;

			baseSegmentCount = bytes[byteIndex++];

			baseSegmentCorners = new byte[baseSegmentCount][4];
			baseSegmentPoints = new long[baseSegmentCount][6];
			for (int i = 0; i < baseSegmentCorners.length; i++) {
				for (int j = 0; j < baseSegmentCorners[i].length; j++) {
					baseSegmentCorners[i][j] = bytes[byteIndex++];
				}
				for (int j = 0; j < 4; j++) {
					byte value = baseSegmentCorners[i][j];
					// A tile coordinate becomes the tile's centre in pixels times 64: 3 gives (48
					// + 8) << 6 = 3584.
					baseSegmentPoints[i][j] = ((value << 4) + 8) << 6;
				}
				// Entries 4 and 5 hold the midpoint of the two points.
				baseSegmentPoints[i][4] = (baseSegmentPoints[i][2] - baseSegmentPoints[i][0]) / 2
						+ baseSegmentPoints[i][0];
				baseSegmentPoints[i][5] = (baseSegmentPoints[i][3] - baseSegmentPoints[i][1]) / 2
						+ baseSegmentPoints[i][1];
			}
			baseMap = new byte[baseCols * baseRows];
			for (int i = 0; i < baseMap.length; i++) {
				baseMap[i] = bytes[byteIndex++];
			}

			System.gc();

			titleImage = Image.createImage("/publisher.png");
			menuImages = new Image[menuNames.length];
			for (int i = 0; i < menuNames.length; i++) {
				menuImages[i] = Image.createImage("/" + menuNames[i] + ".png");
			}

			// Screen-sized buffers, so tiles drawn at screen coordinates line up with the screen.
			frameBuffers[0] = Image.createImage(screenWidth, screenHeight);
			frameBuffers[1] = Image.createImage(screenWidth, screenHeight);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The thread starts last, after every field it uses has been set.
		sound = new SoundPlayer(this);
		startGameThread();
	}

	/**
	 * Reads one int per stage from record 1; the store is created if missing, and an empty one
	 * leaves every entry 0, meaning no time.
	 */
	private boolean loadHighscores() {
		try {
			RecordStore rms = RecordStore.openRecordStore("HS", true);
			if (rms.getNumRecords() != 0) {
				byte[] buffer = rms.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
				DataInputStream in = new DataInputStream(bais);

				for (int i = 0; i < highScores.length; i++) {
					highScores[i] = in.readInt();
				}
				in.close();
				rms.closeRecordStore();
				return true;
			} else {
				for (int j = 0; j < highScores.length; j++) {
					highScores[j] = 0;
				}
				rms.closeRecordStore();

				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Loads the map of a stage and builds its track.
	 *
	 * @return false if the stage data could not be read
	 */
	protected boolean loadStage(int stageIndex) {
		// Old stage arrays are released and collected before the new ones are allocated.
		stageTileIds = null;
		tileLookup = null;
		tileFlags = null;
		System.gc();
		try {
			byte[] bytes = StageDataSet.stages[stageIndex];
			int byteIndex = 0;
			// Stage layout: one byte read into mapBase, the number of parts, the part ids in
			// order, the number of tile types, then one byte per tile type.
			byte mapBase = bytes[byteIndex++];
			stageTileIds = new byte[bytes[byteIndex++]];
			for (int i = 0; i < stageTileIds.length; i++) {
				stageTileIds[i] = bytes[byteIndex++];
			}

			tileTypeCount = bytes[byteIndex++];
			tileLookup = new byte[tileTypeCount];
			for (int i = 0; i < tileLookup.length; i++) {
				tileLookup[i] = bytes[byteIndex++];
			}
			//Low nibble holds the flags, high nibble the class of each tile
			tileFlags = new byte[tileTypeCount];
			// Each tile byte packs class and flags: 0x52 gives class 5 and flags 2.
			for (int i = 0; i < tileLookup.length; i++) {
				tileFlags[i] = (byte) (tileLookup[i] & 0x0f);
				tileLookup[i] = (byte) (tileLookup[i] >> 4);
			}
		} catch (Exception ex) {
			return false;
		}
		tileWidths = null;
		tileHeights = null;
		tileRows = null;
		stageSegmentCounts = null;
		segmentCorners = null;
		segmentPoints = null;
		System.gc();
		// Tables are sized for part ids 0 to 9.
		tileWidths = new int[10];
		tileHeights = new int[10];
		mapCols = 0;
		mapRows = 0;
		tileRows = new byte[10][];
		stageSegmentCounts = new int[10];
		segmentCorners = new byte[10][][];
		segmentPoints = new long[10][][];
		for (int i = 0; i < 10; i++) {
			tileRows[i] = null;
		}
		for (int i = 0; i < stageTileIds.length; i++) {
			if (tileRows[stageTileIds[i]] == null) {
				try {
					byte[] bytes = null;
					// Part ids map to data tables; an id without a case leaves bytes null, the
					// read throws and loadStage returns false.
					switch (stageTileIds[i]) {
						case 0:
							bytes = ByteLookupTable.lookupTable;
							break;
						case 1:
							bytes = ByteTable5.data;
							break;
						case 2:
							bytes = DataTable.tableBytes;
							break;
						case 3:
							bytes = ByteTable4.table;
							break;
						case 4:
							bytes = ByteTable3.values;
							break;
						case 5:
							bytes = ByteTable2.table;
							break;
						case 6:
							bytes = ByteTable.table;
							break;
					}
					int i2 = 0;
					// Each part table starts with width, height and segment count, then four bytes
					// per segment, then the tiles.
					tileWidths[stageTileIds[i]] = bytes[i2++];
					tileHeights[stageTileIds[i]] = bytes[i2++];
					// The map is as wide as its widest part.
					mapCols = tileWidths[stageTileIds[i]] > mapCols ? tileWidths[stageTileIds[i]] : mapCols;
					mapRows += tileHeights[stageTileIds[i]];
					stageSegmentCounts[stageTileIds[i]] = bytes[i2++];
					segmentCorners[stageTileIds[i]] = new byte[stageSegmentCounts[stageTileIds[i]]][4];
					segmentPoints[stageTileIds[i]] = new long[stageSegmentCounts[stageTileIds[i]]][6];
					for (int j = 0; j < segmentCorners[stageTileIds[i]].length; j++) {
						for (int k = 0; k < segmentCorners[stageTileIds[i]][j].length; k++) {
							segmentCorners[stageTileIds[i]][j][k] = bytes[i2++];
						}
						for (int k = 0; k < 4; k++) {
							segmentPoints[stageTileIds[i]][j][k] =
									((segmentCorners[stageTileIds[i]][j][k] << 4) + 8) << 6;
						}
						segmentPoints[stageTileIds[i]][j][4] =
								(segmentPoints[stageTileIds[i]][j][2] - segmentPoints[stageTileIds[i]][j][0]) / 2 +
										segmentPoints[stageTileIds[i]][j][0];
						segmentPoints[stageTileIds[i]][j][5] =
								(segmentPoints[stageTileIds[i]][j][3] - segmentPoints[stageTileIds[i]][j][1]) / 2 +
										segmentPoints[stageTileIds[i]][j][1];
					}
					tileRows[stageTileIds[i]] = new byte[tileWidths[stageTileIds[i]] * tileHeights[stageTileIds[i]]];
					for (int j = 0; j < tileRows[stageTileIds[i]].length; j++) {
						tileRows[stageTileIds[i]][j] = bytes[i2++];
					}
				} catch (Exception ex) {
					return false;
				}
			} else {
				// A repeated part is not loaded again, but its rows are counted again.
				mapRows += tileHeights[stageTileIds[i]];
			}
		}
		trackPoints = null;
		System.gc();
		trackLength = 0;
		for (int i = 0; i < stageTileIds.length; i++) {
			trackLength += stageSegmentCounts[stageTileIds[i]];
		}
		trackPoints = new long[trackLength][6];
		int i = 0;
		int k = 0;
		//The track runs from the last stage part to the first one
		for (int j = stageTileIds.length - 1; j >= 0; j--) {
			// Running segment counts of the first four parts in track order: counts 12, 15, 10 and
			// 8 give 12, 27, 37 and 45, which the loop below turns into 13, 28, 38 and 46.
			if (k < stageSegmentEnds.length) {
				stageSegmentEnds[k] = segmentPoints[stageTileIds[j]].length;
				if (k > 0) {
					stageSegmentEnds[k] += stageSegmentEnds[k - 1];
				}
				k++;
			}
			for (int l = 0; l < segmentPoints[stageTileIds[j]].length; l++) {
				for (int i2 = 0; i2 < segmentPoints[stageTileIds[j]][l].length; i2++) {
					trackPoints[i][i2] = segmentPoints[stageTileIds[j]][l][i2];
					if (i2 % 2 == 1) {
						// Part j of the list sits 100 rows lower for each step of j: 102400 is 100
						// rows times 16 pixels times 64, matching drawTile's 100-row parts, plus
						// the base map height.
						trackPoints[i][i2] += j * 102400 + yOffset;
					}
				}
				i++;
			}
		}
		for (int j = 0; j < stageSegmentEnds.length; j++) {
			stageSegmentEnds[j]++;
		}
		//Pick distinct random track points for the fuel pickups
		for (int m = 0; m < markerSlots.length; m++) {
			// Five distinct indices between 5 and trackLength - 6; this needs at least 15 track
			// points, or the loop cannot find five distinct values.
			int j = -1;
			while (j < 0) {
				j = Math.abs(random.nextInt() % (trackPoints.length - 10)) + 5;
				if (m > 0) {
					for (int n = 0; n < m; n++) {
						if (markerSlots[n] == j) {
							j = -1;
						}
					}
				}
			}
			markerSlots[m] = j;
		}
		return true;
	}

	/**
	 * Opens without creating, so a missing store ends in the catch and soundOn keeps its value.
	 */
	private boolean loadOptions() {
		try {
			RecordStore rms = RecordStore.openRecordStore("Options", false);
			if (rms.getNumRecords() != 0) {
				byte[] buffer = rms.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
				DataInputStream in = new DataInputStream(bais);
				soundOn = in.readBoolean();
				in.close();
				rms.closeRecordStore();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean loadPlayer() {
		try {
			RecordStore rms = RecordStore.openRecordStore("Player", false);
			if (rms.getNumRecords() != 0) {
				byte[] buffer = rms.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
				DataInputStream in = new DataInputStream(bais);
				unlockedStages = in.readInt();
				// Caps a stored count above the number of stages.
				if (unlockedStages > stageNames.length) {
					unlockedStages = stageNames.length;
				}
				inputValues[0] = in.readUTF();
				inputValues[1] = in.readUTF();
				for (int i = 0; i < stageTimes.length; i++) {
					stageTimes[i] = in.readInt();
				}
				in.close();
				rms.closeRecordStore();
				return true;
			} else {
				// With no record, progress starts at one unlocked stage and no times.
				unlockedStages = 1;
				for (int i = 0; i < stageTimes.length; i++) {
					stageTimes[i] = 0;
				}
				return true;
			}
		} catch (Exception e) {
			unlockedStages = 1;
			for (int i = 0; i < stageTimes.length; i++) {
				stageTimes[i] = 0;
			}
			return false;
		}
	}

	/**
	 * Loads the selected stage, places the cars and starts the race countdown.
	 */
	public void startRace() {
		// The old cars are dropped and collected before the stage data is allocated.
		car = null;
		rivals = null;
		System.gc();
		// If the stage data cannot be read, the game returns to the main menu.
		if (!loadStage(selectedStage)) {
			setState(STATE_MAIN_MENU);
			return;
		}

		car = new CarController(this);
		car.reset(17, mapRows - 2, setupValues[0], setupValues[1], setupValues[2], 1);

		rivals = new CarController[4];
		for (int i = 0; i < rivals.length; i++) {
			rivals[i] = new CarController(this);
			rivals[i].enableReplay();
		}

		finished = false;
		timeUp = false;
		// The first racing frame redraws the whole buffer and minimap.
		rebuildBuffer = true;
		raceStarted = false;
		car.reset(17, mapRows - 1);
		for (int i = 0; i < rivals.length; i++) {
			rivals[i].setOverride(false);
		}
		setState(STATE_RACING);
		raceStartMs = 0;
		elapsedSeconds = 0;
		// The 90 s start budget plus the two checkpoint bonuses makes the 225 s that update uses
		// to compute the stage time.
		timeBudgetMs = 90000;
		countdownSeconds = -1;
		countdownFlash = false;
		checkpoint1Reached = false;
		checkpoint2Reached = false;
		// Both thresholds scale with the number of parts: 3 parts give 3200 and 1200 pixels.
		checkpoint1Time = stageTileIds.length * 100 * TILE_SIZE * 2 / 3;
		checkpoint2Time = stageTileIds.length * 100 * TILE_SIZE / 4;
		fuel = FUEL_MAX;
		startTimerPending = true;
	}

	/**
	 * Draws the screen of the current state.
	 *
	 * @param g Graphics of the screen to draw to
	 */
	public void paint(Graphics g) {
		// The splash and menu-load states share one screen, and the status state draws textLines
		// through paintTextScreen.
		switch (state) {
			case STATE_SPLASH:
			case STATE_MENU_LOAD:
				paintSplash(g);
				break;
			case STATE_MAIN_MENU:
				paintMainMenu(g);
				break;
			case STATE_RACING:
				paintRace(g);
				break;
			case STATE_STEERING:
				paintSetup(g);
				break;
			case STATE_STAGE_SELECT:
				paintStageSelect(g);
				break;
			case STATE_STAGE_BRIEF:
				paintStageBrief(g);
				break;
			case STATE_PAUSED:
				paintPauseMenu(g);
				break;
			case STATE_HIGHSCORES:
				paintHighscores(g);
				break;
			case STATE_OPTIONS:
				paintOptions(g);
				break;
			case STATE_HELP:
				paintHelp(g);
				break;
			case STATE_UPLOAD_PROMPT:
				paintUploadPrompt(g);
				break;
			case STATE_NAME_ENTRY:
				paintNameEntry(g);
				break;
			case STATE_CONNECTING:
				paintConnecting(g);
				break;
			case STATE_ERROR:
				paintTextScreen(g);
				break;
			case STATE_STAGE_DONE:
				paintStageComplete(g);
				break;
			case STATE_STAGE_RESULT:
				paintStageResult(g);
				break;
		}
	}

	/**
	 * Shows the upload question held in textLines with OK and back buttons.
	 */
	private void paintUploadPrompt(Graphics g) {
		try {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int centerX = screenWidth >> 1;
			int y = 0;
			g.drawImage(titleImage, centerX, y, Graphics.TOP | Graphics.HCENTER);

			g.setFont(fontSmall);
			int x = 30;
			y += 80;
			if (textLines != null) {
				g.setColor(0xffffff);
				for (int i = 0; i < textLines.length; i++) {
					g.drawString(textLines[i], x, y, Graphics.LEFT | Graphics.TOP);
					y += 16;
				}
			}
			g.drawImage(okButton,
					screenWidth - okButton.getWidth(), screenHeight - okButton.getHeight(),
					Graphics.TOP | Graphics.LEFT);

			g.drawImage(backButton, 0,
					screenHeight - backButton.getHeight(),
					Graphics.TOP | Graphics.LEFT);
		} catch (Exception ex) {
		}
	}

	/**
	 * Static screen shown while update waits and submitScore blocks the game thread.
	 */
	private void paintConnecting(Graphics g) {
		try {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int centerX = screenWidth >> 1;
			int y = 0;
			g.drawImage(titleImage, centerX, y, Graphics.TOP | Graphics.HCENTER);
			g.setFont(fontSmall);
			int x = 30;
			y += 80;
			g.setColor(0xffffff);
			y += 16;
			g.drawString("Connecting...", x, y, Graphics.LEFT | Graphics.TOP);
		} catch (Exception ex) {
		}
	}

	/**
	 * Besides drawing, this updates race state: it detects checkpoints, computes timeLeftMs and
	 * sets timeUp, which update then reads, so these advance only as frames are painted.
	 */
	private void paintRace(Graphics g) {
		try {
			g.drawImage(frameBuffers[backBufferIndex], 0, 0, Graphics.TOP | Graphics.LEFT);

			for (int i = 0; i < markerSlots.length; i++) {
				if (markerSlots[i] >= 0) {
					// Pickups are drawn at the midpoint of their track segment, converted from
					// 1/64 pixels by >> 6.
					int markerX = (int) (trackPoints[markerSlots[i]][4] >> 6);
					int markerY = (int) (trackPoints[markerSlots[i]][5] >> 6);
					g.drawImage(fuelPickupImage, markerX + cameraX, markerY + cameraY,
							Graphics.HCENTER | Graphics.VCENTER);
				}
			}

			// The two banners have fixed world positions and are drawn only while the camera is
			// within 160 pixels of the map top.
			if (cameraY > -160) {
				g.drawImage(bannerImage, 380 + cameraX, 32 + cameraY, Graphics.TOP | Graphics.LEFT);
				g.drawImage(bannerImage, 380 + cameraX, 112 + cameraY, Graphics.TOP | Graphics.LEFT);
			}
			//Sand trail behind the cars
			int sandRows = 5;
			int sandW = sandImage.getWidth();
			// The sand image holds 5 frames stacked vertically; puff i of 8 uses frame i * 5 / 8,
			// giving 0, 0, 1, 1, 2, 3, 3, 4, clipped to one frame.
			int sandH = sandImage.getHeight() / sandRows;
			if (car.active) {
				for (int i = 0; i < 8; i++) {
					int sandX = car.getXHistory(i + 2) + cameraX - (sandW >> 1);
					int sandY = car.getYHistory(i + 2) + cameraY - (sandH >> 1);
					setClipRect(g, sandX, sandY, sandW, sandH);
					g.drawImage(sandImage,
							sandX,
							sandY - sandH * (i * sandRows / 8), Graphics.TOP | Graphics.LEFT);
				}
			}
			for (int r = 0; r < rivals.length; r++) {
				if (rivals[r].active) {
					for (int i = 0; i < 8; i++) {
						int sandX = rivals[r].getXHistory(i + 2) + cameraX - (sandW >> 1);
						int sandY = rivals[r].getYHistory(i + 2) + cameraY - (sandH >> 1);
						setClipRect(g, sandX, sandY, sandW, sandH);
						g.drawImage(sandImage,
								sandX,
								sandY - sandH * (i * sandRows / 8), Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			resetClip(g);

			// Progress runs toward smaller y, so passing a checkpoint means the car's y dropping
			// below its threshold; timeUp blocks late bonuses.
			if (!checkpoint1Reached && !timeUp && car.sampleY() < checkpoint1Time) {
				checkpoint1Reached = true;
				timeBudgetMs += 90000;
				showFirstCheckpoint = true;
				checkpointStartMs = System.currentTimeMillis();
			}
			if (!checkpoint2Reached && !timeUp && car.sampleY() < checkpoint2Time) {
				checkpoint2Reached = true;
				timeBudgetMs += 45000;
				showSecondCheckpoint = true;
				checkpointStartMs = System.currentTimeMillis();
			}

			if (car.active) {
				int carTheta = car.getHeadingSector();
				int carX = car.sampleX() + cameraX;
				int carY = car.sampleY() + cameraY;
				if (car.inHazard()) {
					g.drawImage(shadowImage, carX, carY,
							Graphics.HCENTER | Graphics.VCENTER);
				}
				// In a hazard the shadow stays on the ground and the body is lifted by the hazard
				// level.
				int carBodyY = carY - car.getHazardLevel();
				// Headings from 17 up reuse image 2 * 17 - theta - 1, so heading 20 uses image 13.
				// The player's images are flipped for headings below 17, while rivals are flipped
				// for the others.
				if (carTheta >= carImages.length) {
					g.drawImage(carImages[2 * carImages.length - carTheta - 1],
							carX,
							carBodyY, Graphics.HCENTER | Graphics.VCENTER);
				} else {
					DirectUtils.getDirectGraphics(g).
							drawImage(carImages[carTheta], carX, carBodyY,
									Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);
				}
				// The truck is drawn only while its y is on screen, flipped when its target x is
				// greater than its source x.
				if (car.swapActive && car.positionAnchor + cameraY > 0
						&& car.positionAnchor + cameraY < screenHeight) {
					DirectUtils.getDirectGraphics(g).drawImage(truckImage,
							car.position + cameraX,
							car.positionAnchor + cameraY,
							Graphics.HCENTER | Graphics.VCENTER,
							car.swapTarget > car.swapSource ? DirectGraphics.FLIP_HORIZONTAL : 0);
				}
				if (car.swapPending) {
					//Blinking key above the car and repair progress bar below it
					if (blinkOn) {
						g.drawImage(keyImage, carX, carBodyY - 15,
								Graphics.LEFT | Graphics.VCENTER);
					} else {
						DirectUtils.getDirectGraphics(g).drawImage(keyImage, carX,
								carBodyY - 15 + 15,
								Graphics.LEFT | Graphics.VCENTER,
								DirectGraphics.ROTATE_270);
					}
					// The key image switches every 5 painted frames.
					if (++blinkCounter == 5) {
						blinkCounter = 0;
						blinkOn = !blinkOn;
					}
					int repairBarW = 50;
					int repairBarH = 5;
					g.setColor(barColors[2]);
					g.drawRect(carX - 25, carBodyY + 20, repairBarW, repairBarH);
					// The bar width is 50 pixels times the summed part levels over their summed
					// maxima: 60 + 80 + 100 out of 300 gives 40 pixels.
					g.fillRect(carX - 25, carBodyY + 20,
							repairBarW * (car.powers[0] + car.powers[1] + car.powers[2])
									/ (car.maxPowers[0] + car.maxPowers[1] + car.maxPowers[2]), repairBarH);
				}
			}

			for (int r = 0; r < rivals.length; r++) {
				if (rivals[r].active) {
					int carTheta = rivals[r].getHeadingSector();
					int carX = rivals[r].sampleX() + cameraX;
					int carY = rivals[r].sampleY() + cameraY;
					if (rivals[r].inHazard()) {
						g.drawImage(shadowImage, carX, carY,
								Graphics.HCENTER | Graphics.VCENTER);
					}
					int carItemY = carY - rivals[r].getHazardLevel();
					if (carTheta < jeepImages.length) {
						g.drawImage(jeepImages[carTheta],
								carX,
								carItemY, Graphics.HCENTER | Graphics.VCENTER);
					} else {
						DirectUtils.getDirectGraphics(g).drawImage(jeepImages[2 * carImages.length -
								carTheta - 1], carX,
								carItemY, Graphics.HCENTER | Graphics.VCENTER,
								DirectGraphics.FLIP_HORIZONTAL);
					}
				}
			}
			int mapX = 11;
			int mapY = 7;
			int mapW = MINIMAP_WIDTH;
			int mapH = MINIMAP_HEIGHT;
			if (showMinimap) {
				g.setColor(0xffcc99);
				setClipRect(g, mapX, mapY, mapW, mapH);
				g.fillRect(mapX, mapY, mapW, mapH);
				g.drawImage(minimapImages[minimapBufferIndex], mapX, mapY, Graphics.TOP | Graphics.LEFT);
				// The red dot in the middle of the minimap marks the car's tile.
				int mapMX = mapX + (mapW >> 1);
				int mapMY = mapY + (mapH >> 1);
				g.setColor(0xff0000);
				g.fillRect(mapMX - 1, mapMY - 1, 3, 3);
				resetClip(g);
				g.drawImage(gpsImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			if (showCompass) {
				resetClip(g);
				int cpX = screenWidth - compassImage.getWidth();
				int cpY = 0;
				g.drawImage(compassImage, cpX, cpY, Graphics.TOP | Graphics.LEFT);
				cpX += 10;
				cpY += 10;
				// The angle is shifted by 5 and wrapped into 0..359 before picking a frame.
				int cpTheta = car.displayHeading + 5;
				if (cpTheta >= 360) {
					cpTheta -= 360;
				}
				//The arrow image holds 9 frames covering one quarter; the other quarters are rotated
				int spW = compassArrow.getWidth();
				int spH = compassArrow.getHeight() / 9;
				setClipRect(g, cpX, cpY, spW, spH);
				// Each quadrant uses frame (angle within quadrant) / 10 with a transform; in the
				// 180-270 quadrant, angle 205 gives frame 2, shifted so the sheet offset is (8 -
				// 2) frames.
				if (cpTheta >= 0 && cpTheta < 90) {
					DirectUtils.getDirectGraphics(g).drawImage(compassArrow,
							cpX,
							cpY - cpTheta / 10 * spH,
							Graphics.LEFT | Graphics.TOP, 0);
				} else if (cpTheta >= 90 && cpTheta < 180) {
					DirectUtils.getDirectGraphics(g).drawImage(compassArrow,
							cpX - (8 - (cpTheta - 90) / 10) * spW,
							cpY,
							Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_270);
				} else if (cpTheta >= 180 && cpTheta < 270) {
					DirectUtils.getDirectGraphics(g).drawImage(compassArrow,
							cpX,
							cpY - (8 - (cpTheta - 180) / 10) * spH,
							Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_180);
				} else if (cpTheta >= 270 && cpTheta < 360) {
					DirectUtils.getDirectGraphics(g).drawImage(compassArrow,
							cpX,
							cpY - (8 - (cpTheta - 270) / 10) * spH,
							Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_180);
				}
				resetClip(g);
			}

			//Speed gauge in the bottom right corner
			int gaugeRadius = 40;
			int gaugeX = screenWidth - gaugeRadius - 16;
			int gaugeY = screenHeight - gaugeRadius - 13;
			// Speed in km/h: car speed scaled so MAX_SPEED shows as 180.
			int kph = car.getSpeed() * 180 / CarController.MAX_SPEED;
			int segments = kph;
			// The outer arc restarts in each speed band, scaled by engine level: with maxPowers[0]
			// 100 and 45 km/h, the band 30-60 gives (45 - 30) * 106 / 30 = 53.
			if (kph <= 30 * car.maxPowers[0] / 100) {
				segments = kph * 106 / 30;
			} else if (kph <= 60 * car.maxPowers[0] / 100) {
				segments = (kph - 30 * car.maxPowers[0] / 100) * 106 / (30 * car.maxPowers[0] / 100);
			} else if (kph <= 90 * car.maxPowers[0] / 100) {
				segments = (kph - 60 * car.maxPowers[0] / 100) * 106 / (30 * car.maxPowers[0] / 100);
			} else if (kph <= 130 * car.maxPowers[0] / 100) {
				segments = (kph - 90 * car.maxPowers[0] / 100) * 106 / (40 * car.maxPowers[0] / 100);
			} else if (kph <= 180 * car.maxPowers[0] / 100) {
				segments = (kph - 130 * car.maxPowers[0] / 100) * 106 / (50 * car.maxPowers[0] / 100);
			}

			// Arcs are capped at 90 degrees; anything above is shown as a red bar growing to the
			// right.
			int segmentArc = segments > 90 ? 90 : segments;
			g.setColor(0x00ff00);
			g.drawArc(gaugeX, gaugeY, gaugeRadius * 2, gaugeRadius * 2, 180 - segmentArc, segmentArc);
			g.drawArc(gaugeX + 1, gaugeY + 1, (gaugeRadius - 1) * 2, (gaugeRadius - 1) * 2, 180 - segmentArc,
					segmentArc);
			g.drawArc(gaugeX + 2, gaugeY + 2, (gaugeRadius - 2) * 2, (gaugeRadius - 2) * 2, 180 - segmentArc,
					segmentArc);
			g.drawArc(gaugeX + 3, gaugeY + 3, (gaugeRadius - 3) * 2, (gaugeRadius - 3) * 2, 180 - segmentArc,
					segmentArc);

			g.setColor(0xff0000);
			if (segments > 90) {
				g.fillRect(gaugeX + gaugeRadius, gaugeY, segments - 90, 4);
			}

			g.setColor(0xff8800);
			// The inner arc grows linearly with speed: 45 km/h gives 45 * 106 / 180 = 26.
			int speedSegments = kph * 106 / 180;
			int speedArc = speedSegments > 90 ? 90 : speedSegments;
			g.drawArc(gaugeX + 4, gaugeY + 4, gaugeRadius * 2 - 8, gaugeRadius * 2 - 8, 180 - speedArc, speedArc);
			g.drawArc(gaugeX + 5, gaugeY + 5, (gaugeRadius - 1) * 2 - 8, (gaugeRadius - 1) * 2 - 8, 180 - speedArc,
					speedArc);
			g.drawArc(gaugeX + 6, gaugeY + 6, (gaugeRadius - 2) * 2 - 8, (gaugeRadius - 2) * 2 - 8, 180 - speedArc,
					speedArc);
			g.drawArc(gaugeX + 7, gaugeY + 7, (gaugeRadius - 3) * 2 - 8, (gaugeRadius - 3) * 2 - 8, 180 - speedArc,
					speedArc);
			if (speedSegments > 90) {
				g.fillRect(gaugeX + gaugeRadius, gaugeY + 4, speedSegments - 90, 4);
			}

			g.setColor(0xffff00);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
			drawOutlinedText(g,
					(car.isReversing() && car.getSpeed() > 0 ? "R" : "") + kph + " Km",
					screenWidth - 2,
					screenHeight - 15,
					Graphics.RIGHT | Graphics.BOTTOM, 0);

			//Fuel bar
			int framew = 53 - fuelIcon.getWidth() - 4;
			int framex = gaugeX + (fuelIcon.getWidth() + 3);
			int frameh = 5;
			int framey = screenHeight - 9;
			// The outline turns red below 20 % of FUEL_MAX, that is under 10 units.
			if (fuel * 100 / FUEL_MAX < 20) {
				g.setColor(0xff0000);
			} else {
				g.setColor(0);
			}
			g.drawRect(framex, framey, framew, frameh);
			g.setColor(0xffff00);
			// Fill width is the frame width scaled by fuel over FUEL_MAX.
			g.fillRect(framex + 1, framey + 1, framew * fuel / FUEL_MAX - 1, frameh - 1);
			g.drawImage(fuelIcon, screenWidth - framew - fuelIcon.getWidth() - 6,
					screenHeight - fuelIcon.getHeight() - 2, Graphics.TOP | Graphics.LEFT);

			if (!raceStarted) {
				g.setColor(0xffff00);
				int j = 0;
				// The flashing number is drawn larger and one pixel lower.
				if (countdownFlash) {
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
					j = 1;
				} else {
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				}
				if (countdownSeconds >= 0) {
					drawOutlinedText(g,
							countdownSprites[countdownSeconds],
							screenWidth >> 1,
							(screenHeight >> 1) + j,
							Graphics.HCENTER | Graphics.BASELINE, 0);
				}
			}

			int timeX = 8;
			int timeY = screenHeight - 15;
			if (raceStartMs > 0) {
				g.setColor(0xffffff);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				if (!car.lapDone && !timeUp) {
					// The remaining time freezes once the lap is done or time is up.
					timeLeftMs = (int) (timeBudgetMs - (System.currentTimeMillis() - raceStartMs));
				}

				// The time is shown as mm:ss.t: 83456 ms gives "01:23.4".
				String minutes = String.valueOf(timeLeftMs / 60000);
				if (minutes.length() == 1) {
					minutes = "0" + minutes;
				}
				String seconds = String.valueOf(timeLeftMs % 60000 / 1000);
				if (seconds.length() == 1) {
					seconds = "0" + seconds;
				}
				// Below zero the time is clamped and timeUp is set with a 5-second deadline,
				// unless the car has finished.
				if (timeLeftMs < 0 && !finished) {
					timeLeftMs = 0;
					//Leave the time out message on screen for a while before going back to the menu
					timeUp = true;
					timeUpDeadlineMs = System.currentTimeMillis() + 5000;
				}
				drawOutlinedText(g,
						minutes + ":" + seconds + "." + String.valueOf(timeLeftMs % 1000 / 100),
						timeX, timeY, Graphics.LEFT | Graphics.BOTTOM, 0x660000);
			}

			if (car.lapDone) {
				g.setColor(0xffff00);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				drawOutlinedText(g,
						"FINISH !!!",
						screenWidth >> 1, screenHeight - 12, Graphics.HCENTER | Graphics.BOTTOM, 0);
			} else if (car.sharpTurn) {
				g.setColor(0xff0000);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				drawOutlinedText(g,
						"WRONG WAY !!!",
						screenWidth >> 1, screenHeight - 12, Graphics.HCENTER | Graphics.BOTTOM,
						0xffffff);
			}
			if (showFirstCheckpoint) {
				long delta = System.currentTimeMillis() - checkpointStartMs;
				// Banners show for 650 ms of each second and disappear after 3.5 s.
				if (delta > 3500) {
					showFirstCheckpoint = false;
				} else if (delta % 1000 < 650) {
					g.setColor(0x0000ff);
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
					drawOutlinedText(g,
							"FIRST CHECKPOINT PASSED",
							screenWidth >> 1,
							(screenHeight >> 1) - 7,
							Graphics.HCENTER | Graphics.BOTTOM, 0xffffff);
					drawOutlinedText(g,
							"+90 SECONDS",
							screenWidth >> 1,
							(screenHeight >> 1) + 7,
							Graphics.HCENTER | Graphics.BOTTOM, 0xffffff);
				}
			}

			if (showSecondCheckpoint) {
				long delta = System.currentTimeMillis() - checkpointStartMs;
				if (delta > 3500) {
					showSecondCheckpoint = false;
				} else if (delta % 1000 < 650) {
					g.setColor(0x0000ff);
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
					drawOutlinedText(g,
							"SECOND CHECKPOINT PASSED",
							screenWidth >> 1,
							(screenHeight >> 1) - 7,
							Graphics.HCENTER | Graphics.BOTTOM, 0xffffff);
					drawOutlinedText(g,
							"+45 SECONDS",
							screenWidth >> 1,
							(screenHeight >> 1) + 7,
							Graphics.HCENTER | Graphics.BOTTOM, 0xffffff);
				}
			}
			// "TIME OUT!!!" blinks, shown during the half of each second left before the deadline.
			if (timeUp && (timeUpDeadlineMs - System.currentTimeMillis()) % 1000 > 500) {
				g.setColor(0xff0000);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				drawOutlinedText(g,
						"TIME OUT!!!",
						screenWidth >> 1,
						screenHeight >> 1,
						Graphics.HCENTER | Graphics.BOTTOM, 0xffffff);
			}

			// The shift binds tighter than the comparison, so the warning shows while the summed
			// part levels are under half their summed maxima, blinking with the race clock.
			if (car.powers[0] + car.powers[1] + car.powers[2]
					< car.maxPowers[0] + car.maxPowers[1] + car.maxPowers[2] >> 1
					&& timeLeftMs % 1000 < 600) {
				g.setColor(0xff0000);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				drawOutlinedText(g,
						"CAR DAMAGED!!!",
						screenWidth >> 1,
						screenHeight >> 1,
						Graphics.HCENTER | Graphics.BOTTOM, 0xffffff);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shows 7 wrapped help lines starting at menuScroll.
	 */
	private void paintHelp(Graphics g) {
		try {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int centerX = screenWidth >> 1;
			int y = 0;
			g.drawImage(titleImage, centerX, y, Graphics.TOP | Graphics.HCENTER);
			g.setFont(fontLarge);
			y += 48;
			centerX += 8;
			g.setColor(0xff6600);
			drawOutlinedText(g, "HELP", centerX, y, Graphics.HCENTER | Graphics.TOP, 0);
			g.setFont(fontSmall);
			int x = 25;
			y += 22;
			g.setFont(fontSmall);
			g.setColor(0xffffff);
			if (textLines != null) {
				g.setColor(0xffffff);
				for (int i = 0; i < 7; i++) {
					drawOutlinedText(g, textLines[i + menuScroll], x, y, Graphics.LEFT | Graphics.TOP, 0);
					y += 16;
				}
			}
			g.drawImage(backButton, 0,
					screenHeight - backButton.getHeight(),
					Graphics.TOP | Graphics.LEFT);
		} catch (Exception ex) {
		}
	}

	/**
	 * Shows 3 stages starting at menuScroll with their best times.
	 */
	private void paintHighscores(Graphics g) {
		try {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int centerX = screenWidth >> 1;
			int y = 0;
			g.drawImage(titleImage, centerX, y, Graphics.TOP | Graphics.HCENTER);
			g.setFont(fontLarge);
			y += 48;
			centerX += 8;
			g.setColor(0xff6600);
			drawOutlinedText(g, "HIGHSCORES", centerX, y, Graphics.HCENTER | Graphics.TOP, 0);
			g.setFont(fontSmall);
			int x = 20;
			y += 22;
			g.setColor(0xffffff);
			for (int i = 0; i < 3; i++) {
				int stage = i + menuScroll;
				drawOutlinedText(g, (stage + 1) + ".", x + 8, y, Graphics.RIGHT | Graphics.TOP, 0);
				drawOutlinedText(g, stageNames[stage], x + 10, y, Graphics.LEFT | Graphics.TOP, 0);
				// A stored 0 means no time for the stage.
				if (highScores[stage] == 0) {
					drawOutlinedText(g, "-:--.-", screenWidth - 5, y + 18, Graphics.RIGHT | Graphics.TOP, 0);
				} else {
					//Times are stored in tenths of a second
					String seconds = String.valueOf(highScores[stage] % 600 / 10);
					if (seconds.length() == 1) {
						seconds = "0" + seconds;
					}
					drawOutlinedText(g,
							String.valueOf(highScores[stage] / 600) + ":" + seconds + "."
									+ String.valueOf(highScores[stage] % 10),
							screenWidth - 5, y + 18, Graphics.RIGHT | Graphics.TOP, 0);
				}
				y += 38;
			}
			g.drawImage(uploadButton,
					screenWidth - uploadButton.getWidth(), screenHeight - okButton.getHeight(),
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(backButton, 0,
					screenHeight - backButton.getHeight(),
					Graphics.TOP | Graphics.LEFT);
		} catch (Exception ex) {
		}
	}

	/**
	 * Shows the results text that setState built for STATE_STAGE_RESULT.
	 */
	private void paintStageResult(Graphics g) {
		try {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int centerX = screenWidth >> 1;
			int y = 0;
			g.drawImage(titleImage, centerX, y, Graphics.TOP | Graphics.HCENTER);
			g.setFont(fontSmall);
			int x = 30;
			y += 52;
			g.setColor(0xffffff);
			if (textLines != null) {
				g.setColor(0xffffff);
				for (int i = 0; i < textLines.length; i++) {
					g.drawString(textLines[i], x, y, Graphics.LEFT | Graphics.TOP);
					y += 16;
				}
			}
			g.drawImage(okButton,
					screenWidth - okButton.getWidth(), screenHeight - okButton.getHeight(),
					Graphics.TOP | Graphics.LEFT);
		} catch (Exception ex) {
		}
	}

	/**
	 * The field being edited is drawn in orange, the other in white.
	 */
	private void paintNameEntry(Graphics g) {
		try {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int centerX = screenWidth >> 1;
			int y = 0;
			g.drawImage(titleImage, centerX, y, Graphics.TOP | Graphics.HCENTER);
			g.setFont(fontSmall);
			int x = 30;
			y += 80;
			g.setColor(0xff6600);
			g.drawString("Enter your", x, y, Graphics.LEFT | Graphics.TOP);
			y += 20;
			for (int i = 0; i < inputLabels.length; i++) {
				g.setColor(i == activeField ? 0xff6600 : 0xffffff);
				g.drawString(inputLabels[i] + " " + inputValues[i], x, y, Graphics.LEFT | Graphics.TOP);
				y += 16;
			}
			g.drawImage(okButton,
					screenWidth - okButton.getWidth(), screenHeight - okButton.getHeight(),
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(backButton, 0,
					screenHeight - backButton.getHeight(),
					Graphics.TOP | Graphics.LEFT);
		} catch (Exception ex) {
		}
	}

	/**
	 * The previous item rests 60 pixels right of centre and the next 60 pixels left, both 30
	 * pixels higher, from the last column of MENU_SLIDE_TABLE.
	 */
	private void paintMainMenu(Graphics g) {
		try {
			g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			int menuX = screenWidth >> 1;
			int menuY = screenHeight - menuImages[0].getHeight() - 30;
			int lastStep = MENU_SLIDE_TABLE[0].length - 1;
			//Current item, sliding when the selection changes
			g.drawImage(menuImages[menuOrder[menuSet][menuIndex]],
					menuX + MENU_SLIDE_TABLE[0][menuSlideStep] * menuSlideDir,
					menuY - MENU_SLIDE_TABLE[1][menuSlideStep], Graphics.HCENTER | Graphics.VCENTER);

			int menuIdxLeft = menuIndex - 1;
			if (menuIdxLeft < 0) {
				menuIdxLeft = menuItems[menuSet].length - 1;
			}
			if (menuSlideDir == 0) {
				g.drawImage(menuImages[menuOrder[menuSet][menuIdxLeft]], menuX + MENU_SLIDE_TABLE[0][lastStep],
						menuY - MENU_SLIDE_TABLE[1][lastStep],
						Graphics.HCENTER | Graphics.VCENTER);
			} else if (menuSlideDir == -1) {
				// While sliding, the incoming neighbour runs the table backwards, moving from its
				// resting place toward the centre as the current item leaves.
				g.drawImage(menuImages[menuOrder[menuSet][menuIdxLeft]],
						menuX - MENU_SLIDE_TABLE[0][lastStep - menuSlideStep] * menuSlideDir,
						menuY - MENU_SLIDE_TABLE[1][lastStep - menuSlideStep], Graphics.HCENTER | Graphics.VCENTER);
			}
			int menuIdxRight = menuIndex + 1;
			if (menuIdxRight >= menuItems[menuSet].length) {
				menuIdxRight = 0;
			}
			if (menuSlideDir == 0) {
				g.drawImage(menuImages[menuOrder[menuSet][menuIdxRight]], menuX - MENU_SLIDE_TABLE[0][lastStep],
						menuY - MENU_SLIDE_TABLE[1][lastStep],
						Graphics.HCENTER | Graphics.VCENTER);
			} else if (menuSlideDir == 1) {
				g.drawImage(menuImages[menuOrder[menuSet][menuIdxRight]],
						menuX - MENU_SLIDE_TABLE[0][lastStep - menuSlideStep] * menuSlideDir,
						menuY - MENU_SLIDE_TABLE[1][lastStep - menuSlideStep],
						Graphics.HCENTER | Graphics.VCENTER);
			}
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
			g.setColor(0xffffff);
			drawOutlinedText(g,
					menuItems[menuSet][menuIndex],
					menuX,
					screenHeight - 36,
					Graphics.TOP | Graphics.HCENTER, 0);
		} catch (Exception ex) {
		}
	}

	/**
	 * Shows the sound setting; FIRE toggles it and back saves it.
	 */
	private void paintOptions(Graphics g) {
		try {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int centerX = screenWidth >> 1;
			int y = 0;
			g.drawImage(titleImage, centerX, y, Graphics.TOP | Graphics.HCENTER);
			g.setFont(fontLarge);
			y += 48;
			centerX += 8;
			g.setColor(0xff6600);
			drawOutlinedText(g, "OPTIONS", centerX, y, Graphics.HCENTER | Graphics.TOP, 0);
			g.setFont(fontSmall);
			y += 52;
			g.setFont(fontSmall);
			g.setColor(0xffffff);
			drawOutlinedText(g,
					"Sound " + (soundOn ? "On" : "Off"),
					50,
					y, Graphics.LEFT | Graphics.TOP, 0);

			g.drawImage(okButton,
					screenWidth - okButton.getWidth(), screenHeight - okButton.getHeight(),
					Graphics.TOP | Graphics.LEFT);

			g.drawImage(backButton, 0,
					screenHeight - backButton.getHeight(),
					Graphics.TOP | Graphics.LEFT);
		} catch (Exception ex) {
		}
	}

	/**
	 * Lists the two pause options with the selected one in orange.
	 */
	private void paintPauseMenu(Graphics g) {
		try {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int centerX = screenWidth >> 1;
			int y = 0;
			g.drawImage(titleImage, centerX, y, Graphics.TOP | Graphics.HCENTER);
			g.setFont(fontSmall);
			int x = 30;
			y += 72;

			for (int i = 0; i < 2; i++) {
				g.setColor(i == pauseOption ? 0xff6600 : 0xffffff);
				drawOutlinedText(g, pauseMenuItems[i], x, y, Graphics.LEFT | Graphics.TOP, 0);
				y += 32;
			}

			g.drawImage(okButton,
					screenWidth - okButton.getWidth(), screenHeight - okButton.getHeight(),
					Graphics.TOP | Graphics.LEFT);
		} catch (Exception ex) {
		}
	}

	/**
	 * Shows textLines, the status text after an upload, under the title image.
	 */
	private void paintTextScreen(Graphics g) {
		try {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int centerX = screenWidth >> 1;
			int y = 0;
			g.drawImage(titleImage, centerX, y, Graphics.TOP | Graphics.HCENTER);
			g.setFont(fontSmall);
			int x = 30;
			y += 60;
			if (textLines != null) {
				g.setColor(0xffffff);
				for (int i = 0; i < textLines.length; i++) {
					g.drawString(textLines[i], x, y, Graphics.LEFT | Graphics.TOP);
					y += 16;
				}
			}
			g.drawImage(okButton,
					screenWidth - okButton.getWidth(), screenHeight - okButton.getHeight(),
					Graphics.TOP | Graphics.LEFT);
		} catch (Exception ex) {
		}
	}

	/**
	 * Lists the unlocked stages in a window of 7 with the selected one in orange.
	 */
	private void paintStageSelect(Graphics g) {
		try {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int centerX = screenWidth >> 1;
			int y = 0;
			g.drawImage(titleImage, centerX, y, Graphics.TOP | Graphics.HCENTER);
			g.setFont(fontLarge);
			y += 48;
			centerX += 8;
			g.setColor(0xff6600);
			drawOutlinedText(g, "CHOOSE STAGE", centerX, y, Graphics.HCENTER | Graphics.TOP, 0);
			g.setFont(fontSmall);
			int x = 20;
			y += 22;
			g.setColor(0xffffff);
			//Show a window of 7 stages around the selected one
			int visible = 7;
			int start = 0;
			// With 9 stages unlocked and stage 6 selected, start is 6 - 3 = 3, then pulled back to
			// 9 - 7 = 2 so the window ends at the last stage.
			if (unlockedStages > visible && selectedStage > visible >> 1) {
				start = selectedStage - (visible >> 1);
			}
			if (start + visible > unlockedStages) {
				start = unlockedStages - visible;
			}
			if (start < 0) {
				start = 0;
			}
			for (int i = 0; i < visible; i++) {
				int id = i + start;
				if (id < unlockedStages) {
					g.setColor(id == selectedStage ? 0xff6600 : 0xffffff);
					drawOutlinedText(g, (id + 1) + ".", x + 8, y, Graphics.RIGHT | Graphics.TOP, 0);
					drawOutlinedText(g, stageNames[id], x + 10, y, Graphics.LEFT | Graphics.TOP, 0);
					y += 17;
				}
			}
			g.drawImage(okButton,
					screenWidth - okButton.getWidth(), screenHeight - okButton.getHeight(),
					Graphics.TOP | Graphics.LEFT);

			g.drawImage(backButton, 0,
					screenHeight - backButton.getHeight(),
					Graphics.TOP | Graphics.LEFT);
		} catch (Exception ex) {
		}
	}

	/**
	 * Draws the setup triangle with the cursor and each part's current level.
	 */
	private void paintSetup(Graphics g) {
		try {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			g.setFont(fontLarge);
			g.setColor(0xff6600);
			int top = 60;
			int left = (screenWidth >> 1) - 50;
			g.drawImage(setupBackground, left, top, Graphics.TOP | Graphics.LEFT);
			// Cursor units 0..1000 and 0..866 are divided by 10, giving a 100 by 87 pixel area
			// over the background.
			g.drawImage(setupCursor, left + steerX / 10, top + steerY / 10,
					Graphics.HCENTER | Graphics.VCENTER);
			g.setFont(fontSmall);
			g.setColor(0xffffff);

			drawOutlinedText(g, carPartNames[0] + " " + setupValues[0] + "%", screenWidth >> 1, 45,
					Graphics.HCENTER | Graphics.TOP, 0);
			drawOutlinedText(g, carPartNames[1], 38, 154, Graphics.HCENTER | Graphics.TOP, 0);
			drawOutlinedText(g, setupValues[1] + "%", 38, 170, Graphics.HCENTER | Graphics.TOP, 0);
			drawOutlinedText(g, carPartNames[2], screenWidth - 38, 154, Graphics.HCENTER | Graphics.TOP, 0);
			drawOutlinedText(g, setupValues[2] + "%", screenWidth - 38, 170, Graphics.HCENTER | Graphics.TOP, 0);
			g.drawImage(okButton,
					screenWidth - okButton.getWidth(), screenHeight - okButton.getHeight(),
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(backButton, 0,
					screenHeight - backButton.getHeight(),
					Graphics.TOP | Graphics.LEFT);
		} catch (Exception ex) {
		}
	}

	/**
	 * Shows the splash or publisher image that update and loadImages set.
	 */
	private void paintSplash(Graphics g) {
		try {
			g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		} catch (Exception ex) {
		}
	}

	/**
	 * Shows the stage name and the wrapped terrain text.
	 */
	private void paintStageBrief(Graphics g) {
		try {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int centerX = screenWidth >> 1;
			int y = 0;
			g.drawImage(titleImage, centerX, y, Graphics.TOP | Graphics.HCENTER);
			g.setFont(fontSmall);
			y += 52;
			int x = 20;
			g.setColor(0xff6600);
			drawOutlinedText(g, stageNames[selectedStage], x, y, Graphics.LEFT | Graphics.TOP, 0);
			y += 20;
			if (textLines != null) {
				g.setColor(0xffffff);
				for (int i = 0; i < textLines.length; i++) {
					g.drawString(textLines[i], x, y, Graphics.LEFT | Graphics.TOP);
					y += 16;
				}
			}
			g.drawImage(okButton,
					screenWidth - okButton.getWidth(), screenHeight - okButton.getHeight(),
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(backButton, 0,
					screenHeight - backButton.getHeight(),
					Graphics.TOP | Graphics.LEFT);
		} catch (Exception ex) {
		}
	}

	/**
	 * Shows only the trophy image.
	 */
	private void paintStageComplete(Graphics g) {
		try {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int centerX = screenWidth >> 1;
			g.drawImage(trophyImage, centerX, 0, Graphics.TOP | Graphics.HCENTER);
		} catch (Exception ex) {
		}
	}

	/**
	 * Sends the local highscores to the server and shows its answer.
	 */
	protected void submitScore(String login, String password) {
		// The message stays "Connection error" when postRequest returns null.
		statusMessage = "Connection error";

		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bo);
			// Payload: version int, login and password as UTF strings, stage count, then one long
			// per stage.
			dos.writeInt(gameVersion);
			dos.writeUTF(login);
			dos.writeUTF(password);
			dos.writeInt(highScores.length);
			for (int i = 0; i < highScores.length; i++) {
				// Stored tenths times 100 are sent as milliseconds.
				dos.writeLong(highScores[i] * 100);
			}
			DataInputStream dIS = postRequest(bo.toByteArray());
			if (dIS != null) {
				// available gives the full length of the in-memory response.
				byte[] buff = new byte[dIS.available()];
				dIS.readFully(buff);
				statusMessage = new String(buff);
			}
		} catch (Exception ex) {
			statusMessage = "Exception:" + ex.toString();
		}
		// The player is saved and the status screen shown whether the upload worked or not.
		savePlayer();
		setState(STATE_ERROR);
	}

	/**
	 * This thread handles the game logic. It updates the game, draws the screen,
	 * then sleeps for the rest of the frame time.
	 */
	public void run() {
		// Each loop runs update, which also paints, then sleeps for the rest of the frame.
		setState(STATE_SPLASH);
		boolean wasShown = false;
		while (!quitRequested) {
			frameTimeMs = System.currentTimeMillis();

			update();

			Thread.yield();
			// The sleep is 25 ms minus the work time, at least 5: 12 ms of work gives 13 ms of
			// sleep, 30 ms gives 5.
			frameTimeMs = FRAME_DELAY - (System.currentTimeMillis() - frameTimeMs);

			if (frameTimeMs < 5) frameTimeMs = 5;
			try {
				Thread.sleep(frameTimeMs);
			} catch (Exception e) {
			}
			// Polling isShown catches the canvas being hidden, which pauses a running race.
			if (wasShown && !isShown()) {
				hideNotify();
			}
			wasShown = isShown();
		}
		// The application quits only after the loop ends through requestExit.
		IxdeVan.quit();
	}

	/**
	 * Set the current state. Take appropriate action.
	 *
	 * @param newState The state to change to
	 */
	private void setState(byte newState) {
		//Exit the current state
		if (state == STATE_RACING) {
			// Leaving the race stops its sound.
			sound.stop();
		}
		state = newState;

		switch (newState) {
			case STATE_MAIN_MENU:
				// The CONTINUE menu appears once more than one stage is unlocked.
				menuSet = (byte) (unlockedStages == 1 ? 0 : 1);
				break;
			case STATE_STEERING:
				steerTimer = 0;
				keyHoldTimer = 0;
				// Each visit to the setup screen starts from the centred cursor and equal part
				// levels.
				steerX = STEER_CENTER_X;
				steerY = STEER_DEFAULT_Y;
				steerDX = 0;
				steerDY = 0;
				computeSetupValues();
				break;
			case STATE_STAGE_SELECT:
				// Stage select opens on the newest unlocked stage.
				selectedStage = unlockedStages - 1;
				break;
			case STATE_HIGHSCORES:
				menuScroll = 0;
				break;
			case STATE_HELP:
				menuScroll = 0;
				textLines = null;
				textLines = wrapText(genHelpText, fontSmall, screenWidth - 30);
				break;
			case STATE_UPLOAD_PROMPT:
				textLines = null;
				textLines = wrapText("Do you want to upload your score?", fontSmall, screenWidth - 40);
				break;
			case STATE_CONNECTING:
				connectStarted = false;
				break;
			case STATE_ERROR:
				textLines = null;
				textLines = wrapText(statusMessage, fontSmall, screenWidth - 40);
				break;
			case STATE_STAGE_RESULT: {
				int totalTime = 0;
				int[] raceLimits = new int[]{0, 0, 0, 0, 0};

				// The race total sums the stage times and the per-position limits of stages 0 to
				// the selected one.
				for (int i = 0; i <= selectedStage; i++) {
					totalTime += stageTimes[i];
					for (int j = 0; j < stageTimeLimits[0].length; j++) {
						raceLimits[j] += stageTimeLimits[i][j];
					}
				}

				//Positions follow from the time limits; slower than all of them gives the last position
				int racePos;
				// The position is one plus the number of limits the time exceeds: 4120 against
				// summed limits 4000, 4100, 4200, 4300 and 4400 gives 3; slower than all five
				// gives 6.
				for (racePos = 0; racePos < raceLimits.length && totalTime > raceLimits[racePos]; racePos++) {
				}
				racePos++;
				int timePos;
				for (timePos = 0; timePos < stageTimeLimits[selectedStage].length
						&& stageTimes[selectedStage] > stageTimeLimits[selectedStage][timePos]; timePos++) {
				}
				timePos++;

				// Times are in tenths, formatted as m:ss.t.
				String timeStr = String.valueOf(stageTimes[selectedStage] % 600 / 10);
				if (timeStr.length() == 1) {
					timeStr = "0" + timeStr;
				}
				String totalStr = String.valueOf(totalTime % 600 / 10);
				if (totalStr.length() == 1) {
					totalStr = "0" + totalStr;
				}
				textLines = null;
				textLines = wrapText(
						"Congratulations!\n" +
								"\n" +
								"You finished the stage " + stageNames[selectedStage] + "\n" +
								"Stage Time: " + String.valueOf(stageTimes[selectedStage] / 600) + ":" + timeStr +
								"." + String.valueOf(stageTimes[selectedStage] % 10) + "\n" +
								"Stage Position: " + timePos + "\n" +
								"Race Time: " + String.valueOf(totalTime / 600) + ":" + totalStr +
								"." + String.valueOf(totalTime % 10) + "\n" +
								"Race Position: " + racePos,
						fontSmall, screenWidth - 40
				);
				break;
			}
		}
		// Timers in update measure from this moment.
		stateStartMs = System.currentTimeMillis();
	}

	/**
	 * Starts the game logic and draw thread.
	 */
	private void startGameThread() {
		// The thread runs this canvas's run method.
		new Thread(this).start();
	}

	/**
	 * Places rival spawn 100 * (spawn + 1) rows above the player's start, with full parts and
	 * starting at track index stageSegmentEnds[spawn], once per race through the override flag;
	 * failures, such as an index out of range, are ignored.
	 */
	public void spawnRival(int spawn) {
		try {
			if (!rivals[spawn].isOverridden()) {
				rivals[spawn].reset(19,
						mapRows - 1 - 100 * (spawn + 1),
						100,
						100,
						100,
						stageSegmentEnds[spawn]);
				rivals[spawn].setOverride(true);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Clears progress and stage times but keeps the highscores.
	 */
	public void newGame() {
		clearPlayerStore();
		unlockedStages = 1;
		selectedStage = 0;
		for (int i = 0; i < stageTimes.length; i++) {
			stageTimes[i] = 0;
		}
		setState(STATE_STAGE_SELECT);
	}

	/**
	 * Exit the game
	 */
	private void requestExit() {
		// run leaves its loop after the current frame.
		quitRequested = true;
	}

	/**
	 * Writes the highscores to the record store.
	 *
	 * @return True if successful
	 */
	private boolean saveHighscores() {
		// Writes one int per stage into record 1, adding it on the first save and overwriting it
		// afterwards.
		RecordStore record;
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bo);
			record = RecordStore.openRecordStore("HS", true);
			for (int i = 0; i < highScores.length; i++) {
				dos.writeInt(highScores[i]);
			}
			byte[] buffer = bo.toByteArray();
			dos.close();
			if (record.getNumRecords() == 0) {
				record.addRecord(buffer, 0, buffer.length);
			} else {
				record.setRecord(1, buffer, 0, buffer.length);
			}
			record.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A lower time replaces the stored one, and 0 counts as empty; true when a new best was saved.
	 */
	private boolean recordStageTime(int stageNum, int time) {
		if (!(highScores[stageNum] > time || highScores[stageNum] == 0)) {
			return false;
		} else {
			highScores[stageNum] = time;
			saveHighscores();
			return true;
		}
	}

	/**
	 * Writes the sound flag into record 1 of the Options store.
	 */
	private boolean saveOptions() {
		RecordStore record;
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bo);
			record = RecordStore.openRecordStore("Options", true);
			dos.writeBoolean(soundOn);
			byte[] buffer = bo.toByteArray();
			dos.close();
			if (record.getNumRecords() == 0) {
				record.addRecord(buffer, 0, buffer.length);
			} else {
				record.setRecord(1, buffer, 0, buffer.length);
			}
			record.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The store is deleted first so record 1 is written fresh; the field order must match
	 * loadPlayer.
	 */
	private boolean savePlayer() {
		try {
			RecordStore.deleteRecordStore("Player");
		} catch (Exception ex) {
		}
		RecordStore record;
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bo);
			record = RecordStore.openRecordStore("Player", true);
			dos.writeInt(unlockedStages);
			dos.writeUTF(inputValues[0]);
			dos.writeUTF(inputValues[1]);
			for (int i = 0; i < stageTimes.length; i++) {
				dos.writeInt(stageTimes[i]);
			}
			byte[] buffer = bo.toByteArray();
			dos.close();
			if (record.getNumRecords() == 0) {
				record.addRecord(buffer, 0, buffer.length);
			} else {
				record.setRecord(1, buffer, 0, buffer.length);
			}
			record.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Computes the setup level of each car part from the distance of the cursor to the corners
	 * of the setup triangle. The levels always add up to 300.
	 */
	private void computeSetupValues() {
		int center = STEER_CENTER_X;

		// Squared distances to the apex (500, 0) for part 0 and to the base corners (0, 866) and
		// (1000, 866) for parts 1 and 2.
		setupDistances[0] = (steerX - center) * (steerX - center) + steerY * steerY;
		setupDistances[1] = steerX * steerX + (STEER_MAX_Y - steerY) * (STEER_MAX_Y - steerY);
		setupDistances[2] = (STEER_MAX_X - steerX) * (STEER_MAX_X - steerX) + (STEER_MAX_Y - steerY) * (STEER_MAX_Y - steerY);

		long total = setupDistances[0] + setupDistances[1] + setupDistances[2];
		for (int i = 0; i < setupValues.length; i++) {
			// A closer corner gives a higher level: at (500, 577) the distances 332929, 333521 and
			// 333521 give 101, 100 and 100, and the correction below removes the extra 1.
			setupValues[i] = (int) (150L - setupDistances[i] * 150L / total);
		}
		int mostPowerfulIndex = 0;
		int leastPowerfulIndex = 0;
		long sum = 0;
		for (int i = 0; i < setupValues.length; i++) {
			// Very close to a corner, above 148, that part snaps to 150 and the others to 75.
			if (setupValues[i] > 148) {
				setupValues[i] = 150;
				for (int j = 0; j < setupValues.length; j++) {
					if (i != j) {
						setupValues[j] = 75;
					}
				}
			}
		}
		for (int i = 0; i < setupValues.length; i++) {
			sum += setupValues[i];
			if (setupValues[i] > setupValues[mostPowerfulIndex]) {
				mostPowerfulIndex = i;
			}
			if (setupValues[i] < setupValues[leastPowerfulIndex]) {
				leastPowerfulIndex = i;
			}
		}
		// Any rounding difference from 300 is given to the lowest part or taken from the highest.
		if (sum < 150 * 2) {
			setupValues[leastPowerfulIndex] += 150 * 2 - sum;
		}
		if (sum > 150 * 2) {
			setupValues[mostPowerfulIndex] -= sum - 150 * 2;
		}
	}

	/**
	 * Splits a text into lines that fit in the given width. Lines break at spaces, after hyphens
	 * and at newline characters.
	 */
	public static String[] wrapText(String text, Font targetFont, int maxLineWidth) {
		//Signals that we hit a newline character and need to create a line break
		boolean newline = false;
		// Words are collected into lineString and each finished line is stored in tempVector.
		String lineString = "";
		Vector tempVector = new Vector();
		int start = 0;
		int length = text.length();

		int newlineFlagPos = text.indexOf("\n", start);
		int splitterPos = text.indexOf('-', start);

		while (start < length) {
			int end = text.indexOf(' ', start);
			// A hyphen before the next space ends the word just after it: in "ab-cd ef" the words
			// are "ab-", "cd " and "ef".
			if (splitterPos > -1 && (end == -1 || splitterPos < end)) {
				end = splitterPos;
				splitterPos = text.indexOf('-', end + 1);
			}
			// A space ending the word stays with it; a newline before the next break ends the word
			// there and forces a line break.
			if (end > 0 && (newlineFlagPos == -1 || end < newlineFlagPos)) {
				end++;
			} else if (newlineFlagPos > -1 && (end == -1 || newlineFlagPos < end)) {
				end = newlineFlagPos;
				newline = true;
			} else {
				end = length;
			}
			String word = text.substring(start, end);
			// A word that would make the line reach the width starts a new line; a word wider than
			// the line is kept whole on its own line.
			if (targetFont.stringWidth(lineString + word) < maxLineWidth) {
				lineString = lineString + word;
			} else {
				tempVector.addElement(lineString);
				lineString = word;
			}
			start = end;
			if (!newline && start < length) {
				continue;
			}
			// The newline itself is skipped, so two newlines in a row give an empty line.
			start++;
			tempVector.addElement(lineString);
			newlineFlagPos = text.indexOf("\n", start);
			lineString = "";
			newline = false;
		}

		String[] lines = new String[tempVector.size()];
		tempVector.copyInto(lines);
		for (int i = 0; i < lines.length; i++) {
			// Trimming removes the spaces kept at word ends.
			lines[i] = lines[i].trim();
		}
		return lines;
	}
}
