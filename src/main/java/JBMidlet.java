/*
 * A Bluetooth remote-control client for a media player running on a PC. On startup it shows a
 * splash screen, checks that the phone has the needed APIs and screen size, loads settings, and
 * then either searches for devices or lists the device saved last time. Once connected, user
 * commands from lists, menus and the player canvas become events posted on the EventQueue. Events
 * that come back through receiveEvent drive screen changes, the browse tree and the playlist. A
 * background thread started at the end of initialization handles polling, delayed events and the
 * idle timeout while a connection is up.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class JBMidlet extends MIDlet implements CommandListener, EventListener, Runnable {
	// Gui components
	private PlayerCanvas mainScreen;
	/**
	 * Created in initApplication; every later post or dispatch goes through this queue.
	 */
	private EventQueue eventManager;
	private Form progressForm;
	private List deviceList;
	private ListMenu menuManager;
	
	// connection manager
	private PlayerController connection;
	/**
	 * Set by destroyApp; the run loop checks it on each pass and stops once it is true.
	 */
	private boolean destroyed;
		
	// GUI feedback
	private Displayable pendingDisplayable;
	/**
	 * The screen that was current when the last alert opened; dismissing the alert returns here
	 * when nothing is pending.
	 */
	private Displayable previousDisplayable;
	private Alert alert;
	/**
	 * While true, setDisplayable only records its target in pendingDisplayable, so the alert stays
	 * on screen until the user dismisses it.
	 */
	private boolean alertShowing;
	private boolean infoPending;
	
	// Generic commands
	public static final Command CMD_SEARCH = new Command("Search", Command.SCREEN, 1); 
	public static final Command CMD_CANCEL = new Command("Cancel", Command.CANCEL, 1); 
	public static final Command CMD_SELECT = new Command("Select", Command.OK, 1); 
	public static final Command CMD_EXIT = new Command("Exit", Command.EXIT, 1);
	public static final Command CMD_BACK = new Command("Back", Command.BACK, 1);
	public static final Command CMD_MENU = new Command("Menu", Command.OK, 1);
	public static final Command CMD_CON = new Command("Connect", Command.OK, 1);

	// Main menu
	private static String[] playerMenuItems = { "Playlist", "Browse Dir", "Shuffle toggle", "Repeat toggle", 
		"Clear Playlist", "Switch Skin", "Screen Size", "Shut Down PC"	};
	/**
	 * Icon indexes in the same order as playerMenuItems; the two arrays must keep the same length
	 * and order.
	 */
	private static int[] playerMenuIcons = {7, 3, 9, 8, 0, 
		12, 14, 10};
	
	// File menu
	private static String[] fileMenuItems = { "Add to Playlist", "Save to Phone" };
	private static int[] fileMenuIcons = { 1, 4 };
	private static String[] skinMenuItems = { "Install Skin" };
	private static int[] skinMenuIcons = { 13 };
	
	// Misc 
	private int idleTicks;
	private FileNode currentDir;

	public SplashCanvas splashCanvas;
	public Image discImage;
	/**
	 * Posted after connecting, from the playlist selection with a one-second delay, and every 15
	 * polling periods from run.
	 */
	public Event infoEvent = new Event(this, 3, 8);
	private Event refreshEvent = new Event(this, 3, 7);
	/**
	 * Only one delayed event is held at a time; run posts it once its time has passed and then
	 * clears it.
	 */
	private Event delayedEvent;
	private long delayedEventTime;
	private Vector supportedExtensions;
	private Vector audioExtensions;	



	/**
	 * The first call builds the application; later calls, such as after a pause, only post a
	 * resume event.
	 */
	public void startApp() {
		if (mainScreen == null)	{
			initApplication();
			eventManager.post(new Event(this, 1, 1));
		} else {
			eventManager.post(new Event(this, 1, 2));
		}
	}

	public void pauseApp()	{
		if (connection != null) {
			connection.reset();
		}
		notifyPaused();
	}

	/**
	 * Setting destroyed first lets the background thread leave its loop before the MIDlet is torn
	 * down.
	 */
	public void destroyApp(boolean unconditional) {
		destroyed = true;
		connection.reset();
		notifyDestroyed();
	}

	public void initApplication() {
		// Recorded before any setup so the splash wait below counts setup time toward its
		// four-second minimum.
		long timestamp = System.currentTimeMillis();

		// load splash screen
		try {
			Image splashImage = Image.createImage("/splash.png");
			splashCanvas = new SplashCanvas();
			splashCanvas.setFullScreenMode(true);
			splashCanvas.logo = splashImage;
			splashCanvas.setLine("(c) 2006", 0);
			splashCanvas.setLine("Alex Sample", 1);
			splashCanvas.setLine(" V1.0", 2);	
			setDisplayable(splashCanvas);
		} catch (IOException e)	{
			showError("Unable to initialize application", null, true);
		}

		// phone has JSR-82 api and larger screen?
		try	{
			// A missing class makes Class.forName throw, and that is reported as a fatal error
			// like a screen that is too small.
			checkRequirements();
		} catch (Exception e) {
			showError("Phone doesn't support required Feature", null, true);
		}

		// read settings
		try {
			SettingsStore.getInstance().load();
		} catch (IOException ex) {
			showError(ex, null, true);
		}

		// read file extensions of supported audio and data file formats
		supportedExtensions = new Vector();
		audioExtensions = new Vector();
		// The audio extensions come from the settings, so settings must be loaded before this
		// point; png and txt are then added only to the browsable set.
		String[] exts = SettingsStore.getInstance().getAppArray("audio-file-ext");
		for (int i = 0; i < exts.length; i++) {
			supportedExtensions.addElement(exts[i]);
			audioExtensions.addElement(exts[i]);
		}
		supportedExtensions.addElement("png");
		supportedExtensions.addElement("txt");

		// create gui
		menuManager = new ListMenu(this);
		mainScreen = new PlayerCanvas(this);
		mainScreen.setCommandListener(this);

		// hook up event components
		eventManager = new EventQueue(this);
		connection = new PlayerController(eventManager);
		// The connection is created after the queue because it posts to it, and all three
		// listeners must be registered before discovery starts.
		eventManager.addListener(this).addListener(mainScreen).addListener(connection);
		
		// delay splash screen
		while (System.currentTimeMillis() - timestamp < 4000) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
			}
		}

		// start discovery unless a device is already known
		if (SettingsStore.getInstance().serviceUrl == null) {
			showProgress("Searching Devices");
			try	{
				connection.startDiscovery(false);
			} catch (IOException re) {
				showError(re, null, false);
			}		
		} else {			
			// A saved device is put into the connection's service map, so the device list can
			// offer it without running a new search.
			connection.getServiceUrls().put(SettingsStore.getInstance().deviceName, SettingsStore.getInstance().serviceUrl);
			populateDeviceList();
			setDisplayable(deviceList);
		}

		// The polling thread starts only now, because run reads connection and mainScreen on its
		// first pass.
		new Thread(this).start();

	}
	
	private void checkRequirements() throws Exception {
		Class.forName("javax.bluetooth.RemoteDevice");	
		Class.forName("javax.microedition.io.file.FileSystemRegistry");
		Class.forName("java.lang.ref.Reference");
		// require a screen of at least 176x220
		if (splashCanvas.getHeight() < 220 || splashCanvas.getWidth() < 176) 
			throw new Exception();
	}
	
	public EventQueue getEventManager()	{
		return eventManager;
	}
	
	/**
	 * Use this instead of Display.setCurrent directly, so that an open alert is not replaced
	 * before the user dismisses it.
	 */
	public void setDisplayable(Displayable d) {
		if (alertShowing) {
			pendingDisplayable = d;
		} else {
			Display.getDisplay(this).setCurrent(d);
			pendingDisplayable = null;
		}
	}
	
	public void showError(Exception e, Displayable target, boolean fatal) {
		showError(e.getMessage(), target, fatal);
	}

	public void showProgress(String message) {
		if (progressForm == null) {
			progressForm = new Form("");
			progressForm.append("\n\n\n");
			progressForm.append(new Gauge(" Please wait...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
			progressForm.addCommand(CMD_CANCEL);
			progressForm.setCommandListener(this);
		}
		progressForm.setTitle(message);
		setDisplayable(progressForm);
	}

	public void showError(String message, Displayable target, boolean fatal) {
		showAlert(message, target, fatal ? 1 : 0);
	}

	public void showInfo(String msg, Displayable target) {
		showAlert(msg, target, 2);
	}

	/**
	 * The type selects the title: 0 is Error, 1 is Fatal Error, 2 is Info. commandAction matches
	 * the title text "Fatal Error" to decide whether to exit, so the title strings and that check
	 * must stay in step.
	 */
	private void showAlert(String msg, Displayable target, int type) {
		String title = null;
		// If an alert is already up over the splash screen, a second startup error is dropped so
		// that only the first one is shown.
		if (alertShowing && previousDisplayable == splashCanvas) {
			return;
		}	
		alertShowing = true;		
		switch (type) {
			case 0: title = "Error"; break;
			case 1: title = "Fatal Error"; break;
			case 2: title = "Info"; break;
		}
		if (alert == null) {
			alert = new Alert("", "", null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
		}
		alert.setTitle(title);
		alert.setString(msg);
		// Records the screen under the alert before replacing it; when the alert is dismissed with
		// no target, that screen comes back.
		previousDisplayable = Display.getDisplay(this).getCurrent();
		Display.getDisplay(this).setCurrent(alert);
		alert.setCommandListener(this);
		if (target != null) {
			pendingDisplayable = target;
		}
	}

	/**
	 * The disc image, commands and text lines are set up only while discImage is null, normally on
	 * the first call; later calls change only the title, and the line arguments they pass are not
	 * used.
	 */
	public void showReconnect(String title, String line1, String line2, String line3, String line4) {
		// Clears the alert flag because the splash screen replaces any open alert, so later
		// setDisplayable calls take effect at once.
		alertShowing = false;
		if (discImage == null) {			
			try {
				discImage = Image.createImage("/disc.png");
			} catch (IOException e) {}
			Command[] cmdArray = {CMD_CON, CMD_EXIT};			
			splashCanvas.clearLines();
			splashCanvas.font = Font.getDefaultFont();
			splashCanvas.logo = discImage;
			splashCanvas.setCommands(cmdArray);
			splashCanvas.setCommandListener(this);				
			splashCanvas.setLine(line1, 0);
			splashCanvas.setLine(line2, 1);
			splashCanvas.setLine(line3, 2);
			splashCanvas.setLine(line4, 3);
		}
		splashCanvas.setTitle(title);
		Display.getDisplay(this).setCurrent(splashCanvas);
		splashCanvas.repaint();
	}

	/**
	 * The checks below are separate ifs rather than else branches, so one command can match more
	 * than one of them. A List screen, for example, goes through the device-list check and then
	 * handleMenuCommand.
	 */
	public void commandAction(Command cmd, Displayable d) {
		// Any user command counts as activity for the idle timeout that run keeps.
		idleTicks = 0;
		// Any command from the progress form is treated as a cancel. With a device already known
		// it offers a reconnect; otherwise it stops discovery and goes back to the device list.
		if (d == progressForm) {
			// Connecting cancelled
			if (connection.hasDevice()) {
				showReconnect("Disconnected", "Please restart server", null, null, null);
				eventManager.clear();
			} else {
				if (connection.discovering) {
					connection.cancelDiscovery();
				}
				connection.reset();
				setDisplayable(deviceList);		
			}
		}
		// GUI
		if (cmd == CMD_EXIT) {
			destroyApp(true);
		}
		if (d == alert) {
			alertShowing = false;
			// The title is how a fatal alert is recognised, because showAlert sets "Fatal Error"
			// only for type 1.
			if ("Fatal Error".equals(d.getTitle())) {
				destroyApp(true);
			} else {
				Displayable dis = null;
				if (pendingDisplayable != null) {
					dis = pendingDisplayable;
					pendingDisplayable = null;
				} else {
					dis = previousDisplayable;
				}
				Display.getDisplay(this).setCurrent(dis);
			}
		}
		if (d == deviceList) {
			if (cmd == CMD_SELECT) {
				showProgress("Connecting");
				String name = deviceList.getString(deviceList.getSelectedIndex());
				eventManager.post(new Event(this, 4, 13, name));
			} else if (cmd == CMD_EXIT) {
				destroyApp(true);		
			}
			if (cmd == CMD_SEARCH) {
				showProgress("Searching");
				try	{
					connection.startDiscovery(false);
				} catch (IOException re) {
					showError(re, null, false);
				}		
			}
		}
		if (d == mainScreen) {
			if (cmd == CMD_BACK) {
				destroyApp(true);
			}
			if (cmd == CMD_MENU) {
				menuManager.showItems(playerMenuItems, playerMenuIcons, "Player Menu");
			}
		}
		if (d == splashCanvas) {
			// On the reconnect screen, Connect is the only OK-type command, so any other command
			// exits.
			if (cmd.getCommandType() == Command.OK) {
				eventManager.post(new Event(this, 4, 19));
			} else {
				destroyApp(true);
			}
		}
		if (d instanceof List) {
			handleMenuCommand(cmd);
		}
	}

	/**
	 * Which branch runs depends on the title the ListMenu shows at the moment; each menu title set
	 * through show or showItems picks the handling for the next command.
	 */
	private void handleMenuCommand(Command cmd) {
		Object[] data = null;
		if (menuManager.isTitle("Browse Computer")) {
			if (cmd == CMD_BACK) {
				// back to main screen
				setDisplayable(mainScreen);
				mainScreen.repaint();
			}
			if (cmd == CMD_SELECT) {
				if (currentDir == null) {
					return;
				}
				// The selected index counts into currentDir.children, so the browse list must show
				// the children in the same order and after the same filtering.
				FileNode selected = currentDir.children[menuManager.fetchSelectedIndex()];
				if ("..".equals(selected.name)) {
					// traverse up
					currentDir = currentDir.parent;
					menuManager.show(currentDir, "Browse Computer");
				} else {
					// file or directory
					if (selected.getType() == 2) {
						if (isAudioFile(selected.name)) {
							menuManager.showItems(fileMenuItems, fileMenuIcons, "File Menu");
						} else if (hasMatchingPair(currentDir, menuManager.fetchSelectedIndex())) {
							menuManager.showItems(skinMenuItems, skinMenuIcons, "File Menu");	
						}
					} else if (selected.getType() == 3) {
						// partially loaded directory: request its contents
						showProgress("Loading Dir data");
						// A type 3 node is only partly loaded; its full path is sent, and the
						// reply arrives as data event code 2 in handleDataEvent.
						eventManager.post(new Event(this, 3, 2, toPathBytes(selected)));
					} else if (selected.getType() == 1 && selected.children.length > 0) {
						currentDir = selected;
						if (!currentDir.filtered) {
							currentDir.filterChildren(supportedExtensions);
						}
						if (!currentDir.sorted) {
							currentDir.sortChildren();
						}
						menuManager.show(currentDir, "Browse Computer");
					} 
				}
			}
		} else if (menuManager.isTitle("File Menu")) {
			if (cmd == CMD_BACK) {
				menuManager.show(currentDir, "Browse Computer");
			} else if (fileMenuItems[0].equals(menuManager.getSelectedString())) {
				// selectedIndex is used here rather than fetchSelectedIndex, so it still refers to
				// the file picked in the browse list before the File Menu opened.
				eventManager.post(new Event(this, 3, 10, toPathBytes(currentDir.children[menuManager.selectedIndex])));
				menuManager.show(currentDir, "Browse Computer");
			} else if (fileMenuItems[1].equals(menuManager.getSelectedString())) {
				String targetDir = SettingsStore.getInstance().getAppString("phone-music-dir", 0);
				FileNode selected = currentDir.children[menuManager.selectedIndex];
				// The phone target is the configured music directory followed by the file name,
				// sent together with the file's path on the PC.
				data = new Object[] {targetDir + selected.name, toPathBytes(selected)};
				showProgress("Downloading");
				eventManager.post(new Event(this, 3, 3, data));
			} else if (skinMenuItems[0].equals(menuManager.getSelectedString())) {
				// Both skin files share the base name of the selected file. For example, selecting
				// "blue.png" requests "blue.txt" and "blue.png".
				String fullPath = buildPath(currentDir.children[menuManager.selectedIndex]);
				String baseName = stripExtension(fullPath);
				data = new byte[][] {
					toLengthPrefixedBytes(baseName + ".txt"),
					toLengthPrefixedBytes(baseName + ".png")};
				showProgress("Download Skin");
				eventManager.post(new Event(this, 3, 30, data));
			}
		} else if (menuManager.isTitle("Playlist")) {
			if (cmd == CMD_SELECT) {	
				if (!"Empty".equals(menuManager.getSelectedString())) {
					int index = menuManager.fetchSelectedIndex();
					// The second byte keeps only the low 8 bits of the index, so index 5 becomes
					// {0, 5} while index 300 becomes {0, 44}.
					byte[] p = new byte[] {0, (byte) (index & 0xFF)};
					eventManager.post(new Event(this, 3, 25, p));
					setDelayedEvent(infoEvent, 1000);
				}
			} else {
				setDisplayable(mainScreen);
			}
		} else if (menuManager.isTitle("Player Menu")) {
			if (cmd == CMD_BACK) {
				setDisplayable(mainScreen);
			} else if (cmd == CMD_SELECT) {
				int intCmd = -1;
				// Items 0 to 6 act like keypad presses on the player canvas. Items 2, 3 and 4 also
				// go back to the canvas; the others return without changing the screen here.
				switch(menuManager.fetchSelectedIndex()) {
					case 0:
						mainScreen.sendKey(Canvas.KEY_NUM1);
						return;
					case 1:
						mainScreen.sendKey(Canvas.KEY_NUM3);
						return;
					case 2:
						mainScreen.sendKey(Canvas.KEY_POUND);
						setDisplayable(mainScreen);
						return;
					case 3:
						mainScreen.sendKey(Canvas.KEY_STAR);
						setDisplayable(mainScreen);
						return;
					case 4:
						mainScreen.sendKey(Canvas.KEY_NUM0);
						setDisplayable(mainScreen);
						return;
					case 5:
						mainScreen.sendKey(Canvas.KEY_NUM8);
						return;
					case 6:
						mainScreen.sendKey(Canvas.KEY_NUM2);
						return;
					case 7:
						intCmd = 23;
						// The fatal alert makes the app exit once the PC shutdown message is
						// dismissed.
						showError("PC is shutting down...", null, true);
						break;
					default:
						
				}
				eventManager.post(new Event(this, 3, intCmd));
			}				
		}
	}
	
	/**
	 * Matches only three-letter extensions written right after the last dot, without regard to
	 * case. For "song.MP3", the last three characters become "mp3" and the dot sits at index 4,
	 * which equals 8 - 4, so it is an audio file if "mp3" is listed.
	 */
	private boolean isAudioFile(String name) {
		if (name.length() < 5) {
			return false;
		}
		if (audioExtensions.contains(name.substring(name.length() - 3).toLowerCase()) &&
				name.lastIndexOf('.') == name.length() - 4) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * True when the file at index ends in .txt or .png (in any case) and another child starts with
	 * the same base name and ends in the other extension. That second check is case-sensitive; for
	 * example, "blue.png" matches a sibling named "blue.txt".
	 */
	private boolean hasMatchingPair(FileNode parent, int index) {
		String[] exts = {".txt", ".png"};
		String name = parent.children[index].name;
		if (name.length() < 5) {
			return false;
		}
		String baseName = stripExtension(name);
		String lookupExt = name.substring(name.length() - 4);
		int lookupExtInt = indexOfIgnoreCase(lookupExt, exts);
		if (lookupExtInt < 0) {
			return false;
		}
		for (int i = 0; i < parent.children.length; i++) {
			if (i == index) {
				continue;
			}
			if (parent.children[i].name.startsWith(baseName)) {
				String matchingExt = lookupExtInt == 0 ? exts[1] : exts[0];
				if (parent.children[i].name.endsWith(matchingExt)) {
					return true;
				}
			} 
		}
		return false;
	}
	
	/**
	 * Always drops the last four characters, so callers must pass a name at least four characters
	 * long that ends in a dot and a three-letter extension.
	 */
	private static String stripExtension(String name) {
		return name.substring(0, name.length() - 4);
	}
	
	private static int indexOfIgnoreCase(String name, String[] exts) {
		for (int i = 0; i < exts.length; i++) {
			if (name.equalsIgnoreCase(exts[i])) {
				return i;
			}
		}
		return -1;
	}

	private byte[] toPathBytes(FileNode node) {
		return toLengthPrefixedBytes(buildPath(node));
	}

	// prefixes the string with its length as two bytes, high byte first
	private static byte[] toLengthPrefixedBytes(String path) {
		byte[] length = new byte[2];
		length[0] = (byte) (path.length() / 256);
		length[1] = (byte) (path.length() % 256);
		return (new String(length) + path).getBytes();	
	}
	
	/**
	 * Walks from the node up to the root, putting each name in front. A backslash goes in front of
	 * every name except a drive name containing ':' and the root's name. For example, a.mp3 under
	 * Music under C: gives "C:\Music\a.mp3".
	 */
	public static String buildPath(FileNode selected) {
		StringBuffer path = new StringBuffer(30);
		FileNode node = selected;
		while (node != null) {
			path.insert(0, node.name);			
			if (node.parent != null) {  // if not root node
				if (node.name.indexOf(':') < 0) {   // if not filesystem root dir
					path.insert(0, "\\");
				}
			}
			node = node.parent;
		}
		return path.toString();
	}

	/**
	 * Data events (type 5) and system events (type 1) are handled here. Connection events (type 4)
	 * are handled here only when another source posted them, so this MIDlet's own type 4 requests
	 * pass on through dispatch. Everything else is dispatched.
	 */
	public void receiveEvent(EventQueue eventManager, Event event)	{
		if (event.type == 5) {
			handleDataEvent(eventManager, event);
			return;
		}
		if (event.source != this && event.type == 4) {
			handleConnectionEvent(eventManager, event);
			return;
		}
		if (event.type == 1) {
			handleSystemEvent(event);
			return;
		}
		eventManager.dispatch(event);
	}
	
	private void handleSystemEvent(Event e) {
		switch (e.code) {
			case 1:
				break;
			case 2:
				break;
			case 3:
				break;
			case 4:
				showError(e.data.toString(), null, false);
				break;
		}
	}
	
	private void handleConnectionEvent(EventQueue eventManager, Event event) {
		switch (event.code) {
			case 11:
				if (connection.isConnected()) {
					// While still connected, an error only shows an alert and returns to the
					// player. After a disconnect, it offers a reconnect if a device is known, or
					// else returns to the device list.
					showError((String) event.data, mainScreen, false);
				} else {
					if (connection.hasDevice()) {
						showReconnect("Disconnected", "Please restart server", null, null, null);
					} else {
						showError((String) event.data, deviceList, false);
					}
				}
				break;
			case 12:
				setDisplayable(mainScreen);
				idleTicks = 0;
				String name = connection.deviceName;
				if (name != null) {
					SettingsStore.getInstance().deviceName = name;
					// On connect, the device name and its service URL are saved, so the next start
					// can skip discovery.
					SettingsStore.getInstance().serviceUrl = (String) connection.getServiceUrls().get(name);
					try {
						SettingsStore.getInstance().save();
					} catch (IOException e) {
						e.printStackTrace();
						showError(e, null, false);
					}
				} 
				eventManager.post(infoEvent);
				eventManager.post(refreshEvent);
				break;
			case 14:
				populateDeviceList();
				setDisplayable(deviceList);
				break;
			case 0x11:
				if (connection.hasDevice()) {
					// Keeps the reconnect screen as it is if it is already showing.
					if (Display.getDisplay(this).getCurrent() == splashCanvas) {
						break;
					}
					showReconnect("Disconnected", null, null, null, null);
				} else {
					setDisplayable(deviceList);
					showInfo("No protocol.\nPlease check server.", deviceList);
				}
				break;
			case 0x12:
				showError((String) event.data, null, true);
				break;
			default:
				eventManager.dispatch(event);
				break;
		}
	}
	
	private void handleDataEvent(EventQueue eventManager, Event event) {
		switch(event.code) {
			case 3: 
				setDisplayable(mainScreen);
				break;
			case 2: 
				FileNode dir = (FileNode) event.data;
				if (dir != null) {
					// replace partial node using received data tree
					FileNode oldNode = currentDir.children[menuManager.fetchSelectedIndex()];
					// The new node copies name, parent and icon and sets flag bit 1, so later
					// selections treat it as a loaded directory rather than the partial type 3
					// node.
					FileNode newNode = new FileNode(oldNode.parent, oldNode.getFlags() | 1, oldNode.name, oldNode.icon);
					for (int i = 0; i < dir.children.length; i++) {
						newNode.addChild(dir.children[i]);
					}
					currentDir.children[menuManager.fetchSelectedIndex()]	= newNode;
					currentDir = newNode;
					currentDir.filterChildren(supportedExtensions);
					currentDir.sortChildren();
					menuManager.show(currentDir, "Browse Computer");
				} else {
					menuManager.showItems(new String[] {"Empty"}, null, "Browse Computer");
				}
				break;
			case 11:
				// update browse menu with received data
				currentDir = (FileNode) event.data;
				if (currentDir != null) {
					currentDir.filterChildren(supportedExtensions);
					currentDir.sortChildren();
					menuManager.show(currentDir, "Browse Computer");
				} else {
					menuManager.showItems(new String[] {"Empty"}, null, "Browse Computer");
				}
				break;
			case 16: 
				// update playlist with received data
				Vector items = (Vector) event.data;
				// Element 0 of the received vector is the index to select, and the rest are item
				// names; removing element 0 changes the Vector that was passed in.
				Integer selectedIndex = (Integer) items.elementAt(0);
				items.removeElementAt(0);
				// An empty playlist still gets a one-element array, so the list shows a single
				// "Empty" entry.
				int count = items.size() > 0 ? items.size() : 1;
				String[] itemsAry = new String[count];
				if (items.size() < 1) {
					itemsAry[0] = "Empty";
				} else {
					items.copyInto(itemsAry);
				}
				menuManager.showItemsAt(itemsAry, null, "Playlist", selectedIndex.intValue());
				break;
			case 30:
				try{
					// The skin is reloaded only when the settings store holds exactly three
					// records.
					if (SettingsStore.getInstance().getRecordCount() == 3) {
						mainScreen.loadSkin(true);
					}
				} catch (IOException e) {
					showError(e, mainScreen, false);
				}
				setDisplayable(mainScreen);		
				break;
			default: 
				eventManager.dispatch(event);
				break;
		}
	}

	/**
	 * The List is built once and then cleared on later calls; entries come from the keys of the
	 * connection's service map.
	 */
	private void populateDeviceList() {
		if (deviceList == null) {
			deviceList = new List("Select device", List.IMPLICIT);
			deviceList.addCommand(CMD_EXIT);
			deviceList.addCommand(CMD_SEARCH);
			deviceList.setSelectCommand(CMD_SELECT);
			deviceList.setCommandListener(this);
		} else {
			deviceList.deleteAll();
		}
		for (Enumeration en = connection.getServiceUrls().keys(); en.hasMoreElements();) {
			String name = en.nextElement().toString();
			deviceList.append(name, null);
		}
		if (!connection.getServiceUrls().isEmpty()) {
			deviceList.setTitle("Device(s)");
		} else {
			deviceList.setTitle("No device(s) found");
		}
	}

	public void setDelayedEvent(Event e, int milliseconds) {
		delayedEventTime = System.currentTimeMillis() + milliseconds;
		delayedEvent = e;
	}

	/**
	 * Wakes every 250 ms, and works only while connected. Every fourth pass (about once a second)
	 * it refreshes the player, updates the idle count, and posts info or refresh events; the other
	 * passes only update the status indicator.
	 */
	public void run() {
		int refreshCounter = 0;
		int action = 1;
		while (!destroyed) {
			if (connection.isConnected()) {
				if (delayedEvent != null) {
					if (System.currentTimeMillis() > delayedEventTime) {
						eventManager.post(delayedEvent);
						delayedEvent = null;
					}
				}
				if (--refreshCounter < 1) {
					refreshCounter = 4;
					// A key press or recent connection activity resets the idle count, so the
					// timeout counts only quiet one-second periods.
					if (KeyMapper.consumeKeyFlag() || connection.isRecentlyActive()) {
						idleTicks = 0;
					}
					if (connection.isRecentlyActive()) {
						Display.getDisplay(this).flashBacklight(10);
					}
					idleTicks++;
					// The timeout fires only when at least 120 quiet periods have passed and the
					// action countdown is exactly 5.
					if (idleTicks >= 120 && action == 5) {
						connection.reset();
						eventManager.clear();
						action = 5;
						showReconnect("Timeout", null, null, null, null);
					} else {
						mainScreen.refresh();
						mainScreen.setStatus(0);
						// The countdown drops on every period whether or not the queue is empty.
						// Info is posted when it has reached zero and the queue is empty, or when
						// infoPending is set. The countdown then restarts at 15, so the refresh
						// goes out ten periods later, when it reaches 5.
						if (--action <= 0 && eventManager.isEmpty() || infoPending) {
							action = 15;
							infoPending = false;
							eventManager.post(infoEvent);
						} else if (action == 5 && eventManager.isEmpty()) {
							eventManager.post(refreshEvent);
						}
					}
				} else {
					mainScreen.clearStatus();
					mainScreen.setStatus(2);
				}
			}
			try	{
				Thread.sleep(250);	
			} catch (InterruptedException e)	{
			}
		}		
	}

	
}
