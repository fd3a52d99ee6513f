import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Player screen: draws the player state over the skin image
 * and turns keys into player commands.
 */
public final class PlayerCanvas extends Canvas implements EventListener {
	/** Volume step of one up or down key press. */
	private static final int VOLUME_STEP = 16;

	/** MIDlet. */
	private JBMidlet midlet;

	/** Maps raw key codes and flags key presses. */
	private KeyMapper keyMapper;

	/** Skin image drawn as background. */
	private Image skin;

	/** If the skin in use comes from the record store. */
	private boolean skinFromStore;

	/** If full screen mode is on. */
	private boolean fullScreen;

	// player data of the last INFO and GVOL answers
	private String trackName = "";
	private int songLength;
	private int position;
	private boolean playing;
	private boolean paused;
	private boolean shuffle;
	private boolean repeat;
	/**
	 * Stays -1 until the first GVOL answer, and paint shows "Vol -" for it. An up key from -1
	 * sends 15, and a down key sends 0.
	 */
	private int volume = -1;

	/** Index of the status icon shown, -1 for none. */
	private int status = -1;

	/**
	 * Creates the player screen with the built-in skin.
	 * 
	 * @param midlet MIDlet
	 */
	public PlayerCanvas(JBMidlet midlet) {
		this.midlet = midlet;
		keyMapper = new KeyMapper(this);
		addCommand(JBMidlet.CMD_MENU);
		addCommand(JBMidlet.CMD_BACK);
		loadSkin(false);
	}

	/**
	 * Takes the INFO and GVOL data events, passes on all others.
	 * 
	 * @param queue Event queue
	 * @param event Event
	 */
	public void receiveEvent(EventQueue queue, Event event) {
		// All seven keys must be in the table, because a missing number or flag fails with a
		// NullPointerException on unboxing.
		if (event.type == 5 && event.code == 8) {
			Hashtable info = (Hashtable) event.data;
			trackName = (String) info.get("TNAME");
			songLength = ((Integer) info.get("SONGLEN")).intValue();
			position = ((Integer) info.get("CURLEN")).intValue();
			playing = ((Boolean) info.get("PLAYSTATE")).booleanValue();
			paused = ((Boolean) info.get("PAUSE")).booleanValue();
			shuffle = ((Boolean) info.get("SHFL")).booleanValue();
			repeat = ((Boolean) info.get("RPT")).booleanValue();
			repaint();
		} else if (event.type == 5 && event.code == 7) {
			volume = ((Integer) event.data).intValue();
			repaint();
		} else {
			queue.dispatch(event);
		}
	}

	/**
	 * Advances the elapsed time by one second while playing.
	 */
	public void refresh() {
		// The clock stops at the song length, and only the next INFO answer sets it again.
		if (playing && !paused && position < songLength) {
			position++;
		}
		repaint();
	}

	/**
	 * Shows a status icon.
	 * 
	 * @param index Index of the icon
	 */
	public void setStatus(int index) {
		status = index;
		repaint();
	}

	/**
	 * Hides the status icon.
	 */
	public void clearStatus() {
		status = -1;
		repaint();
	}

	/**
	 * Loads the skin image and properties.
	 * 
	 * @param fromStore If the skin is loaded from the record store
	 * 		  (<code>true</code>) or the built-in resource
	 */
	public void loadSkin(boolean fromStore) {
		try {
			skin = SettingsStore.getInstance().loadSkinImage(fromStore);
			SettingsStore.getInstance().loadSkinProperties(fromStore);
			// Set only when both loads succeed, so after an IOException the flag keeps the
			// previous source.
			skinFromStore = fromStore;
		} catch (IOException e) {
			midlet.showError(e, null, false);
		}
		repaint();
	}

	protected void keyPressed(int keyCode) {
		sendKey(keyMapper.readKey(keyCode));
	}

	/**
	 * Carries out the player command of a key.
	 * 
	 * @param key Key code or game action
	 */
	public void sendKey(int key) {
		int command = -1;
		byte[] argument = null;

		switch (key) {
			case FIRE: command = playing ? 13 : 27; break;
			case LEFT: command = 17; break;
			case RIGHT: command = 12; break;
			case KEY_NUM4: command = 20; break;
			case KEY_NUM6: command = 5; break;
			case KEY_NUM5: command = 26; break;
			case KEY_NUM7: command = 4; break;
			case KEY_NUM9: command = 24; break;
			case KEY_NUM1: command = 16; break;
			case KEY_NUM3: command = 11; break;
			case KEY_POUND: command = 21; break;
			case KEY_STAR: command = 18; break;
			case KEY_NUM0: command = 19; break;
			case UP:
			case DOWN:
				// Stepped and clamped to 0..255 here, so the screen shows the new level at once:
				// 128 + 16 = 144, drawn as "Vol 56%".
				volume = Math.max(0, Math.min(255, volume + (key == UP ? VOLUME_STEP : -VOLUME_STEP)));
				command = 28;
				// One byte carries 0..255, so values over 127 go out as negative bytes with the
				// same bits.
				argument = new byte[] {(byte) volume};
				repaint();
				break;
			case KEY_NUM8:
				try {
					// The switch needs three records, the count an installed skin leaves in b1.
					// With any other count the built-in skin stays.
					if (SettingsStore.getInstance().getRecordCount() == 3) {
						loadSkin(!skinFromStore);
					}
				} catch (IOException e) {
					midlet.showError(e, this, false);
				}
				midlet.setDisplayable(this);
				return;
			case KEY_NUM2:
				fullScreen = !fullScreen;
				setFullScreenMode(fullScreen);
				midlet.setDisplayable(this);
				return;
			default:
				return;
		}
		midlet.getEventManager().post(new Event(midlet, 3, command, argument));
		// Commands 16, 11 and 28 schedule no delayed INFO request. Every other command asks for
		// fresh player data 500 ms later.
		if (command != 16 && command != 11 && command != 28) {
			midlet.setDelayedEvent(midlet.infoEvent, 500);
		}
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (skin != null) {
			g.drawImage(skin, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		drawText(g, "track", trackName);
		drawText(g, "time", toTime(position) + " / " + toTime(songLength));
		drawText(g, "state", !playing ? "Stopped" : paused ? "Paused" : "Playing");
		drawText(g, "modes", (shuffle ? "Shuffle " : "") + (repeat ? "Repeat" : ""));
		// The percentage rounds down: 128 gives 50 and 255 gives 100.
		drawText(g, "volume", "Vol " + (volume < 0 ? "-" : String.valueOf(volume * 100 / 255) + "%"));
		if (status > -1) {
			// The status key needs only x and y. The index must lie within the icon array.
			int[] pos = SettingsStore.getInstance().getSkinIntArray("status");
			g.drawImage(SettingsStore.getInstance().getIcons()[status], pos[0], pos[1], Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws a text at the position and in the colour the skin gives
	 * for the key (x y colour).
	 */
	private static void drawText(Graphics g, String key, String text) {
		// Each text key needs x, y and colour, and a shorter array throws here.
		int[] pos = SettingsStore.getInstance().getSkinIntArray(key);
		g.setColor(pos[2]);
		g.drawString(text, pos[0], pos[1], Graphics.TOP | Graphics.LEFT);
	}

	private static String toTime(int seconds) {
		// 200 s gives "3:20" and 65 s gives "1:05".
		int s = seconds % 60;
		return seconds / 60 + (s < 10 ? ":0" : ":") + s;
	}
}
