import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Controller for the Player.
 * Responsible for maintaining the Bluethooth connection
 * and sending player commands to the player
 **/


public final class PlayerController implements EventListener { 
	private BluetoothManager transport;
	
	private EventQueue dispatcher; 
	
	/**
	 * 0 is disconnected, 1 is handshaking and 2 is connected; only 2 counts for isConnected().
	 */
	private int state;
	
	/**
	 * One 512-byte scratch buffer is shared by every reader below, so two commands must not run at
	 * the same time.
	 */
	private byte buffer[] = null;
	private StringBuffer textBuffer;
	
	private long lastActivity;
	public String deviceName;
	
	public boolean discovering;
	
	/**
	 * The array index is the command id that sendCommand switches on, so entries must not be
	 * reordered. "DOWN" appears at 3 (file download) and at 30 (skin download).
	 */
	public static final String COMMANDS[] = {
		"CHCK","DINF","DLST",
		"DOWN","FADE","FFWD",
		"FINF","GVOL","INFO",
		"INF2","LADD","LIST",
		"NEXT","PAUS","PLAY",
		"PLEN","PLST","PREV",
		"REPT","RMAL","RWND",
		"SHFL","SEEK","SHUT",
		"STEN","SLCT","STOP",
		"STRT","VOLM","VERS","DOWN"	 
	};
	
	public PlayerController(EventQueue dispatcher) {
		buffer = new byte[512];
		
		state = 0;
		transport = new BluetoothManager(this);
		
		this.dispatcher = dispatcher;
		
		textBuffer = new StringBuffer(30);
	}

	private void connect(String name) throws IOException {
		if (isConnected()) {
			throw new IOException("Device already connected");
		}
		transport.connect(name); 
		// State 1 lets the handshake through sendCommand's connection check. deviceName is set
		// only after the handshake succeeds.
		state = 1;
		/* handshake */
		sendCommand(0, null);
		deviceName = name;
		state = 2;
	}
	
	public final boolean isRecentlyActive() {
		// Every stream loop ends once 2000 ms pass with no bytes received.
		if (System.currentTimeMillis() - lastActivity < 2000) {
			return true;
		}
		return false;
	}
	
	private void reconnect() throws IOException {
		if (deviceName == null) {
			throw new IOException("No device set for reconnect");
		}
		connect(deviceName);
	}

	public final void startDiscovery(boolean useCached) throws IOException {
		discovering = true;
		try {
			transport.startDiscovery(useCached);
		}
		catch (BluetoothStateException bex) {
			throw new IOException(bex.getMessage());
		}
	}

	public final Hashtable getServiceUrls() {
		return transport.serviceUrls;
	}

	public final void cancelDiscovery() {
		transport.cancelDiscovery();
		discovering = false;
	}

	private void checkHandshake(DataInputStream in) throws IOException {
		in.readFully(buffer, 0, 1);
		if ('Y' != buffer[0]) {
			throw new IOException("No Protocol.\nBluetooth enabled ?");
		}
		postEvent(4, 12, null);
	}

	private void postEvent(int type, int code, Object obj) {
		dispatcher.post(new Event(this, type, code, obj));
	}
 
	/** 
	 * Sends a player command and processes the response
	 * 
	 * @param cid	Command ID
	 * @param arg	Additional parameter to be sent with the command
	 */	
	private void sendCommand(int cid, Object arg) throws IOException { 
		// State 1 is allowed here only so that the handshake (id 0) can be sent.
		if (!isConnected() && state != 1) {
			throw new IOException("Device not connected");
		}
		
		try {
			// An id outside 0..30 throws ArrayIndexOutOfBoundsException, which the IOException
			// handler below does not catch. Ids missing from the switch send nothing.
			byte[] request = COMMANDS[cid].getBytes();
			Object[] param = null;
	
			switch (cid) {
			case 4:
			case 5:
			case 10:
			case 12:
			case 13:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 23:
			case 24:
			case 25:
			case 26:
			case 28:
				transport.sendRequest(request, (byte[])arg);
			break;
	
			/* handshake: only the response is checked */
			case 0:
				checkHandshake(transport.sendRequest(request));
			break;
		
			case 3:
				param = (Object[])arg;
				String filePath = (String)param[0];
				saveFile(request, (byte[])param[1], filePath);
				dispatcher.post(new Event(this, 5, 3)); 
			break;
		
			case 27:
				transport.sendRequest(request, (byte[])arg);
				dispatcher.post(new Event(this, 5, 27));
			break;
	
			case 2: 
				FileNode root = readDirectory(request, (byte[])arg);
				dispatcher.post(new Event(this, 5, 2, root));
			break;
	
			case 11:
				FileNode listing = readDirectory(request, null);
				dispatcher.post(new Event(this, 5, 11, listing));
			break;
	
			case 16: 
				Vector list = readPlaylist(request);
				dispatcher.post(new Event(this, 5, 16, list));
			break;
	
			case 8: 
			case 9:
				// INF2 replies are posted with code 8, the same code as INFO.
				Hashtable ht = readPlayerInfo(request);
				dispatcher.post(new Event(this, 5, 8, ht));
			break;
	
			case 7:
				int volume = readVolume(request);
				dispatcher.post(new Event(this, 5, 7, new Integer(volume)));
			break;
		
			case 30: 
				downloadSkin(request, (byte[][])arg);
				dispatcher.post(new Event(this, 5, 30));
			break;
			 
			}
		}
		catch (IOException ioEx) {
			// Every IO failure reaches listeners with this one message, and the original cause is
			// dropped.
			throw new IOException("Please restart server.");
		}
	}
	 
	
	/**
	 * Reads the two skin files from the player and stores them
	 * in the settings records.
	 *
	 * @param request
	 * @param filePath paths of the two skin files
	 */
	
	private void downloadSkin(byte[] request, byte[][] filePath) throws IOException {   
	 	try {
			String skinname;
	 		
	       	for (int i = 0; i < 2 ; i++) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();  
	
				/* read record data from media player */  
				copyStream(transport.sendRequest(request, filePath[i]), out);  
				
				/* key file.. get theme name */
				if (i == 0) {
					// The first two bytes are skipped. The name is the text after the last
					// backslash, minus its last four characters; for example, "x\Skins\Blue.zip"
					// gives "Blue".
					String path = new String(filePath[i], 2, filePath[i].length-2);
					skinname = path.substring(path.lastIndexOf('\\') +1, path.length()-4); 
	 				out.write("\nskinname: ".getBytes());
					out.write(skinname.getBytes());
					out.write("\n".getBytes());
					out.flush();
				}
				
				/* write record data to phone */
				SettingsStore.getInstance().saveRecord(out.toByteArray(), i + 2);  
					
				out.close();
			} 
	 	}
		catch (Exception ex) {  
			// On any failure both records are cleared, so a half-downloaded skin is never kept.
			SettingsStore.getInstance().clearRecords();
		
			throw new IOException("Error downloading skin. " + ex.getMessage());
		} 
	} 
	 
	/**
	 * Reads a file from the player and writes it to a file on the phone
	 *
	 * @param request	Command to be sent
	 * @param path		Path of the file on the player
	 * @param filePath	Absolute file path of the file to be written
	 */ 
	private void  saveFile(byte[] request, byte[] path, String filePath) throws IOException {
		OutputStream out = null;
		FileConnection fc = null;
		 
		try {
			fc = (FileConnection) Connector.open(filePath, Connector.WRITE);
			fc.create();
			
			/* open output stream to file */
			out = fc.openOutputStream();  
		
			/* send download file to stream connection */ 
			copyStream(transport.sendRequest(request, path), out); 
		}
		catch(NullPointerException ex) {
			/* reported as a file access error */
			throw new SecurityException("");
		}
		finally {
			try {
				if (fc != null) {
					fc.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
                
	}
  
	private void copyStream(DataInputStream in, OutputStream out) throws IOException {
		// Replies start with the 7-byte "DOWNACK"; anything else aborts before the target is
		// written.
		in.readFully(buffer, 0, 7);
		lastActivity = System.currentTimeMillis();
		
		String ack = new String(buffer, 0, 7);
		if (!"DOWNACK".equals(ack)) {
			throw new IOException("Protocol Error");
		}
		
		int len = 0, length = 0;
		while (true) {
			/* wait for data while the player is still active */
			if (isRecentlyActive() && len < 1) {
				sleep(30);
				len = in.available(); 
				continue;
			} 
 
			if ((len = in.available()) > 0) {
				if (len > buffer.length) {
					len = buffer.length;
				}
				/* read data from media player */
				length = in.read(buffer, 0, len);
				lastActivity = System.currentTimeMillis();
			}
			
			if (len > 0) { 
				/* write data to output stream */
				out.write(buffer, 0, length);
				out.flush();
			} 
		 	if (!isRecentlyActive()) break;	
		}
	}
 
	/**
	 * Method that reads a directory listing of the player
	 * and creates a node structure from it.
	 * 
	 * @param request	Command to be sent
	 * @param filter	Additional parameter sent with the command
	 * @return			Root node of the listing
	 * @throws IOException
	 */
	private FileNode readDirectory(byte[] request, byte[] filter) throws IOException {
		FileNode root = null;  
		
		DataInputStream in;
		textBuffer.setLength(0);
		   
		in = transport.sendRequest(request, filter);

		// Eight bytes: the 7-byte "LISTACK" plus the flags byte of the first entry.
		in.readFully(buffer, 0, 8);
		lastActivity = System.currentTimeMillis();
		
		String ack = new String(buffer, 0, 7);
		if (!"LISTACK".equals(ack)) {
			throw new IOException("Protocol Error");
		} 
		
		boolean nameEnded = false;
		 
		// The high nibble is the entry type and 0xF0 ends the listing. Each entry is its name,
		// then a 0 byte, then the flags of the next entry.
		int flags = buffer[7];
		int len=0, count=0, length=0;

		while (true) {
			if (isRecentlyActive() && in.available() < 1) {
				sleep(50);
				continue;
			} 
		
			if ((len = in.available()) > 0) {
				if (len > buffer.length) {
					len = buffer.length;
				}
				
				/* read data from media player */
				count = in.read(buffer, 0, len);
				lastActivity = System.currentTimeMillis();
				
				/* build node structure from selected file buffer */  
				for (int i = 0; count > -1 && i < count; i++) { 
					// The byte after a 0 terminator is taken as the next entry's flags, not as
					// name text.
					if (nameEnded) { 
						// 0 starts a new top node, 16 and 32 descend into a new child, and 48 and
						// 64 climb out of type 64/32 nodes and add a sibling. The last two need an
						// existing node that has a parent.
						int type = flags & 0xF0;
						nameEnded = false;
						if (type == 0) {
							root = createNode(root, flags, textBuffer.toString());
						} else if (type == 16) {
							FileNode subnode = createNode(root, flags, textBuffer.toString());
							root.addChild(subnode);
							root = subnode;
						} else if (type == 32) { 
							FileNode subnode = createNode(root, flags, textBuffer.toString());
							root.addChild(subnode);
							root = subnode;
						} else if (type == 48) { 
							while (root.getType() == 64 || root.getType() == 32 ) {  
								root = root.parent;
							}
							FileNode subnode = createNode(root.parent, flags, textBuffer.toString());
							root.parent.addChild(subnode);
							root = subnode;
						} else if (type == 64) { 
							while (root.getType() == 64 || root.getType() == 32) {
								root = root.parent;
							}
							FileNode subnode = createNode(root.parent, flags, textBuffer.toString());
							root.parent.addChild(subnode);
							root = subnode;
						} 
						flags = buffer[i];
						if ((flags & 0xF0) == 0xF0) break;
						// The name total is capped at 64*1024 = 65536 characters.
						length += textBuffer.length();
						
						if (length > 64*1024) { // 64kb limit
							throw new IOException("Too many directory entries.");
						} 

						textBuffer.setLength(0);
					} 
					else if (buffer[i] == 0x00) {
						nameEnded = true;
						
					}
					else {
						textBuffer.append((char)buffer[i]);
					}
				}
			}
			if ((flags & 0xF0) == 0xF0) break;
			if (!isRecentlyActive()) break;
		}
		  

		/* return root node */
		while (root != null && root.parent != null) {
			root = root.parent;
		}
		return root;
	}
	
	private static FileNode createNode(FileNode node, int flags, String name) {
		// Low nibble 2 selects icon 11, otherwise icon 3.
		FileNode newNode = new FileNode(node, flags, name, ((flags&0x0F) == 2) ? SettingsStore.getInstance().getIcons()[11] : SettingsStore.getInstance().getIcons()[3]); 
		if (newNode.getType() == 0 || newNode.getFlags() == 2) {	
			return newNode; 
		}
		
		/* type = parent-folder */
		FileNode parent = new FileNode(newNode, 0, "..", SettingsStore.getInstance().getIcons()[3]);  
		newNode.addChild(parent);
		
		return newNode; 
	}
	/**
	 * Method reads the current playlist into a Vector.
	 * The first element is the number of songs in the list.
	 * 
	 * @param request command to be sent prior to reading
	 * @return Vector with playlist items
	 * @throws IOException
	 */
	private Vector readPlaylist(byte[] request) throws IOException { 
		DataInputStream in = transport.sendRequest(request); 

		/* read "PLSTACK" ack */
		in.readFully(buffer, 0, 7);
		lastActivity = System.currentTimeMillis();
		
		String ack = new String(buffer, 0, 7);
		if (!"PLSTACK".equals(ack)) {
			throw new IOException("Protocol Error");
		} 
		/* read # of songs in list */
		int size  = in.readShort();
		    
		int len = 0, length = 0;
		
		/* buffer playlist items */
		textBuffer.setLength(0);
		
		while (true) {
			if (isRecentlyActive() && in.available() < 1) {
				sleep(100);
				continue;
			}
			
			if ((len = in.available()) > 0) {
				if (len > buffer.length) {
					len = buffer.length;
				}
				/* read data from media player */
				length = in.read(buffer, 0, len); 
				lastActivity = System.currentTimeMillis();
				
				// The cap is checked before appending, so the text can exceed 65536 by up to 512
				// characters.
				if (textBuffer.length() >= 64*1024) { // 64kb buffer limit
					throw new IOException("Too many playlist entries.");
				}
				
				textBuffer.append(new String(buffer, 0, length)); 
			}
			// A chunk ending in a 0 byte marks the end of the list.
			if ((length > 0 && buffer[length-1] == 0) || !isRecentlyActive()) break;
		}
	   
		int breaks = 0;
		int entries = 0; 
		Vector items = new Vector();  
		items.addElement(new Integer(size));
		StringBuffer message = new StringBuffer(10);
		
		for (int i = 0; i < textBuffer.length(); i++) {
			if (textBuffer.charAt(i) == '\n') {
				breaks++;
				/* buffer song duration and filename */
				if (breaks == 2) {
					int index = 0;
					String line = message.toString();
					
					if (line.indexOf(',') > -1) {
						index = line.indexOf(',')+1;
					}
					items.addElement(++entries + "." + line.substring(index)); 
					breaks = 0;
				} 
				message.setLength(0); 
			} else {
				message.append(textBuffer.charAt(i));
			}
		} 
		return items;
	}
  

	/**
	 * Method reads the current player volume
	 * 
	 * @param request 
	 * @return Player Volume, -1 if the player refused
	 * @throws IOException
	 */
	private int readVolume(byte[] request) throws IOException {
		/* read "GVOLACK" ack */
		DataInputStream in = transport.sendRequest(request);
		in.readFully(buffer, 0, 7);

		// A refusal returns -1; otherwise the result is one unsigned byte, 0..255.
		if ("GVOLNAK".equals(new String(buffer, 0, 7))) {
			return -1;
		}  
		
		if (!"GVOLACK".equals(new String(buffer, 0, 7))) {
			throw new IOException("Invalid response");
		} 
		 
		return in.readUnsignedByte();
	}

	/**
	 * Method reads player information
	 * 
	 * @param request 
	 * @return	Hashtable containing player information
	 * @throws IOException
	 */
	private Hashtable readPlayerInfo(byte[] request) throws IOException {
		Hashtable ht = new Hashtable();
		int len = 0;

		DataInputStream in = transport.sendRequest(request);
		StringBuffer message = new StringBuffer(20);

		/* read "INFOACK" ack */
		in.readFully(buffer, 0, 7);

		if (!"INFOACK".equals(new String(buffer, 0, 7))) {
			throwProtocolError();
		}

		/* get player status */
		message.setLength(0);

		/* play-pause */
		len = in.readUnsignedByte();
		ht.put("PLAYSTATE", toBoolean(len & 1));  
		ht.put("PAUSE", toBoolean(len & 2));

		
		/* get length of song */
		len = in.readInt();
		ht.put("SONGLEN", new Integer(len));

		/* get current song position */
		len = in.readInt();
		ht.put("CURLEN", new Integer(len)); 

		/* read shuffle */
		len = in.readUnsignedByte();
		ht.put("SHFL", toBoolean(len & 1));

		/* read repeat */
		len = in.readUnsignedByte();
		ht.put("RPT", toBoolean(len & 1));

		// Chunks are read until one is shorter than 512 bytes. Stripping a trailing 0 from a full
		// chunk makes it 511 bytes and ends the loop.
		do {
			len = in.read(buffer);
			if (len < 0) {
				throwProtocolError();
			}
			
			if (buffer[len-1] == 0x0) {
				len--;
			}
			message.append(new String(buffer, 0, len));
		} while (len == buffer.length);

		ht.put("TNAME", message.toString()); 
		return ht;
	}

	private static Boolean toBoolean(int bits) {
		return new Boolean(bits > 0);
	}

	private static void throwProtocolError() throws IOException {
		throw new IOException("Protocol error");
	}
  
	private void runCommand(int cid, Object param) {  
		try {
			sendCommand(cid, param);
		} 
		catch(NullPointerException ex) {
			dispatcher.post(new Event(this, 4, 18, "Access Error.\nPlease restart"));
		}
		catch(SecurityException ex) {
			dispatcher.post(new Event(this, 4, 18, "Access Error.\nPlease restart"));
		} catch(IOException ex) {
			dispatcher.post(new Event(this, 4, 11, ex.getMessage()));

		}
               
	}
	 
		
	private void handleControl(int cid, Object param) { 
		try {
			switch (cid) {
			case 13:
				connect((String)param);
				break;
			case 19:
				reconnect();
				break;
			}
		}
		catch(SecurityException ex) {
			dispatcher.post(new Event(this, 4, 18, "Access denied, please restart"));
		}
		catch(IOException ioex) {
			ioex.printStackTrace(); 
			// reset keeps deviceName, so reconnect can still use it afterwards.
			reset();
		}
	}
		
	private void handleStateEvent(Event e) {
		switch (e.code) {
		case 6:  
			discovering = false;
			dispatcher.post(new Event(this, 4, 14));  
			break;
		case 7:	
			dispatcher.post(new Event(this, 4, 11));
			break;
		}
	} 

	public final void receiveEvent(EventQueue eventSystem, Event e) {
		// Events posted by this controller are passed straight on. Otherwise its own type 4
		// notices would be fed back into handleControl.
		if (e.source == this) {
			eventSystem.dispatch(e);
			return;
		}
		switch (e.type) {
		case 2:
			handleStateEvent(e);
			break;
		case 3:
			runCommand(e.code, e.data);
			break;
		case 4:
			handleControl(e.code, e.data);
			break;
		default:
			eventSystem.dispatch(e);
		}
	}  

	public final void reset() {
		state = 0;
		transport.close();  
		dispatcher.post(new Event(this, 4, 17));
	}

	public final boolean isConnected() {
		if (state == 2) return true;
		return false;
	}

	public final boolean hasDevice() {
		if (deviceName != null) return true;
		return false;
	}
	
	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		}
		catch (InterruptedException ex) {
			// The interrupt is swallowed, and polling loops keep running.
			ex.printStackTrace();		
		}
	}
}
