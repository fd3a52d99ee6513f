/*
 * STAND-IN for the PC media player server that JBMidlet remote-controls.
 * The real server is not part of this project and can't be had; this small
 * player speaks the protocol PlayerController and JBMidlet write and read,
 * over BlueCove's emulated Bluetooth stack (SPP, UUID 0x1101). It plays no
 * sound (the sound device is not rebuilt) but keeps real player state and
 * serves the folder given on its command line as drive C:.
 *
 * Run: java -cp <bluecove and bluecove-emu jars> stubs/PlayerServer.java FOLDER
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class PlayerServer {
	private static final String AUDIO = ".mp3.wav.ogg.wma";

	private final File root;
	private final List<File> playlist = new ArrayList<File>();
	private final Random random = new Random();
	private int current = -1;
	private boolean playing;
	private boolean paused;
	private boolean stopAtEnd;
	private boolean shuffle;
	private boolean repeat;
	private int volume = 128;
	/** Elapsed milliseconds when the clock last started or stopped. */
	private long elapsed;
	/** Time the clock last started, while playing and not paused. */
	private long since;

	PlayerServer(File root) {
		this.root = root;
		File[] files = root.listFiles();
		java.util.Arrays.sort(files);
		for (File f : files) {
			if (isAudio(f)) {
				playlist.add(f);
			}
		}
		current = playlist.isEmpty() ? -1 : 0;
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
		// a PC keeps its Bluetooth address, so that the phone finds it again after a restart
		if (System.getProperty("bluecove.deviceAddress") == null) {
			System.setProperty("bluecove.deviceAddress", "00000000A0C1");
		}
		try {
			new Socket("localhost", 8090).close();
		} catch (IOException none) {
			com.intel.bluetooth.emu.EmuServer.main(new String[0]);
		}
		PlayerServer player = new PlayerServer(new File(args[0]).getCanonicalFile());
		LocalDevice.getLocalDevice();
		StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:1101;name=PlayerServer");
		System.out.println("serving " + player.root + " as C:, " + player.state());
		while (true) {
			StreamConnection connection = notifier.acceptAndOpen();
			System.out.println("phone connected");
			try {
				player.serve(new DataInputStream(connection.openInputStream()), new DataOutputStream(connection.openOutputStream()));
			} catch (EOFException e) {
				System.out.println("phone disconnected");
			} catch (IOException e) {
				System.out.println("phone disconnected: " + e.getMessage());
			}
			connection.close();
		}
	}

	private void serve(DataInputStream in, DataOutputStream out) throws IOException {
		byte[] name = new byte[4];
		while (true) {
			in.readFully(name);
			String command = new String(name, "US-ASCII");
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(answer);
			synchronized (this) {
				update();
				handle(command, in, data);
			}
			out.write(answer.toByteArray());
			out.flush();
			System.out.println(command + " -> " + state());
		}
	}

	private void handle(String command, DataInputStream in, DataOutputStream out) throws IOException {
		if (command.equals("CHCK")) {
			out.writeByte('Y');
		} else if (command.equals("INFO") || command.equals("INF2")) {
			File track = current < 0 ? null : playlist.get(current);
			out.writeBytes("INFOACK");
			out.writeByte((playing ? 1 : 0) | (paused ? 2 : 0));
			out.writeInt(track == null ? 0 : length(track));
			out.writeInt((int) (elapsed / 1000));
			out.writeByte(shuffle ? 1 : 0);
			out.writeByte(repeat ? 1 : 0);
			out.write((track == null ? "" : title(track)).getBytes("UTF-8"));
			out.writeByte(0);
		} else if (command.equals("GVOL")) {
			out.writeBytes("GVOLACK");
			out.writeByte(volume);
		} else if (command.equals("VOLM")) {
			volume = in.readUnsignedByte();
		} else if (command.equals("PLST")) {
			out.writeBytes("PLSTACK");
			out.writeShort(current);
			for (File f : playlist) {
				out.write((toPath(f) + "\n" + length(f) + "," + title(f) + "\n").getBytes("UTF-8"));
			}
			out.writeByte(0);
		} else if (command.equals("SLCT")) {
			int index = in.readUnsignedShort();
			if (index < playlist.size()) {
				play(index);
			}
		} else if (command.equals("LADD")) {
			File f = toFile(readPath(in));
			if (f.isFile()) {
				playlist.add(f);
			}
		} else if (command.equals("RMAL")) {
			playlist.clear();
			current = -1;
			stop();
		} else if (command.equals("STRT")) {
			if (current < 0 && !playlist.isEmpty()) {
				current = 0;
			}
			if (current > -1) {
				setClock(true, false);
			}
		} else if (command.equals("PAUS")) {
			if (playing) {
				setClock(true, !paused);
			}
		} else if (command.equals("STOP") || command.equals("FADE")) {
			stop();
		} else if (command.equals("NEXT")) {
			skip(1);
		} else if (command.equals("PREV")) {
			skip(-1);
		} else if (command.equals("FFWD") || command.equals("RWND")) {
			if (current > -1) {
				long step = command.equals("FFWD") ? 10000 : -10000;
				elapsed = Math.max(0, Math.min(length(playlist.get(current)) * 1000L, elapsed + step));
				since = System.currentTimeMillis();
			}
		} else if (command.equals("STEN")) {
			stopAtEnd = true;
		} else if (command.equals("SHFL")) {
			shuffle = !shuffle;
		} else if (command.equals("REPT")) {
			repeat = !repeat;
		} else if (command.equals("LIST")) {
			list(out, root, "C:", 0x00);
		} else if (command.equals("DLST")) {
			String path = readPath(in);
			list(out, toFile(path), path, 0x01);
		} else if (command.equals("DOWN")) {
			File f = toFile(readPath(in));
			out.writeBytes("DOWNACK");
			FileInputStream file = new FileInputStream(f);
			byte[] buffer = new byte[4096];
			for (int n; (n = file.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			file.close();
		} else if (command.equals("SHUT")) {
			System.out.println("SHUT -> the PC would shut down now");
			System.exit(0);
		} else {
			System.out.println("unknown request " + command);
		}
	}

	/** Writes a directory listing: the folder, then its entries one level deep. */
	private static void list(DataOutputStream out, File dir, String name, int flags) throws IOException {
		out.writeBytes("LISTACK");
		out.writeByte(flags);
		out.writeBytes(name);
		out.writeByte(0);
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			out.writeByte((i == 0 ? 0x10 : 0x30) | (files[i].isDirectory() ? 3 : 2));
			out.writeBytes(files[i].getName());
			out.writeByte(0);
		}
		out.writeByte(0xF0);
	}

	/** Moves the track clock on, going to the next track at the end of one. */
	private void update() {
		long now = System.currentTimeMillis();
		if (playing && !paused) {
			elapsed += now - since;
			since = now;
		}
		for (long end; playing && !paused && elapsed >= (end = length(playlist.get(current)) * 1000L); ) {
			long over = elapsed - end;
			int next = stopAtEnd ? -1 : nextIndex(1);
			stopAtEnd = false;
			if (next < 0) {
				stop();
			} else {
				current = next;
				elapsed = over;
			}
		}
	}

	private int nextIndex(int step) {
		if (playlist.isEmpty()) {
			return -1;
		}
		if (shuffle) {
			return random.nextInt(playlist.size());
		}
		int next = current + step;
		if (next < 0 || next >= playlist.size()) {
			return repeat ? (next + playlist.size()) % playlist.size() : -1;
		}
		return next;
	}

	private void skip(int step) {
		int next = nextIndex(step);
		if (next > -1) {
			current = next;
			elapsed = 0;
			since = System.currentTimeMillis();
		}
	}

	private void play(int index) {
		current = index;
		elapsed = 0;
		setClock(true, false);
	}

	private void stop() {
		elapsed = 0;
		setClock(false, false);
	}

	private void setClock(boolean playing, boolean paused) {
		this.playing = playing;
		this.paused = paused;
		since = System.currentTimeMillis();
	}

	private String state() {
		return (playing ? paused ? "paused" : "playing" : "stopped")
			+ " track " + (current + 1) + "/" + playlist.size()
			+ (current < 0 ? "" : " \"" + title(playlist.get(current)) + "\" " + elapsed / 1000 + "/" + length(playlist.get(current)) + "s")
			+ " volume " + volume + " shuffle " + (shuffle ? "on" : "off") + " repeat " + (repeat ? "on" : "off");
	}

	private static String readPath(DataInputStream in) throws IOException {
		byte[] path = new byte[in.readUnsignedShort()];
		in.readFully(path);
		return new String(path, "UTF-8");
	}

	/** C:\a\b.mp3 is FOLDER/a/b.mp3. */
	private File toFile(String path) {
		return new File(root, path.substring(2).replace('\\', File.separatorChar));
	}

	private String toPath(File f) {
		return "C:" + f.getPath().substring(root.getPath().length()).replace(File.separatorChar, '\\');
	}

	private static boolean isAudio(File f) {
		String name = f.getName().toLowerCase();
		return f.isFile() && name.length() > 4 && AUDIO.indexOf(name.substring(name.length() - 4)) > -1;
	}

	private static String title(File f) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** Length in seconds: a WAV header's data size and byte rate, else the size at 128 kbit/s. */
	private static int length(File f) {
		try {
			RandomAccessFile file = new RandomAccessFile(f, "r");
			try {
				byte[] tag = new byte[4];
				file.readFully(tag);
				if (new String(tag, "US-ASCII").equals("RIFF")) {
					int byteRate = 0;
					file.seek(12);
					while (file.getFilePointer() + 8 <= file.length()) {
						file.readFully(tag);
						int size = Integer.reverseBytes(file.readInt());
						String chunk = new String(tag, "US-ASCII");
						if (chunk.equals("fmt ")) {
							file.skipBytes(8);
							byteRate = Integer.reverseBytes(file.readInt());
							file.skipBytes(size - 12);
						} else if (chunk.equals("data") && byteRate > 0) {
							return (int) Math.max(1, (size & 0xFFFFFFFFL) / byteRate);
						} else {
							file.skipBytes(size);
						}
					}
				}
			} finally {
				file.close();
			}
		} catch (IOException e) {
			// not a readable WAV file: fall back to its size
		}
		return (int) Math.max(1, f.length() / 16000);
	}
}
