/*
 * Wires a golf game canvas into a menu shell. At startup it loads a saved table of ten int pairs
 * from the record store, and it routes commands to show the course description, score forms or the
 * canvas. After each round's score form is shown, the table is written back. Commands not handled
 * here go to the superclass.
 */
import com.bsg.siemens.BSCanvas;
import com.bsg.siemens.BSMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

public class AstonGolf extends BSMenu {
	private AstonGolfCanvas golf;
	/**
	 * Field initializers run after the super constructor, so canvas and its langT table already
	 * exist here.
	 */
	private Command descRead = new Command(canvas.langT[0], Command.SCREEN, 0);
	private Command scoreRead = new Command(canvas.langT[1], Command.SCREEN, 0);
	private String stats = canvas.langT[2];

	public AstonGolf() {
		super(new AstonGolfCanvas(), true, true,
				new int[] { 0xFFFFFF, 0x000000 });
		golf = (AstonGolfCanvas) canvas;
		insertInGameString(stats, 1);
		canvas.setCommandListener(this);

		// The record holds ten entries of two ints each (80 bytes), in the order the showScore
		// branch writes them.
		byte record[] = readRecord("TopScore");
		if (record != null) {
			try {
				int[][] newScores = new int[10][2];
				ByteArrayInputStream bais = new ByteArrayInputStream(record);
				DataInputStream dis = new DataInputStream(bais);

				for (int i = 0; i < 10; i++) {
					newScores[i][0] = dis.readInt();
					newScores[i][1] = dis.readInt();
				}

				// The table is assigned only after all twenty ints are read, so a short record
				// throws before this line and the canvas keeps its own table.
				golf.highScores = newScores;
			} catch (Exception err) {
				// unreadable score data: drop the store
				try {
					RecordStore.deleteRecordStore("TopScore");
				} catch (Exception e) {
				}
			}
		}

	}

	public void commandAction(Command c, Displayable d) {
		if (c == AstonGolfCanvas.ready) {
			Displayable form = new Form(golf.courseName,
					new Item[] { new StringItem(null, golf.courseText) });
			form.addCommand(descRead);
			form.setCommandListener(this);
			display.setCurrent(form);
		} else if (c == commands[7]) {
			previous = mainMenu;
			Displayable form = golf.getScore(true);
			form.addCommand(ok);
			form.setCommandListener(this);
			display.setCurrent(form);
		} else if (c == AstonGolfCanvas.showScore) {
			Displayable form = golf.getScore(false);
			form.setCommandListener(this);
			form.addCommand(scoreRead);
			display.setCurrent(form);

			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				// Writes the same layout the constructor reads back.
				for (int i = 0; i < 10; i++) {
					dos.writeInt(golf.highScores[i][0]);
					dos.writeInt(golf.highScores[i][1]);
				}

				writeRecord("TopScore", baos.toByteArray());

			} catch (Exception err) {
				// nothing to do: the game goes on without the saved scores
			}

		} else if (c == scoreRead)
			commandAction(BSCanvas.GAME_ENDED, d);
		else if (c == descRead)
			super.commandAction(BSCanvas.DISPLAY_CANVAS, d);
		else if (c == List.SELECT_COMMAND && d == canvasMenu
				&& canvasMenu.getString(canvasMenu.getSelectedIndex()).equals(stats)) {
			previous = canvas;
			Displayable form = golf.getScore(false);
			form.addCommand(ok);
			form.setCommandListener(this);
			display.setCurrent(form);
		} else
			super.commandAction(c, d);
	}
}
