/*
 * Boots the game headless in MicroEmulator and drives it as a player would, reading and setting
 * its private fields by reflection. Every test shares one MIDlet, canvas, display and set of
 * record stores and runs in name order, so each begins by selecting from the main menu and puts
 * back any field it replaced, such as random. play covers the canvas with a blank form, so only
 * the test's paint calls move the game, and swing and tick build strokes from those calls. Record
 * store helpers plant or read saved games and high scores directly.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as MicroEmulator runs it without a display, with the Siemens device profile: menu
 * entries through commandAction, keys through keyPressed and keyReleased, ticks through the
 * canvas's paint. Exit ends the MIDlet, so it is tried after all the tests.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AstonGolfTest {
	// the Siemens device profile's codes
	static final int FIRE = -26, DOWN = -60, LEFT = -61, RIGHT_SOFT = -4;
	/**
	 * Rows of the main menu list, not indices of BSMenu.commands; SOUND here is commands[5].
	 */
	static final int NEW_GAME = 0, CONTINUE = 1, SOUND = 2, VIBRATION = 3, HIGH_SCORES = 4, EXIT = 5;

	static AstonGolf midlet;
	static AstonGolfCanvas golf;
	static Display display;
	static List mainMenu;
	/**
	 * An off-screen 176 by 220 image, so ticks draw nothing visible.
	 */
	static Graphics g;

	@BeforeClass
	public static void start() throws Exception {
		// The system class loader loads the MIDlet, so the casts below to the test's own classes
		// succeed.
		Headless.main(new String[] { "--device", "org/microemu/device/default/siemens.xml", "--appclassloader",
				"system", "AstonGolf" });
		midlet = (AstonGolf) MIDletBridge.getCurrentMIDlet();
		golf = (AstonGolfCanvas) get(midlet, "golf");
		display = Display.getDisplay(midlet);
		// Blocks until the main menu list is current.
		mainMenu = (List) waitFor(List.class, null);
		g = Image.createImage(176, 220).getGraphics();
	}

	static Object get(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o.getClass(), name).set(o, value);
	}

	/**
	 * Walks up the superclasses, so fields declared in BSCanvas, such as paused or random, are
	 * found through golf; an unknown name ends in an exception once the walk passes Object.
	 */
	static Field field(Class c, String name) throws Exception {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			return field(c.getSuperclass(), name);
		}
	}

	static int getInt(String name) throws Exception {
		return ((Integer) get(golf, name)).intValue();
	}

	static long getLong(String name) throws Exception {
		return ((Long) get(golf, name)).longValue();
	}

	static int[][] scores() throws Exception {
		return (int[][]) get(golf, "scores");
	}

	/**
	 * The same call the implicit list makes on selection, sent straight to the MIDlet.
	 */
	static void select(List list, int index) {
		list.setSelectedIndex(index, true);
		midlet.commandAction(List.SELECT_COMMAND, list);
	}

	/**
	 * Polls every 50 ms, about five seconds in all, then fails naming what is shown instead.
	 */
	static Displayable waitFor(Class type, String title) throws Exception {
		for (int i = 0; i < 100; i++) {
			Displayable d = display.getCurrent();
			// Only the DESCRIPTION object itself selects the course name, read on each poll
			// because the course loads on another thread.
			String wanted = title == DESCRIPTION ? golf.courseName : title;
			if (type.isInstance(d) && (title == null || wanted.equals(d.getTitle())))
				return d;
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getName() + " " + title + ", but " + display.getCurrent());
	}

	static String text(Displayable form) {
		return ((StringItem) ((Form) form).get(0)).getText();
	}

	/**
	 * A new object, never identical to a literal, so the identity test in waitFor cannot match a
	 * real title.
	 */
	static final String DESCRIPTION = new String("the course's description");

	/**
	 * From the main menu: New game (or Continue), the course's description, Start. Then another
	 * screen covers the course, so that the test's own paint calls are its only ticks.
	 */
	static void play(int entry) throws Exception {
		display.setCurrent(mainMenu);
		select(mainMenu, entry);
		Thread.sleep(100);
		Displayable description = waitFor(Form.class, DESCRIPTION);
		Thread.sleep(100);
		// descRead is the command that leaves the description form for the course.
		midlet.commandAction((Command) get(midlet, "descRead"), description);
		waitFor(AstonGolfCanvas.class, null);
		// Hides the canvas so the display stops painting it.
		display.setCurrent(new Form(null));
		waitFor(Form.class, null);
	}

	static void tick(int n) {
		for (int i = 0; i < n; i++)
			golf.paint(g);
	}

	static void key(int key) {
		golf.keyPressed(key);
		golf.keyReleased(key);
	}

	/** Holds fire for the given ticks, releases and plays on until the ball rests. */
	static void swing(int ticks) throws Exception {
		golf.keyPressed(FIRE);
		tick(ticks);
		golf.keyReleased(FIRE);
		// Gives up after 2000 ticks; the tests expect status 0 after an ordinary stroke and 5
		// after holing.
		for (int i = 0; i < 2000 && getInt("status") != 0 && getInt("status") != 5; i++)
			tick(1);
	}

	/** Loads the given course as the next level, without the loading screen. */
	static void loadCourse(int course) throws Exception {
		set(golf, "course", new Integer(course));
		// nextLevel loads the course whose number is in course; checkBestRoundRule gives 10, past
		// the last course, to end the round.
		golf.nextLevel(new Gauge(null, false, 100, 0));
	}

	/**
	 * Club 8, which the tests use for every short putt.
	 */
	static void putter() throws Exception {
		set(golf, "currentClub", new Integer(8));
	}

	/**
	 * Both coordinates are fixed point, e.g. MathFP.toFP(87).
	 */
	static void place(long x, long y) throws Exception {
		set(golf, "ballX", new Long(x));
		set(golf, "ballY", new Long(y));
	}

	/**
	 * Wind strength 0; checkWindDrift sets 5 to see a drift.
	 */
	static void calm() throws Exception {
		set(golf, "windDir", new Integer(4));
		set(golf, "windStr", new Integer(0));
	}

	/** What the phone's speaker was asked to play during a swing. */
	static String played(int ticks) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Melody and Sound print what they play, so the capture holds the swing's sounds; finally
		// restores output even if the swing fails.
		System.setOut(new PrintStream(bytes));
		try {
			swing(ticks);
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	static byte[] record(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	static void writeRecord(String name, byte[] data) throws Exception {
		try {
			// Deleting first leaves the planted data as the only record, with id 1.
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
		RecordStore store = RecordStore.openRecordStore(name, true);
		store.addRecord(data, 0, data.length);
		store.closeRecordStore();
	}

	/** The phone starts the MIDlet anew, in a thread of its own. */
	static AstonGolf restart() throws Exception {
		final AstonGolf[] started = new AstonGolf[1];
		Thread t = new Thread() {
			public void run() {
				started[0] = new AstonGolf();
			}
		};
		t.start();
		// join waits until the constructor has run, so started[0] is set.
		t.join();
		return started[0];
	}

	@Test
	public void checkCoursesReadAsTheyAreMadeAndCanBeHoled() throws Exception {
		play(NEW_GAME);
		int pars = 0;
		boolean[] seen = new boolean[10];
		for (int course = 1; course <= 9; course++) {
			loadCourse(course);
			byte[][] tiles = (byte[][]) get(golf, "courseData");
			int holes = 0;
			for (int x = 0; x < tiles.length; x++)
				for (int y = 0; y < tiles[x].length; y++) {
					// Records each terrain value so that all ten can be checked after the loop.
					seen[tiles[x][y]] = true;
					if (tiles[x][y] == 9) {
						holes++;
						// Tiles are 5 pixels square and the hole sits at a tile's centre, e.g.
						// column 17 gives 87.
						assertEquals(MathFP.toFP(x * 5 + 2), getLong("holeX"));
						assertEquals(MathFP.toFP(y * 5 + 2), getLong("holeY"));
					}
				}
			assertEquals(1, holes);
			// Each course is narrower than the screen and taller than it.
			assertTrue(tiles.length * 5 < golf.getWidth() - 1 && tiles[0].length * 5 > golf.getHeight());
			// the tee is on fairway
			assertEquals(4, tiles[(int) MathFP.toLong(getLong("ballX")) / 5][(int) MathFP.toLong(getLong("ballY")) / 5]);
			pars += getInt("par");
			// and it can be holed: a putt from just above the hole drops
			key(DOWN);
			calm();
			putter();
			place(getLong("holeX"), getLong("holeY") - MathFP.toFP(10));
			swing(3);
			assertEquals("course " + course, 5, getInt("status"));
		}
		// The nine pars add up to 30.
		assertEquals(30, pars);
		for (int value = 0; value < 10; value++)
			assertTrue("terrain " + value, seen[value]);
		// course 1: the nibbles are read low first, column by column, so the hole is at (17, 38)
		loadCourse(1);
		assertEquals(MathFP.toFP(17 * 5 + 2), getLong("holeX"));
		assertEquals(MathFP.toFP(38 * 5 + 2), getLong("holeY"));
	}

	@Test
	public void checkWindDrift() throws Exception {
		// the aim error is drawn the same way in both strokes
		set(golf, "random", new Random() {
			public int nextInt(int n) {
				// n / 2 every time, so both strokes get the same aim error and only the wind
				// differs.
				return n / 2;
			}
		});
		long[] landed = new long[2];
		for (int windy = 0; windy < 2; windy++) {
			play(NEW_GAME);
			key(DOWN);
			calm();
			if (windy == 1) {
				// direction 5 blows toward +x
				set(golf, "windDir", new Integer(5));
				set(golf, "windStr", new Integer(5));
			}
			for (int i = 0; i < 6; i++)
				key(Canvas.KEY_NUM9);
			swing(10);
			landed[windy] = getLong("ballX");
		}
		set(golf, "random", new Random());
		// The wind moved the ball more than 3 pixels further toward +x.
		assertTrue(landed[1] - landed[0] > MathFP.toFP(3));
	}

	@Test
	public void checkOutOfTheCourseAndWaterGoBack() throws Exception {
		play(NEW_GAME);
		key(DOWN);
		calm();
		// a drive, then a putt, aimed at -x from the left edge; the putt after the drive stays on
		// the ground, so that below it rolls into the water
		long x = MathFP.toFP(3), y = MathFP.toFP(17);
		for (int club = 0; club < 2; club++) {
			if (club == 1)
				putter();
			place(x, y);
			set(golf, "angle", new Integer(270));
			int strokes = scores()[1][0];
			swing(10);
			// The stroke counts, but the ball is put back where it was hit from.
			assertEquals(strokes + 1, scores()[1][0]);
			assertEquals(x, getLong("ballX"));
			assertEquals(y, getLong("ballY"));
		}

		// course 2: water on rows 22 to 24; the ball rolls into it from just above
		loadCourse(2);
		key(DOWN);
		calm();
		putter();
		// 106, four pixels above row 22, which starts at 110.
		y = MathFP.toFP(22 * 5 - 4);
		place(MathFP.toFP(87), y);
		swing(10);
		// Course scores start at -3 here; one stroke gives -2, so the water adds no extra stroke.
		assertEquals(1 - 3, scores()[2][0]);
		assertEquals(y, getLong("ballY"));
		assertEquals(0, getInt("status"));
	}

	@Test
	public void checkBestRoundRule() throws Exception {
		play(NEW_GAME);
		int[][] best = new int[10][2];
		best[0][0] = 40;
		// 41 is worse than the best 40, 40 ties it and 39 beats it; the expected results show a
		// tie counts as a new best.
		int[] strokes = { 41, 40, 39 };
		boolean[] newBest = { false, true, true };
		for (int i = 0; i < strokes.length; i++) {
			golf.highScores = best;
			scores()[0][0] = strokes[i];
			loadCourse(10);
			// A new best replaces the array, so identity tells whether it was taken.
			assertEquals(newBest[i], golf.highScores != best);
			waitFor(Form.class, newBest[i] ? "High score!" : "Your round");
		}
	}

	@Test
	public void startShowsTheMenuAndDropsAnUnreadableTopScore() throws Exception {
		assertEquals("New game", mainMenu.getString(NEW_GAME));
		// 40 bytes, half the 80 that a stored table has.
		writeRecord("TopScore", new byte[40]);
		assertNotNull(restart());
		try {
			record("TopScore");
			fail("the short record is kept");
		} catch (Exception e) {
		}
	}

	@Test
	public void newGameShowsTheDescriptionThenTheCourse() throws Exception {
		display.setCurrent(mainMenu);
		select(mainMenu, NEW_GAME);
		Displayable description = waitFor(Form.class, "Meadow");
		// Index 0 of the texts read from the language file.
		assertEquals("Start", golf.langT[0]);
		midlet.commandAction((Command) get(midlet, "descRead"), description);
		assertSame(golf, waitFor(AstonGolfCanvas.class, null));
		assertEquals(MathFP.toFP(87), getLong("ballX"));
		assertEquals(MathFP.toFP(17), getLong("ballY"));
		// The statistics panel is up when the course first appears.
		assertTrue(((Boolean) get(golf, "dispStats")).booleanValue());
	}

	@Test
	public void lookAndAim() throws Exception {
		play(NEW_GAME);
		key(DOWN);
		golf.keyPressed(DOWN);
		tick(3);
		golf.keyReleased(DOWN);
		// the view was drawn once, clamped to the top, when the course was shown
		assertEquals(golf.getHeight() / 2 + 21, getInt("viewY"));
		key(Canvas.KEY_NUM7);
		assertEquals(17, getInt("viewY"));
		tick(1);
		assertEquals(golf.getHeight() / 2, getInt("viewY"));
		golf.keyPressed(LEFT);
		tick(2);
		golf.keyReleased(LEFT);
		golf.keyPressed(Canvas.KEY_NUM6);
		tick(1);
		golf.keyReleased(Canvas.KEY_NUM6);
		assertEquals(3, getInt("angle"));
	}

	@Test
	public void clubsInTurn() throws Exception {
		play(NEW_GAME);
		key(DOWN);
		int[][] clubs = (int[][]) get(golf, "clubs");
		String numbers = "";
		for (int i = 0; i < 9; i++) {
			key(Canvas.KEY_NUM9);
			numbers += clubs[getInt("currentClub")][1];
		}
		// After each press the club's second column is appended, giving 3,3,4,5,7,9,0,0,1.
		assertEquals("334579001", numbers);
	}

	@Test
	public void swingPlaysAStroke() throws Exception {
		play(NEW_GAME);
		key(DOWN);
		// released at zero power: nothing is played
		golf.keyPressed(FIRE);
		golf.keyReleased(FIRE);
		assertEquals(0, getInt("status"));
		assertEquals(-3, scores()[1][0]);

		swing(4);
		assertEquals(-2, scores()[1][0]);
		assertEquals(0, getInt("status"));
		// The drive carried the ball more than 50 pixels down from the tee at 17, and the distance
		// recorded is over 50.
		assertTrue(MathFP.toLong(getLong("ballY")) > 17 + 50);
		assertTrue(scores()[1][1] > 50);

		// the aim error turns the stroke: on the tee's fairway, draws of 1 add a degree
		calm();
		place(MathFP.toFP(87), MathFP.toFP(17));
		set(golf, "angle", new Integer(0));
		set(golf, "angleRad", new Long(0));
		set(golf, "random", new Random() {
			public int nextInt(int n) {
				// Every draw of the aim error returns 1.
				return 1;
			}
		});
		swing(4);
		set(golf, "random", new Random());
		assertTrue(getLong("ballX") > MathFP.toFP(87));
	}

	@Test
	public void statsPanelStaysUntilAKey() throws Exception {
		play(NEW_GAME);
		key(DOWN);
		key(Canvas.KEY_STAR);
		assertTrue(((Boolean) get(golf, "dispStats")).booleanValue());
		key(DOWN);
		assertFalse(((Boolean) get(golf, "dispStats")).booleanValue());
	}

	@Test
	public void powerScaleSide() throws Exception {
		play(NEW_GAME);
		key(DOWN);
		boolean left = ((Boolean) get(golf, "scaleLeft")).booleanValue();
		key(Canvas.KEY_POUND);
		assertEquals(!left, ((Boolean) get(golf, "scaleLeft")).booleanValue());
	}

	@Test
	public void holeOutThenTheNextCourse() throws Exception {
		play(NEW_GAME);
		key(DOWN);
		calm();
		putter();
		place(getLong("holeX"), getLong("holeY") - MathFP.toFP(10));
		String played = played(3);
		assertEquals(5, getInt("status"));
		// holed in one on a par 3: two under par
		assertTrue(played, played.contains("Melody: 120 bpm, 24/4 28/4 31/4 36/11 29/11 36/3"));
		// DOWN after holing loads the second course.
		golf.keyPressed(DOWN);
		assertEquals("Brook", ((Form) waitFor(Form.class, "Brook")).getTitle());
	}

	@Test
	public void endOfTheRound() throws Exception {
		play(NEW_GAME);
		golf.highScores = new int[10][2];
		int[][] scores = scores();
		// Scores relative to par for courses 1 to 9; with the total 31 against par 30 the round is
		// a new best.
		int[] course = { 0, -2, -1, 0, 1, 2, -3, 4, 0, 0 };
		for (int i = 1; i < 10; i++) {
			scores[i][0] = course[i];
			scores[i][1] = 100 + i;
		}
		scores[0][0] = 31;
		set(golf, "course", new Integer(9));
		set(golf, "status", new Integer(5));
		golf.keyPressed(DOWN);
		Displayable form = waitFor(Form.class, "High score!");
		String text = text(form);
		// Labels follow the score: -2 Eagle, -1 Birdie, 0 Par, 1 Bogey, 2 Double bogey, beyond
		// that "n under/over par".
		assertTrue(text, text.startsWith("Course 1\nDistance: 101\nScore: Eagle\nCourse 2\nDistance: 102\nScore: Birdie\n"
				+ "Course 3\nDistance: 103\nScore: Par\nCourse 4\nDistance: 104\nScore: Bogey\n"
				+ "Course 5\nDistance: 105\nScore: Double bogey\nCourse 6\nDistance: 106\nScore: 3 under par\n"
				+ "Course 7\nDistance: 107\nScore: 4 over par\n"));
		assertTrue(text, text.endsWith("Total strokes:    31\nPar:     30"));
		assertEquals(80, record("TopScore").length);
		// 10 by 2 ints at four bytes each make 80; highScores[0][0] comes first, so its low byte
		// is at index 3.
		assertEquals(31, record("TopScore")[3]);
		midlet.commandAction((Command) get(midlet, "scoreRead"), form);
		assertSame(mainMenu, waitFor(List.class, null));
	}

	@Test
	public void highScoresOutliveARestart() throws Exception {
		golf.highScores = new int[10][2];
		display.setCurrent(mainMenu);
		select(mainMenu, HIGH_SCORES);
		Displayable form = waitFor(Form.class, "High score");
		// Courses never played show "-" for distance and score.
		assertTrue(text(form).startsWith("Course 1\n-\n-\nCourse 2\n-\n-\n"));
		assertFalse(text(form).contains("Total"));
		midlet.commandAction((Command) get(midlet, "ok"), form);
		assertSame(mainMenu, waitFor(List.class, null));

		byte[] best = new byte[80];
		best[3] = 33;
		writeRecord("TopScore", best);
		AstonGolf again = restart();
		assertEquals(33, ((AstonGolfCanvas) get(again, "golf")).highScores[0][0]);
	}

	@Test
	public void inGameMenuAndStatistics() throws Exception {
		play(NEW_GAME);
		key(DOWN);
		golf.keyPressed(RIGHT_SOFT);
		List menu = (List) waitFor(List.class, null);
		// Statistics sits at row 1, pushing Save game and Main menu down.
		assertEquals("Resume|Statistics|Save game|Main menu", menu.getString(0) + "|" + menu.getString(1) + "|"
				+ menu.getString(2) + "|" + menu.getString(3));
		select(menu, 1);
		Displayable form = waitFor(Form.class, "Your round");
		// No stroke yet: distance 0, score -3.
		assertTrue(text(form).startsWith("Course 1\nDistance: 0\nScore: -3\n"));
		midlet.commandAction((Command) get(midlet, "ok"), form);
		assertSame(golf, waitFor(AstonGolfCanvas.class, null));
	}

	@Test
	public void saveAndContinue() throws Exception {
		try {
			RecordStore.deleteRecordStore("SavedGame");
		} catch (Exception e) {
		}
		display.setCurrent(mainMenu);
		select(mainMenu, CONTINUE);
		waitFor(Alert.class, null);

		play(NEW_GAME);
		loadCourse(2);
		place(MathFP.toFP(80), MathFP.toFP(60));
		scores()[2][0] = 4;
		// Entry [0][1], written here to see it survive the save.
		scores()[0][1] = 123;
		key(DOWN);
		golf.keyPressed(RIGHT_SOFT);
		List menu = (List) waitFor(List.class, null);
		// Row 2, Save game, returns to the course; row 3 on the same list then leaves for the main
		// menu.
		select(menu, 2);
		assertSame(golf, waitFor(AstonGolfCanvas.class, null));
		select(menu, 3);
		assertSame(mainMenu, waitFor(List.class, null));

		play(CONTINUE);
		// the ball is put back once the course has loaded
		for (int i = 0; i < 100 && getLong("ballX") != MathFP.toFP(80); i++)
			Thread.sleep(50);
		assertEquals("Brook", golf.courseName);
		assertEquals(MathFP.toFP(80), getLong("ballX"));
		assertEquals(MathFP.toFP(60), getLong("ballY"));
		assertEquals(4, scores()[2][0]);
		assertEquals(123, scores()[0][1]);

		// a saved game that can't be read leaves the main menu
		writeRecord("SavedGame", new byte[] { 1 });
		display.setCurrent(mainMenu);
		select(mainMenu, CONTINUE);
		Thread.sleep(300);
		assertSame(mainMenu, waitFor(List.class, null));
	}

	@Test
	public void soundAndVibrationSettings() throws Exception {
		// Both start on, so these selections switch them off.
		select(mainMenu, SOUND);
		select(mainMenu, VIBRATION);
		assertEquals("Sound: off", mainMenu.getString(SOUND));
		assertEquals("Vibration: off", mainMenu.getString(VIBRATION));
		assertFalse(((Boolean) get(golf, "vibration")).booleanValue());
		play(NEW_GAME);
		key(DOWN);
		String played = played(4);
		// With sound off nothing is printed during the swing.
		assertEquals("", played);
		select(mainMenu, SOUND);
		select(mainMenu, VIBRATION);
		assertEquals("Sound: on", mainMenu.getString(SOUND));
		assertEquals("Vibration: on", mainMenu.getString(VIBRATION));
	}

	@Test
	public void pauseKeepsTheCourseStill() throws Exception {
		play(NEW_GAME);
		key(DOWN);
		golf.keyPressed(RIGHT_SOFT);
		// Row 0, Resume, clears paused.
		select((List) waitFor(List.class, null), 0);
		assertFalse(((Boolean) get(golf, "paused")).booleanValue());
		// the keys come after the display has shown the course, as on the phone's one event thread
		waitFor(AstonGolfCanvas.class, null);
		Thread.sleep(100);
		golf.keyPressed(FIRE);
		Thread.sleep(250);
		golf.keyReleased(FIRE);
		// The same pause the phone gives, reaching BSCanvas.pause.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		golf.serviceRepaints();
		long y = getLong("ballY");
		Thread.sleep(300);
		// The ball does not move while paused.
		assertEquals(y, getLong("ballY"));
		MIDletBridge.getMIDletAccess(midlet).startApp();
		assertSame(golf, waitFor(AstonGolfCanvas.class, null));
		// No timer is left set after resuming.
		assertNull(get(golf, "timer"));
		// the paused text in the middle of the bottom line
		Image screen = Image.createImage(176, 220);
		golf.paint(screen.getGraphics());
		int[] band = new int[40 * 8];
		// A 40 by 8 band at (53, 211); any pixel with a blue value under 0x80 is counted as text.
		screen.getRGB(band, 0, 40, 53, 211, 40, 8);
		boolean text = false;
		for (int i = 0; i < band.length; i++)
			text |= (band[i] & 0xFF) < 0x80;
		assertTrue(text);
	}

	@AfterClass
	public static void exitEndsTheMidlet() throws Exception {
		// Exit runs last, after every test has used the shared MIDlet.
		display.setCurrent(mainMenu);
		select(mainMenu, EXIT);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
