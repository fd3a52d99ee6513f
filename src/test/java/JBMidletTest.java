/*
 * Drives a JBMidlet end to end inside a headless MicroEmulator, talking over BlueCove's emulator
 * stack to a PlayerServer child process that serves a temporary music folder. It then checks the
 * protocol readers, settings storage, menus, the event queue and file sorting on their own. The
 * tests share static state (the MIDlet, the server process, the PC name and the server-output
 * cursor) and run in name order, so each a and b test starts on the screen the one before it left.
 * Progress is watched by polling: a reader thread collects the server's output lines, which are
 * matched in order, and screens are matched by title or by the texts the player canvas paints.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of JBMidlet, one after the other as a user does them: the MIDlet runs in
 * MicroEmulator (headless) on BlueCove's emulated stack, against the PC server
 * stand-in of stubs/ serving a folder made here. Then the rules the jobs rest on; the
 * event queue's last, as a new queue takes over the listeners.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JBMidletTest {
	/**
	 * Temporary user.home; MicroEmulator keeps its record stores and phone file system under it,
	 * which a9 reads back.
	 */
	static File home;
	/**
	 * Folder that PlayerServer serves as drive C:.
	 */
	static File music;
	static JBMidlet midlet;
	/**
	 * The running PlayerServer process, or the last one stopped; startServer replaces it and
	 * stopServer ends it.
	 */
	static Process server;
	/**
	 * Every output line of every server process started, appended by the reader threads; it is
	 * synchronized because those threads add lines while serverSays reads them.
	 */
	static final List<String> serverLines = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Index of the first server line that serverSays has not yet consumed; it only moves forward,
	 * so each line can match at most one call.
	 */
	static int seen;
	/**
	 * Name of the PC as the device list showed it in a2, checked again after the restart in b5.
	 */
	static String pc;

	@BeforeClass
	public static void startPhone() throws Exception {
		home = Files.createTempDirectory("jbmidlet").toFile();
		music = new File(home, "music");
		new File(music, "sub").mkdirs();
		// Alpha.mp3 is 3,200,000 zero bytes; PlayerServer counts 16000 bytes a second for files
		// that are not WAV, so it lasts 200 s, which the canvas shows as 3:20.
		sized("Alpha.mp3", 16000 * 200);
		// Beta.wav gets a RIFF header, so PlayerServer takes its length from the header rather
		// than from the file size; setLength pads the data after the 44 header bytes.
		RandomAccessFile wav = new RandomAccessFile(new File(music, "Beta.wav"), "rw");
		wav.write("RIFF\0\0\0\0WAVEfmt \20\0\0\0\1\0\1\0\100\37\0\0\100\37\0\0\1\0\10\0data\300\230\13\0".getBytes("ISO-8859-1"));
		wav.setLength(44 + 8000 * 95);
		wav.close();
		// Gamma.mp3 holds 48,000 seeded random bytes (3 s), so a9 can compare the download byte
		// for byte; it sits in sub, outside the startup playlist, which holds only audio files of
		// the root.
		Files.write(new File(music, "sub/Gamma.mp3").toPath(), randomBytes(16000 * 3));
		// notes.doc is the entry that the browser leaves out in a6, and lonely.txt is the text
		// file that a7 expects to open no menu.
		sized("notes.doc", 10);
		sized("lonely.txt", 10);
		// Skin properties for skin x: an x, a y and a colour for each text the canvas draws, and
		// an x and a y for the status icon.
		Files.write(new File(music, "x.txt").toPath(), "track: 1 1 255\ntime: 1 20 255\nstate: 1 40 255\nmodes: 1 60 255\nvolume: 1 80 255\nstatus: 1 100".getBytes());
		// x.png beside x.txt completes the skin that b1 installs.
		Files.copy(JBMidletTest.class.getResourceAsStream("/default.png"), new File(music, "x.png").toPath());

		// Set before MicroEmulator starts, so that its storage lands in the temporary folder.
		System.setProperty("user.home", home.getPath());
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
		System.setProperty("bluecove.inquiry.duration", "3");
		// Starts BlueCove's emulator server in this JVM; PlayerServer's main starts its own only
		// when nothing answers on localhost port 8090.
		com.intel.bluetooth.emu.EmuServer.main(new String[0]);
		startServer();
		midlet = startMidlet();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// waitFor makes sure the old process is gone before a test starts the next one.
		if (server != null) {
			server.destroy();
			server.waitFor();
		}
	}

	@Test
	public void a1StartLoadsSettingsAndSearches() {
		// Default settings hold the four audio extensions in this order.
		assertEquals(Arrays.asList("mp3", "wav", "ogg", "wma"), Arrays.asList(SettingsStore.getInstance().getAppArray("audio-file-ext")));
		// With no saved PC, the MIDlet starts searching at once.
		assertTrue(await("Searching Devices") instanceof Form);
	}

	@Test
	public void a2SearchListsThePcAndConnectsWhenItServes() throws Exception {
		javax.microedition.lcdui.List devices = (javax.microedition.lcdui.List) await("Device(s)");
		// The emulated PC is the first device found; its name is kept for b5.
		pc = devices.getString(0);
		assertTrue(pc.startsWith("EmuDevice"));

		// With the server stopped, selecting the PC finds no protocol and shows the Info alert;
		// dismissing it returns to the same List object.
		stopServer();
		midlet.commandAction(JBMidlet.CMD_SELECT, devices);
		Alert alert = (Alert) await("Info");
		assertEquals("No protocol.\nPlease check server.", alert.getString());
		midlet.commandAction(Alert.DISMISS_COMMAND, alert);
		assertEquals(devices, await("Device(s)"));

		// With the server back, the CHCK handshake succeeds, the player screen appears and the
		// chosen device name is stored in the settings.
		startServer();
		midlet.commandAction(JBMidlet.CMD_SELECT, devices);
		serverSays("CHCK");
		await(null);
		assertEquals(pc, SettingsStore.getInstance().deviceName);
	}

	@Test
	public void a3PlayerScreenShowsInfoAndVolume() {
		// Right after connecting: track Alpha, 0 of 200 s, stopped, no modes (hence the empty text
		// between two bars), and volume 128, shown as 128 * 100 / 255 = 50%.
		awaitScreen("Alpha|0:00 / 3:20|Stopped||Vol 50%|");
	}

	@Test
	public void a4PlayerKeysSendTheirCommands() {
		// Each row gives the key pressed, the request the server must log next, a text its logged
		// state must hold and a text the canvas must then draw.
		PlayerCanvas canvas = (PlayerCanvas) current();
		// FIRE sends STRT while the last INFO said stopped and PAUS while it said playing, so the
		// second FIRE pauses; UP adds 16 to 128, giving 144, shown as 14400 / 255 = 56%.
		Object[][] keys = {
			{Canvas.KEY_NUM6, "FFWD", " 10/200s", "0:10 / 3:20"},
			{Canvas.KEY_NUM4, "RWND", " 0/200s", "0:00 / 3:20"},
			{canvas.getKeyCode(Canvas.RIGHT), "NEXT", "track 2/2", "Beta"},
			{canvas.getKeyCode(Canvas.LEFT), "PREV", "track 1/2", "Alpha"},
			{canvas.getKeyCode(Canvas.UP), "VOLM", "volume 144", "Vol 56%"},
			{canvas.getKeyCode(Canvas.DOWN), "VOLM", "volume 128", "Vol 50%"},
			{canvas.getKeyCode(Canvas.FIRE), "STRT", "playing", "Playing"},
			{canvas.getKeyCode(Canvas.FIRE), "PAUS", "paused", "Paused"},
			{Canvas.KEY_NUM5, "STOP", "stopped", "Stopped"},
			{canvas.getKeyCode(Canvas.FIRE), "STRT", "playing", "Playing"},
			{Canvas.KEY_NUM9, "STEN", "playing", "Playing"},
			{Canvas.KEY_NUM7, "FADE", "stopped", "Stopped"},
		};
		for (int i = 0; i < keys.length; i++) {
			// keyPressed goes through the KeyMapper, so game actions are passed as the device key
			// codes that getKeyCode gives.
			canvas.keyPressed(((Integer) keys[i][0]).intValue());
			String line = serverSays((String) keys[i][1]);
			// The matched line begins with the request name, so the state text can never sit at
			// index 0.
			assertTrue(line, line.indexOf((String) keys[i][2]) > 0);
			// Most commands change the canvas only once the INFO answer, asked for 500 ms later,
			// comes back; volume rows are drawn at once from the canvas's own value.
			awaitScreen((String) keys[i][3]);
		}
	}

	@Test
	public void a5PlaylistOpensAtTheTrackAndPlaysTheChosenOne() {
		PlayerCanvas canvas = (PlayerCanvas) current();
		// a4 left Alpha stopped; NEXT moves to Beta, so the playlist opens on the second entry.
		canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
		serverSays("NEXT");
		// NUM1 opens the playlist without a delayed INFO.
		canvas.keyPressed(Canvas.KEY_NUM1);
		javax.microedition.lcdui.List playlist = awaitList("Playlist", "2.Beta");
		assertEquals("1.Alpha", playlist.getString(0));
		// Entries are numbered from 1 while the selection counts from 0, so Beta is index 1.
		assertEquals(1, playlist.getSelectedIndex());
		select("Playlist", "1.Alpha");
		// SLCT starts the chosen track playing at once.
		assertTrue(serverSays("SLCT").indexOf("playing track 1/2") > 0);
		midlet.commandAction(JBMidlet.CMD_BACK, playlist);
		// BACK from the playlist returns to the very same canvas object.
		assertEquals(canvas, await(null));
	}

	@Test
	public void a6BrowseOpensASubFolderAndGoesUp() {
		((PlayerCanvas) current()).keyPressed(Canvas.KEY_NUM3);
		// NUM3 opens the computer browser, which asks for the root listing with LIST.
		serverSays("LIST");
		// The folder comes first, then the files by name regardless of case; notes.doc is absent,
		// so the browser's filter removed it.
		String[] root = {"sub", "Alpha.mp3", "Beta.wav", "lonely.txt", "x.png", "x.txt"};
		assertArrayEquals(root, items(awaitList("Browse Computer", "x.txt")));
		// Selecting a folder sends DLST; the new listing starts with "..", which leads back to the
		// parent.
		select("Browse Computer", "sub");
		serverSays("DLST");
		assertArrayEquals(new String[] {"..", "Gamma.mp3"}, items(awaitList("Browse Computer", "Gamma.mp3")));
		select("Browse Computer", "..");
		// Going up shows the root listing again, in the same order.
		assertArrayEquals(root, items(awaitList("Browse Computer", "x.txt")));
	}

	@Test
	public void a7FileMenusFollowTheFileKind() {
		// Selecting lonely.txt opens no menu, so the browser stays the current screen.
		select("Browse Computer", "lonely.txt");
		assertEquals("Browse Computer", current().getTitle());
		select("Browse Computer", "x.png");
		assertArrayEquals(new String[] {"Install Skin"}, items(awaitList("File Menu", "Install Skin")));
		// BACK from the file menu returns to the browser, which the next select waits for.
		midlet.commandAction(JBMidlet.CMD_BACK, current());
		select("Browse Computer", "Alpha.mp3");
		assertArrayEquals(new String[] {"Add to Playlist", "Save to Phone"}, items(awaitList("File Menu", "Save to Phone")));
		midlet.commandAction(JBMidlet.CMD_BACK, current());
	}

	@Test
	public void a8AddToPlaylistAddsTheFile() {
		// The browser is on the root after a7, so sub is entered again.
		select("Browse Computer", "sub");
		select("Browse Computer", "Gamma.mp3");
		select("File Menu", "Add to Playlist");
		// After LADD the server playlist holds Alpha, Beta and Gamma, so its state prints track
		// n/3.
		assertTrue(serverSays("LADD").indexOf("/3") > 0);
		// After adding, the browser comes back on the sub folder.
		awaitList("Browse Computer", "Gamma.mp3");
	}

	@Test
	public void a9SaveToPhoneWritesTheFile() throws Exception {
		// The browser still shows sub after a8.
		select("Browse Computer", "Gamma.mp3");
		select("File Menu", "Save to Phone");
		serverSays("DOWN");
		assertTrue(await(null) instanceof PlayerCanvas);
		// The saved copy lies in the c root of MicroEmulator's file system under the temporary
		// home, and it must equal the server's file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(music, "sub/Gamma.mp3").toPath()),
			Files.readAllBytes(new File(home, ".microemulator/filesystem/c/Gamma.mp3").toPath()));
	}

	@Test
	public void b1InstallSkinStoresItAndSwitchSkinTogglesIt() throws Exception {
		PlayerCanvas canvas = (PlayerCanvas) current();
		canvas.keyPressed(Canvas.KEY_NUM3);
		select("Browse Computer", "x.txt");
		select("File Menu", "Install Skin");
		// Installing a skin fetches two files, each with its own DOWN request.
		serverSays("DOWN");
		serverSays("DOWN");
		assertEquals(canvas, await(null));
		// Three records: the settings, plus the two skin records 2 and 3 that d1 also writes.
		assertEquals(3, SettingsStore.getInstance().getRecordCount());
		assertEquals("x", SettingsStore.getInstance().getSkinString("skinname", 0));
		// NUM8 switches between the built-in skin and the stored one only while three records
		// exist; the built-in skin has no skinname.
		canvas.keyPressed(Canvas.KEY_NUM8);
		assertNull(SettingsStore.getInstance().getSkinString("skinname", 0));
		canvas.keyPressed(Canvas.KEY_NUM8);
		assertEquals("x", SettingsStore.getInstance().getSkinString("skinname", 0));
	}

	@Test
	public void b2PlayerMenuTogglesShuffleRepeatAndClearsThePlaylist() {
		// Each menu entry, the request it must send and the server state after it; RMAL empties
		// the playlist and stops.
		String[] requests = {"SHFL", "REPT", "RMAL"};
		String[] states = {"shuffle on repeat off", "shuffle on repeat on", "stopped track 0/0"};
		for (int i = 0; i < requests.length; i++) {
			midlet.commandAction(JBMidlet.CMD_MENU, current());
			select("Player Menu", new String[] {"Shuffle toggle", "Repeat toggle", "Clear Playlist"}[i]);
			assertTrue(serverSays(requests[i]).indexOf(states[i]) > 0);
		}
		// The canvas shows both modes from the next INFO; clearing the playlist leaves them on.
		awaitScreen("Shuffle Repeat");
	}

	@Test
	public void b3LostServerAsksForARestartAndTheReconnectScreenReconnects() throws Exception {
		PlayerCanvas canvas = (PlayerCanvas) current();
		// With the server gone, the next request fails and the MIDlet shows an Error alert asking
		// for a restart.
		stopServer();
		canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
		Alert alert = (Alert) await("Error");
		assertEquals("Please restart server.", alert.getString());
		// pauseApp, called directly as the platform would, puts up the splash canvas titled
		// Disconnected.
		midlet.pauseApp();
		assertEquals(midlet.splashCanvas, await("Disconnected"));
		startServer();
		// CMD_CON reconnects to the saved PC, and the handshake brings back the same canvas.
		midlet.commandAction(JBMidlet.CMD_CON, midlet.splashCanvas);
		serverSays("CHCK");
		assertEquals(canvas, await(null));
	}

	@Test
	public void b4ShutDownPcStopsTheServer() throws Exception {
		midlet.commandAction(JBMidlet.CMD_MENU, current());
		// SHUT makes the server process exit with status 0, which the waitFor below confirms.
		select("Player Menu", "Shut Down PC");
		// read at once: the next failed request, once the PC is gone, reuses the alert
		Alert alert = (Alert) getField(midlet, "alert");
		assertEquals("Fatal Error", alert.getTitle());
		assertEquals("PC is shutting down...", alert.getString());
		assertEquals(0, server.waitFor());
	}

	@Test
	public void b5NextStartListsTheSavedPcWithoutSearching() throws Exception {
		// Ends the running MIDlet before a new one is started in the same emulator.
		midlet.destroyApp(true);
		Thread.sleep(500);
		// Clearing the private static instance makes the next getInstance build a fresh
		// SettingsStore that reads what the old one saved.
		Field instance = SettingsStore.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		midlet = startMidlet();
		Displayable first = current();
		// The splash canvas shows first; the loop waits until it has gone.
		while (first == null || first == midlet.splashCanvas) {
			Thread.sleep(50);
			first = current();
		}
		// With a saved PC, the first real screen is the device list holding that PC, with no
		// search run.
		assertEquals("Device(s)", first.getTitle());
		assertEquals(pc, ((javax.microedition.lcdui.List) first).getString(0));
	}

	@Test
	public void b6CancelledSearchStops() throws Exception {
		// The server runs only so that the search finds a device.
		startServer();
		midlet.commandAction(JBMidlet.CMD_SEARCH, current());
		Displayable searching = await("Searching");
		// BluetoothManager keeps the devices found so far; the first is taken so that it can be
		// reported again after cancelling.
		BluetoothManager transport = (BluetoothManager) getField(getField(midlet, "connection"), "transport");
		Object device = ((Vector) getField(transport, "devices")).elementAt(0);
		midlet.commandAction(JBMidlet.CMD_CANCEL, searching);
		// the stack may still report a device that it found as the search was cancelled
		transport.deviceDiscovered((javax.bluetooth.RemoteDevice) device, null);
		// The cancelled search reports through an Info alert; after it is dismissed the screen
		// says no device was found, so the late report was ignored.
		midlet.commandAction(Alert.DISMISS_COMMAND, await("Info"));
		await("No device(s) found");
		// The remaining tests run without a server.
		stopServer();
	}

	@Test
	public void c1ReadersTakeGoodAnswers() throws Exception {
		// The answer follows PlayerServer's INFO layout: a flags byte where 1 is playing and 2 is
		// paused (3 here), song length and position as big-endian ints, shuffle and repeat bytes,
		// then a zero-ended name.
		Hashtable info = (Hashtable) read("readPlayerInfo", "INFOACK\3\0\0\0\310\0\0\0\17\1\0Song\0");
		assertEquals(Boolean.TRUE, info.get("PLAYSTATE"));
		assertEquals(Boolean.TRUE, info.get("PAUSE"));
		assertEquals(Integer.valueOf(200), info.get("SONGLEN"));
		assertEquals(Integer.valueOf(15), info.get("CURLEN"));
		assertEquals(Boolean.TRUE, info.get("SHFL"));
		assertEquals(Boolean.FALSE, info.get("RPT"));
		assertEquals("Song", info.get("TNAME"));
		// GVOLACK carries one unsigned byte; GVOLNAK gives -1, which the canvas shows as "Vol -".
		assertEquals(Integer.valueOf(128), read("readVolume", "GVOLACK\200"));
		assertEquals(Integer.valueOf(-1), read("readVolume", "GVOLNAK"));
		// PLSTACK carries a short current index, then a path line and a "length,title" line per
		// track, and a zero byte; the reader returns the index followed by the numbered titles.
		assertEquals(new Vector(Arrays.asList(Integer.valueOf(1), "1.Alpha", "2.Beta")),
			read("readPlaylist", "PLSTACK\0\1C:\\a.mp3\n200,Alpha\nC:\\b.wav\n95,Beta\n\0"));
	}

	@Test
	public void c2DirectoryListingBuildsTheTree() throws Exception {
		// Built as PlayerServer.list writes it: flag 0 for the drive root, the folder name, then
		// per entry a byte of 0x10 for the first or 0x30 for later ones, plus 3 for a folder or 2
		// for a file, the name and a zero, and finally 0xF0.
		FileNode root = (FileNode) read("readDirectory", "LISTACK\0C:\0\23sub\0\62a.mp3\0\360");
		assertEquals("C:", root.name);
		assertEquals(0, root.getType());
		assertEquals(2, root.getChildCount());
		assertEquals("sub", root.children[0].name);
		assertEquals(3, root.children[0].getType());
		// A folder node gets a ".." child before its own listing is read.
		assertEquals("..", root.children[0].getChildName(0));
		assertEquals(2, root.children[1].getType());
		assertEquals("C:\\a.mp3", JBMidlet.buildPath(root.children[1]));

		// Flag 1 marks a sub folder listing: type 1 with ".." at index 0, so the file is
		// children[1], and its path joins the folder path with a backslash.
		FileNode dir = (FileNode) read("readDirectory", "LISTACK\1C:\\sub\0\22b.mp3\0\360");
		assertEquals(1, dir.getType());
		assertEquals("..", dir.getChildName(0));
		assertEquals("C:\\sub\\b.mp3", JBMidlet.buildPath(dir.children[1]));
	}

	@Test
	public void c3ReadersRefuseBadAnswers() throws Exception {
		// Each reader's message is compared exactly as that reader words it.
		assertEquals("Protocol error", read("readPlayerInfo", "INFONAK\0"));
		assertEquals("Invalid response", read("readVolume", "GVOLXXX"));
		assertEquals("Protocol Error", read("readPlaylist", "PLSTNAK\0\0\0"));
		assertEquals("Protocol Error", read("readDirectory", "DLSTNAK\0\360"));
		// The handshake wants the answer Y, which PlayerServer gives to CHCK; N is refused.
		assertEquals("No Protocol.\nBluetooth enabled ?", read("checkHandshake", "N"));
	}

	@Test
	public void d1SettingsRoundTripAndRecordsClear() throws Exception {
		// Works on the live store of the MIDlet started in b5.
		SettingsStore store = SettingsStore.getInstance();
		store.deviceName = "PC";
		store.serviceUrl = "btspp://pc:1";
		store.save();
		// A second instance made through the private constructor shows that the values come from
		// the record store and not from shared fields.
		Constructor<SettingsStore> constructor = SettingsStore.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		SettingsStore loaded = constructor.newInstance();
		loaded.load();
		assertEquals("PC", loaded.deviceName);
		assertEquals("btspp://pc:1", loaded.serviceUrl);

		// Records 2 and 3 hold the skin; clearRecords deletes them and leaves record 1, the
		// settings, intact.
		store.saveRecord(new byte[] {1}, 2);
		store.saveRecord(new byte[] {2}, 3);
		assertEquals(3, store.getRecordCount());
		store.clearRecords();
		assertEquals(1, store.getRecordCount());
		loaded.load();
		assertEquals("PC", loaded.deviceName);

		// Text in record 2 is parsed as skin properties when the skin is loaded from the store.
		store.saveRecord("skinname: y".getBytes(), 2);
		store.saveRecord(new byte[] {2}, 3);
		store.loadSkinProperties(true);
		assertEquals("y", store.getSkinString("skinname", 0));
		// Clears again, so the store holds only the settings for the later tests.
		store.clearRecords();
		assertEquals(1, store.getRecordCount());
	}

	@Test
	public void d3MenuAfterAnEmptyMenuKeepsAllEntries() {
		// One menu object is reused, and each showItems replaces the previous entries; an empty or
		// shorter earlier list must not cut entries from the next one.
		ListMenu menu = new ListMenu(midlet);
		menu.showItems(new String[0], null, "None");
		menu.showItems(new String[] {"a"}, null, "One");
		menu.showItems(new String[] {"b", "c"}, null, "Two");
		assertArrayEquals(new String[] {"b", "c"}, items(awaitList("Two", "c")));
	}

	@Test
	public void d2PropertiesFormat() throws Exception {
		// parseProperties is private and static, so it is invoked with a null target.
		Method parse = SettingsStore.class.getDeclaredMethod("parseProperties", InputStreamReader.class);
		parse.setAccessible(true);
		Hashtable table = (Hashtable) parse.invoke(null, new InputStreamReader(new ByteArrayInputStream(
			"Audio-Ext: mp3 wav\r\n\nskin-name: x\nlast: 1 2 3".getBytes())));
		// Three keys: the empty line and the \r are skipped, keys are lower-cased and each value
		// is split at spaces into an array.
		assertEquals(3, table.size());
		assertArrayEquals(new String[] {"mp3", "wav"}, (String[]) table.get("audio-ext"));
		assertArrayEquals(new String[] {"x"}, (String[]) table.get("skin-name"));
		assertArrayEquals(new String[] {"1", "2", "3"}, (String[]) table.get("last"));
	}

	@Test
	public void e1EventQueueOrdersDropsTwinsAndRefusesOverflow() throws Exception {
		final Vector errors = new Vector();
		// A JBMidlet built outside the emulator, whose showError only records the message, so
		// errors can be counted.
		JBMidlet midlet = new JBMidlet() {
			public void showError(String message, Displayable target, boolean fatal) {
				errors.addElement(message);
			}
		};
		final Vector codes = new Vector();
		final Object gate = new Object();
		EventQueue queue = new EventQueue(midlet);
		// The listener records each code; on code 99 it waits on gate, holding the dispatch thread
		// so that the later posts pile up in the queue.
		queue.addListener(new EventListener() {
			public void receiveEvent(EventQueue q, Event event) {
				synchronized (gate) {
					codes.addElement(new Integer(event.code));
					if (event.code == 99) {
						try {
							gate.wait();
						} catch (InterruptedException e) {
						}
					}
				}
			}
		});
		queue.post(new Event(midlet, 3, 99));
		// Waits until 99 is being dispatched; its wait releases gate, so the block below can take
		// it.
		while (codes.isEmpty()) {
			Thread.sleep(10);
		}
		synchronized (gate) {
			queue.post(new Event(midlet, 3, 1));
			queue.post(new Event(midlet, 3, 28));
			queue.post(new Event(midlet, 3, 2));
			queue.post(new Event(midlet, 3, 8));   // ahead of the head event
			queue.post(new Event(midlet, 3, 28));  // removes its queued twin
			queue.post(new Event(midlet, 1, 10));
			queue.post(new Event(midlet, 1, 10));  // code 10 of any type too
			queue.post(new Event(midlet, 2, 5));
			queue.post(new Event(midlet, 2, 5));   // other events are kept
			// Ten events now wait: 8, 1, 2, 28, 10, 5, 5, 20, 21 and 22.
			for (int i = 20; i < 23; i++) {
				queue.post(new Event(midlet, 2, i));
			}
			assertEquals(0, errors.size());
			// The eleventh is refused with an error instead of being queued.
			queue.post(new Event(midlet, 2, 30));
			assertEquals(1, errors.size());
			assertEquals("Too many requests", errors.elementAt(0));
			// Releases the listener, and the queue dispatches the rest.
			gate.notifyAll();
		}
		while (codes.size() < 11) {
			Thread.sleep(10);
		}
		// Gives any event beyond the expected eleven time to arrive, so the size check below would
		// see it.
		Thread.sleep(100);
		// 8 jumped ahead, the later 28 replaced the earlier one and runs after 2, one of the two
		// code 10 events is gone, and both 5s stay.
		int[] expected = {99, 8, 1, 2, 28, 10, 5, 5, 20, 21, 22};
		assertEquals(expected.length, codes.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], ((Integer) codes.elementAt(i)).intValue());
		}
	}

	@Test
	public void e2SortPutsFilesLastByNameAndFilterKeepsKnownExtensions() {
		// Types as the sorted result bears out: the type 0 entry comes first, and types 1 and 3
		// sort together ahead of the type 2 files.
		FileNode dir = new FileNode(null, 1, "C:\\music", null);
		String[] names = {"b.MP3", "Zed", "a.doc", "..", "A.wav", "alpha", "ab"};
		int[] types = {2, 3, 2, 0, 2, 1, 2};
		for (int i = 0; i < names.length; i++) {
			dir.addChild(new FileNode(dir, types[i], "C:\\music\\" + names[i], null));
		}
		dir.sortChildren();
		// Within each group names compare regardless of case: alpha before Zed, and a.doc, A.wav,
		// ab, b.MP3.
		assertArrayEquals(new String[] {"..", "alpha", "Zed", "a.doc", "A.wav", "ab", "b.MP3"}, names(dir));
		Vector extensions = new Vector();
		extensions.addElement("mp3");
		extensions.addElement("wav");
		// Only a.doc is removed; b.MP3 stays with "mp3" listed, so the extension check ignores
		// case.
		dir.filterChildren(extensions);
		assertArrayEquals(new String[] {"..", "alpha", "Zed", "A.wav", "ab", "b.MP3"}, names(dir));
	}

	static String[] names(FileNode node) {
		// Child names in order, as getChildName gives them.
		String[] names = new String[node.getChildCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = node.getChildName(i);
		}
		return names;
	}

	/** Runs a private reader of a PlayerController on the given answer bytes. */
	static Object read(String reader, String answer) throws Exception {
		// Built with a null MIDlet; its transport gets an in-memory answer stream and an output
		// stream that nobody reads.
		PlayerController controller = new PlayerController(null);
		// ISO-8859-1 turns each char into one byte, so octal escapes above 127 reach the reader
		// unchanged.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(answer.getBytes("ISO-8859-1")));
		Object transport = getField(controller, "transport");
		setField(transport, "input", in);
		setField(transport, "output", new DataOutputStream(new ByteArrayOutputStream()));
		Method method;
		Object[] args;
		if (reader.equals("checkHandshake")) {
			method = PlayerController.class.getDeclaredMethod(reader, DataInputStream.class);
			args = new Object[] {in};
		} else if (reader.equals("readDirectory")) {
			method = PlayerController.class.getDeclaredMethod(reader, byte[].class, byte[].class);
			// readDirectory takes the request bytes and a second array, here null; the other
			// readers get INFO's request bytes.
			args = new Object[] {"LIST".getBytes(), null};
		} else {
			method = PlayerController.class.getDeclaredMethod(reader, byte[].class);
			args = new Object[] {"INFO".getBytes()};
		}
		method.setAccessible(true);
		try {
			return method.invoke(controller, args);
		} catch (InvocationTargetException e) {
			// A reader that throws yields its exception's message, which c3 compares.
			return e.getCause().getMessage();
		}
	}

	static Object getField(Object target, String name) throws Exception {
		// Looks only at fields declared by the object's own class, not at inherited ones.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	static void setField(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	static JBMidlet startMidlet() throws Exception {
		// Remembers the current MIDlet, so that the restart in b5 waits for a new one and not the
		// old.
		Object before = org.microemu.MIDletBridge.getCurrentMIDlet();
		// Headless MicroEmulator with file-backed record stores and the file system API, loading
		// JBMidlet from the test class path.
		org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "file",
			"--impl", "org.microemu.cldc.file.FileSystem", "JBMidlet"});
		long end = System.currentTimeMillis() + 20000;
		// Polls for up to 20 s; on timeout it returns whatever MIDlet is current.
		while (!(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof JBMidlet && org.microemu.MIDletBridge.getCurrentMIDlet() != before)
			&& System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return (JBMidlet) org.microemu.MIDletBridge.getCurrentMIDlet();
	}

	static void startServer() throws Exception {
		// Runs PlayerServer.java from source, with this JVM's java and class path, serving the
		// music folder.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"stubs/PlayerServer.java", music.getPath()).redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Drains the server output into serverLines until the process ends; a read error is
		// recorded as a line too.
		new Thread() {
			public void run() {
				try {
					for (String line; (line = out.readLine()) != null; ) {
						serverLines.add(line);
					}
				} catch (Exception e) {
					serverLines.add(e.toString());
				}
			}
		}.start();
		// Returns once the server prints its serving line.
		serverSays("serving");
	}

	static void sized(String name, int size) throws Exception {
		RandomAccessFile file = new RandomAccessFile(new File(music, name), "rw");
		file.setLength(size);
		file.close();
	}

	static byte[] randomBytes(int size) {
		byte[] bytes = new byte[size];
		// A fixed seed gives the same bytes each run.
		new java.util.Random(1).nextBytes(bytes);
		return bytes;
	}

	/** Waits for the stand-in's next line that starts with the request. */
	static String serverSays(String request) {
		// Waits up to 30 s; lines that don't match are passed over and never looked at again.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			synchronized (serverLines) {
				for (; seen < serverLines.size(); seen++) {
					if (serverLines.get(seen).startsWith(request)) {
						// Returns the match and moves the cursor past it.
						return serverLines.get(seen++);
					}
				}
			}
			sleep();
		}
		throw new AssertionError("server did not answer " + request + ": " + serverLines);
	}

	static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits for the screen of the title; a null title is the player screen. */
	static Displayable await(String title) {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			Displayable d = current();
			// d may be null before the first screen is set.
			if (d != null && (title == null ? d instanceof PlayerCanvas : title.equals(d.getTitle()))) {
				return d;
			}
			sleep();
		}
		throw new AssertionError("no screen " + title + ", showing " + current() + " " + current().getTitle());
	}

	static javax.microedition.lcdui.List awaitList(String title, String item) {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// The title can appear before the list is filled, so the list is checked again until
			// it holds the item.
			Displayable d = await(title);
			if (d instanceof javax.microedition.lcdui.List && Arrays.asList(items((javax.microedition.lcdui.List) d)).contains(item)) {
				return (javax.microedition.lcdui.List) d;
			}
			sleep();
		}
		throw new AssertionError("no " + item + " in " + title);
	}

	static String[] items(Displayable d) {
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) d;
		String[] items = new String[list.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = list.getString(i);
		}
		return items;
	}

	/** Chooses an entry of a menu as the user does. */
	static void select(String title, String item) {
		javax.microedition.lcdui.List list = awaitList(title, item);
		// Marks the item as chosen before sending SELECT, as a press on an implicit list does.
		list.setSelectedIndex(Arrays.asList(items(list)).indexOf(item), true);
		midlet.commandAction(JBMidlet.CMD_SELECT, list);
	}

	/** Waits until the texts the player screen draws, each ended by |, hold the expected. */
	static void awaitScreen(String expected) {
		String shown = "";
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// Each round paints the current canvas into a Graphics that only records text, so the
			// check sees exactly what paint would draw.
			final StringBuffer texts = new StringBuffer();
			((PlayerCanvas) await(null)).paint(new Graphics() {
				public void drawString(String text, int x, int y, int anchor) {
					texts.append(text).append('|');
				}

				public void setColor(int rgb) {
				}

				public void fillRect(int x, int y, int width, int height) {
				}

				public void drawImage(javax.microedition.lcdui.Image image, int x, int y, int anchor) {
				}
			});
			shown = texts.toString();
			// A substring check, so expected may be any run of texts, such as "Shuffle Repeat".
			if (shown.indexOf(expected) > -1) {
				return;
			}
			sleep();
		}
		throw new AssertionError("screen shows " + shown + ", not " + expected);
	}

	static void sleep() {
		try {
			// An interrupt only cuts the pause short; the caller's loop goes on.
			Thread.sleep(50);
		} catch (InterruptedException e) {
		}
	}
}
