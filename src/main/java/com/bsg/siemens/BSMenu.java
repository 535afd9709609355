/*
 * Builds two implicit lcdui lists, the main menu and the in-game menu, from the labels in
 * commands, and sends their selections, the canvas's own commands and the OK command through one
 * commandAction. Each branch either switches the display, flips a canvas setting and relabels its
 * row, or reads and writes record 1 of a record store. New game, Continue and an ended level open
 * a loading form with a gauge and hand the work to the canvas on a background thread. The menu and
 * canvas share the canvas's package-private sound, vibration, display and paused fields, which the
 * constructor fills before any screen is shown.
 */
package com.bsg.siemens;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet of the framework: the main menu, the in-game menu, the settings, loading and saving
 * a game, and the record stores.
 */
public abstract class BSMenu extends MIDlet implements CommandListener {
	/**
	 * Indices into commands; a main menu row is its command's index minus NEW_GAME, so SOUND (5)
	 * is row 2.
	 */
	private static final int RESUME = 0, SAVE = 1, MAIN_MENU = 2, NEW_GAME = 3, CONTINUE = 4,
			SOUND = 5, VIBRATION = 6, EXIT = 8;

	protected BSCanvas canvas;
	protected Display display;
	protected List mainMenu;
	protected List canvasMenu;
	/**
	 * The screen the ok command returns to.
	 */
	protected Displayable previous;
	protected Command ok = new Command("OK", Command.OK, 0);

	// the in-game entries first, then the main menu's entries in their order; 7 is High scores
	protected Command[] commands = { new Command("Resume", Command.SCREEN, 0),
			new Command("Save game", Command.SCREEN, 0), new Command("Main menu", Command.SCREEN, 0),
			new Command("New game", Command.SCREEN, 0), new Command("Continue", Command.SCREEN, 0),
			new Command("Sound", Command.SCREEN, 0), new Command("Vibration", Command.SCREEN, 0),
			new Command("High scores", Command.SCREEN, 0), new Command("Exit", Command.SCREEN, 0) };

	/**
	 * False only until the first startApp.
	 */
	private boolean started;

	// the colours are for a menu screen drawn by the framework; the lcdui lists need none
	public BSMenu(BSCanvas canvas, boolean sound, boolean vibration, int[] colours) {
		this.canvas = canvas;
		display = Display.getDisplay(this);
		// The canvas plays sound and vibrates only through these fields, so they are set before
		// the canvas is used.
		canvas.display = display;
		canvas.sound = sound;
		canvas.vibration = vibration;

		mainMenu = new List(null, List.IMPLICIT);
		// Rows 0 to 5 become New game, Continue, Sound, Vibration, High scores, Exit.
		for (int i = NEW_GAME; i < commands.length; i++)
			mainMenu.append(commands[i].getLabel(), null);
		// Overwrites the two setting rows with their on/off labels.
		showSetting(SOUND, sound);
		showSetting(VIBRATION, vibration);
		mainMenu.setCommandListener(this);

		canvasMenu = new List(null, List.IMPLICIT);
		// Rows 0 to 2 become Resume, Save game, Main menu.
		for (int i = RESUME; i < NEW_GAME; i++)
			canvasMenu.append(commands[i].getLabel(), null);
		canvasMenu.setCommandListener(this);
	}

	/**
	 * Later rows shift down; commandAction matches in-game rows by label, so this does not break
	 * it.
	 */
	protected void insertInGameString(String entry, int index) {
		canvasMenu.insert(index, entry, null);
	}

	private void showSetting(int command, boolean on) {
		// VIBRATION (6) with on false sets row 3 to "Vibration: off".
		mainMenu.set(command - NEW_GAME, commands[command].getLabel() + (on ? ": on" : ": off"), null);
	}

	/**
	 * Returns record 1, or null when the store is absent or any step throws; the store is never
	 * created here.
	 */
	protected byte[] readRecord(String name) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			return store.getRecord(1);
		} catch (Exception e) {
			return null;
		} finally {
			close(store);
		}
	}

	/**
	 * The first write adds a record; later writes overwrite record 1, where readRecord looks.
	 * Failures are ignored.
	 */
	protected void writeRecord(String name, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
		} catch (Exception e) {
		} finally {
			close(store);
		}
	}

	/**
	 * If opening failed the store is null, and that exception is swallowed too.
	 */
	private void close(RecordStore store) {
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// shows a loading screen while the canvas loads a game (data) or a course (none) in the background
	private void load(final Command c, final byte[] data) {
		// Non-interactive gauge from 0 to 100, handed to the canvas to report progress.
		final Gauge gauge = new Gauge(null, false, 100, 0);
		Form form = new Form("Loading");
		form.append(gauge);
		display.setCurrent(form);
		new Thread() {
			public void run() {
				try {
					// Commands are compared by identity; LEVEL_ENDED falls through to nextLevel.
					if (c == commands[NEW_GAME])
						canvas.startGame(1, gauge);
					else if (c == commands[CONTINUE])
						canvas.loadGame(data, gauge);
					else
						canvas.nextLevel(gauge);
				} catch (Exception e) {
					// Any failure while loading returns to the main menu.
					display.setCurrent(mainMenu);
				}
			}
		}.start();
	}

	protected void startApp() {
		// after a pause the screen stays as it was
		if (!started)
			display.setCurrent(mainMenu);
		started = true;
	}

	protected void pauseApp() {
		canvas.pause();
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void commandAction(Command c, Displayable d) {
		if (c == List.SELECT_COMMAND && d == mainMenu) {
			// Row index back to its command, e.g. row 2 to commands[5], Sound.
			commandAction(commands[NEW_GAME + mainMenu.getSelectedIndex()], d);
		} else if (c == List.SELECT_COMMAND && d == canvasMenu) {
			String entry = canvasMenu.getString(canvasMenu.getSelectedIndex());
			// A row matching none of the three labels does nothing here.
			for (int i = RESUME; i < NEW_GAME; i++)
				if (entry.equals(commands[i].getLabel()))
					commandAction(commands[i], d);
		} else if (c == commands[NEW_GAME] || c == BSCanvas.LEVEL_ENDED) {
			load(c, null);
		} else if (c == commands[CONTINUE]) {
			byte[] data = readRecord("SavedGame");
			if (data == null)
				display.setCurrent(new Alert(null, "No saved game", null, AlertType.INFO), mainMenu);
			else
				load(c, data);
		} else if (c == commands[SAVE]) {
			// The gauge is never shown; a null result writes nothing.
			byte[] data = canvas.saveGame(new Gauge(null, false, 100, 0));
			if (data != null)
				writeRecord("SavedGame", data);
			// Goes back to the game through the resume branch.
			commandAction(BSCanvas.DISPLAY_CANVAS, d);
		} else if (c == commands[RESUME] || c == BSCanvas.DISPLAY_CANVAS) {
			// Cleared before the canvas is shown again.
			canvas.paused = false;
			display.setCurrent(canvas);
		} else if (c == BSCanvas.DISPLAY_MENU) {
			display.setCurrent(canvasMenu);
		} else if (c == commands[MAIN_MENU] || c == BSCanvas.GAME_ENDED) {
			display.setCurrent(mainMenu);
		} else if (c == commands[SOUND]) {
			// Toggled in place, then the row label is rewritten to match.
			canvas.sound = !canvas.sound;
			showSetting(SOUND, canvas.sound);
		} else if (c == commands[VIBRATION]) {
			canvas.vibration = !canvas.vibration;
			showSetting(VIBRATION, canvas.vibration);
		} else if (c == commands[EXIT]) {
			destroyApp(true);
			notifyDestroyed();
		} else if (c == ok) {
			display.setCurrent(previous);
		}
	}
}
