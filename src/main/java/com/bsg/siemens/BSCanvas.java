package com.bsg.siemens;

import com.siemens.mp.game.Melody;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Gauge;

/**
 * The game screen of the framework: the game's texts, its random numbers, sound and vibration as
 * the menu sets them, and the commands through which it hands control back to the menu.
 */
public abstract class BSCanvas extends Canvas {
	public static Command DISPLAY_CANVAS = new Command("", Command.SCREEN, 0);
	public static Command DISPLAY_MENU = new Command("", Command.SCREEN, 0);
	public static Command LEVEL_ENDED = new Command("", Command.SCREEN, 0);
	public static Command GAME_ENDED = new Command("", Command.SCREEN, 0);

	// the game's texts, one a line of /lang.txt
	public String[] langT;

	protected CommandListener commandListener;
	protected boolean paused;

	// set by the menu
	boolean sound;
	boolean vibration;
	Display display;

	private Random random = new Random();

	public BSCanvas() {
		// the game draws its own soft key label and status bar
		setFullScreenMode(true);
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		try {
			Reader in = new InputStreamReader(getClass().getResourceAsStream("/lang.txt"), "UTF-8");
			for (int c = in.read(); c != -1; c = in.read()) {
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			}
			in.close();
		} catch (Exception e) {
		}
		if (line.length() > 0)
			lines.addElement(line.toString());
		langT = new String[lines.size()];
		lines.copyInto(langT);
	}

	public void setCommandListener(CommandListener l) {
		super.setCommandListener(l);
		commandListener = l;
	}

	protected int getRandom(int n) {
		return random.nextInt(n);
	}

	protected boolean getSound() {
		return sound;
	}

	protected void playSound(Melody melody) {
		if (sound)
			melody.play();
	}

	protected void vibrate(int strength, int duration) {
		if (vibration)
			display.vibrate(duration);
	}

	// the phone pauses the game as it would hide the canvas
	void pause() {
		paused = true;
		hideNotify();
		repaint();
	}

	public abstract void startGame(int level, Gauge gauge);

	public abstract void loadGame(byte[] data, Gauge gauge) throws Exception;

	public abstract byte[] saveGame(Gauge gauge);

	public abstract void nextLevel(Gauge gauge);
}
