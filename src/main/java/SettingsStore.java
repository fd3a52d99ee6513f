import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Implements a singleton that handles persistent and non-persistent
 * settings of the application. This class is responsible for storing
 * user settings into the record store and also reads in application 
 * properties and strings that are used by the application.
 */
public final class SettingsStore {
    /** Name of the record store used for storing/accessing records. */
    private String storeName = "jbse";

	/** If sound is enabled. */
	private boolean soundEnabled;
	
	/** If vibration is enabled. */
	private boolean vibrationEnabled;
	
	/** If notification is enabled. */
	public boolean notifyEnabled;
	
	/** Name of the device to connect to. */
	public String deviceName;
	
	/** Connection URL of the device's service. */
	public String serviceUrl;
	
	/** Application property settings. */
	private Hashtable appProperties;
	
	/** Skin property settings. */
	private Hashtable skinProperties;
	
	/** Icons in memory. */
	private Image[] icons;
	
	/** Singleton instance of the settings store. */
	private static SettingsStore instance;
	
	/**
	 * Creates a new settings store.
	 */
	private SettingsStore() {
	}
	
	/**
	 * Sets a flag to be persisted. An explicit call
	 * to {@link #save()} is required to actually save
	 * data to disk.
	 * 
	 * @param enable If flag is to be enabled
	 * @param sound If sound (<code>true</code>) or
	 * 		  vibration (<code>false</code>)
	 * 
	 * @see #save()
	 */
	public void setFlag(boolean enable, boolean sound) {
		// The flags are kept in memory only until save() is called.
		if (sound) {
			soundEnabled = enable;
		}
		else {
			vibrationEnabled = enable;
		}
	}

	/**
	 * Returns if the specified flag is enabled.
	 * 
	 * @param sound If sound (<code>true</code>) or
	 * 		  vibration (<code>false</code>)
	 * @return If flag is enabled (<code>true</code>) or
	 * 		   not (<code>false</code>)
	 * @see #setFlag(boolean, boolean)
	 */
	public boolean getFlag(boolean sound) {
		return sound ? soundEnabled : vibrationEnabled;
	}

	/**
	 * Saves settings out to persistent record store.
	 * 
	 * @throws IOException If unable to save (i.e. out of memory
	 * 		   or record store error)
	 */
	public void save() throws IOException {
	    RecordStore rs = null;
	    
	    try {
	    	// The store is created if missing. Record 1 holds these settings, record 2 the skin
	    	// properties and record 3 the skin image.
	    	rs = RecordStore.openRecordStore(storeName, true);
	    	
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // This field order is the record format, and load reads the same five fields in the
            // same order. Changing one without the other makes stored records unreadable.
            dos.writeBoolean(soundEnabled);
            dos.writeBoolean(vibrationEnabled);
            dos.writeBoolean(notifyEnabled);
            // writeUTF throws on a null string, so deviceName and serviceUrl must be set before
            // saving.
            dos.writeUTF(deviceName);
            dos.writeUTF(serviceUrl);
            byte[] saveData = baos.toByteArray();
            
            // In a new store the first record added gets id 1. Later saves overwrite id 1.
            if (rs.getNumRecords() < 1) {
            	rs.addRecord(saveData, 0, saveData.length);
            }
            else {
                rs.setRecord(1, saveData, 0, saveData.length);
            }
	    }
	    catch(Exception e) {
	    	// Every failure, including a null string, becomes this one message, and the cause is
	    	// dropped.
	    	throw new IOException("Unable to write data");
	    }
	    finally {
	    	try {	if (rs != null) rs.closeRecordStore(); } catch(RecordStoreNotOpenException ignore) { } catch(RecordStoreException ignore) { }
	    }
	}	

	/**
	 * Loads application and persisted settings.
	 * 
	 *@throws IOException If unable to load (i.e. out of memory
	 * 		   or record store error)
	 */
	public void load() throws IOException {
	    RecordStore rs = null;
	    // A missing resource fails here, outside the try, so the error is not wrapped into
	    // IOException.
	    appProperties = parseProperties(new InputStreamReader(getClass().getResourceAsStream("/application.txt")));
	    
	    try {
	    	rs = RecordStore.openRecordStore(storeName, true);
	    	
	    	if (rs.getNumRecords() < 1) {
	    		// On first run there is no record, so the flags stay false, the strings stay null,
	    		// and loading still succeeds.
	    		return;
	    	}
	    	
	    	byte[] settings = rs.getRecord(1);
	    	
            if (settings != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(settings);
                DataInputStream dis = new DataInputStream(bais);
                soundEnabled = dis.readBoolean();
                vibrationEnabled = dis.readBoolean();
                notifyEnabled = dis.readBoolean();
                deviceName = dis.readUTF();
                serviceUrl = dis.readUTF();
            }
	    }
	    catch(Exception e) {
	    	// With a truncated record, the fields read before the failure keep their new values.
	    	throw new IOException("Unable to load data");
	    }
	    finally {
	    	try {	if (rs != null) rs.closeRecordStore(); } 
	    	catch(RecordStoreNotOpenException e) { e.printStackTrace(); } 
	    	catch(RecordStoreException e) { e.printStackTrace(); }
	    }
	}
	
	/**
	 * Loads up the skin image.
	 * 
	 * @param fromStore If skin is loaded from record store
	 * 		  (<code>true</code>) or from resource
	 * 		  (<code>false</code>)
	 * @return The loaded skin image
	 * @throws IOException If unable to read skin image
	 */
	public Image loadSkinImage(boolean fromStore) throws IOException {
		if (fromStore) {
			byte[] imgData = readRecord(3);
			return Image.createImage(imgData, 0, imgData.length);
		}
		else {
			// The file name comes from the skin-name property: a value of x gives "/x.png".
			return Image.createImage(getClass().getResourceAsStream("/" + getAppString("skin-name", 0) + ".png"));
		}
	}
	
	/**
	 * Loads up the skin's properties.
	 * 
	 * @param fromStore If skin properties are loaded from
	 * 		  record store (<code>true</code>) or from 
	 * 		  resource (<code>false</code>)
	 * @throws IOException If unable to read skin properties
	 */
	public void loadSkinProperties(boolean fromStore) throws IOException {
		InputStreamReader reader = null;
		
		if (fromStore) {
			byte[] dataBytes = readRecord(2);
			
			// Record 2 uses the same text format as the skin resource and is read with the
			// platform's default encoding.
			reader = new InputStreamReader(new ByteArrayInputStream(dataBytes));
		}
		else {
			reader = new InputStreamReader(getClass().getResourceAsStream("/" + getAppString("skin-name", 0) + ".txt"));
		}
		
		skinProperties = parseProperties(reader);
	}
	
	/**
	 * Parses properties file data.
	 * 
	 * @param in Input properties data stream
	 * @return Hashtable containing parsed property-value pairs
	 * @throws IOException If unable to parse data
	 */
	private static Hashtable parseProperties(InputStreamReader in) throws IOException {
		// Each line is a key followed by space-separated values. The key loses its last character
		// and is lowercased, so "Color: 1 2" maps "color" to {"1", "2"}. A line closes only when a
		// control character follows a non-space character. Tabs count as control characters, a
		// doubled space adds an empty value, and a space just before the line end carries the
		// values on into the next line.
		Hashtable properties = new Hashtable();
		int data = 0;
		StringBuffer keyName = new StringBuffer();
		Vector list = new Vector();

		do {
            data = in.read();
            
            if (' ' == data || (keyName.length() > 0 && data < ' ')) {
            		list.addElement(keyName.toString());
            }
            
            if (keyName.length() > 0 && data < ' ') {
            	String key = (String)list.elementAt(0);
            	String propName = key.toLowerCase().substring(0, key.length() -1);
            	list.removeElementAt(0);
            	String[] values = new String[list.size()];
            	list.copyInto(values);
            	properties.put(propName.toLowerCase(), values);
            	list.setSize(0);
            }

            // Characters above space build the current token, and any other character resets it.
            if (data > ' ') { 
                keyName.append((char)data);
            }
            else {
            	keyName.setLength(0);
            }
        } while(data > -1);
		
		// The reader passed in is closed here.
		in.close();
		
		return properties;
	}
	
	/**
	 * Returns icons 14x14 in size.
	 * 
	 * @return Array of loaded icons
	 */
	public Image[] getIcons() {
		if (icons == null) {
			try {
				Image images = Image.createImage("/icons.png");
				// icons.png is a vertical strip of 14×14 tiles. A height of 70 gives 5 icons, and
				// rows beyond the last full tile are ignored.
				icons = new Image[images.getHeight() / 14];
				
				for (int y = 0, i = 0; i < icons.length; ++i, y +=14) {
					icons[i] = Image.createImage(images, 0, y, 14, 14, Sprite.TRANS_NONE);
				} 
			}
			catch(IOException ioe) { 
				//ignore - failed to load images
			}
		}
		
		return icons;
	}
	
	/**
	 * Parses an integer string array.
	 * 
	 * @param table Hashtable to parse values from
	 * @param key Key to parse property for
	 * @return Parsed integer array
	 */
	private static int[] parseIntArray(Hashtable table, String key) {
		// The key is lowercased to match the names stored by parseProperties. A missing key
		// throws, and so does a value that is not a number.
		String[] array = (String[])table.get(key.toLowerCase());
		int[] result = new int[array.length];
		
		for (int i=0; i < result.length; ++i) {
			result[i] = Integer.parseInt(array[i]);
		}
		
		return result;
	}
	
	/**
	 * Return integer array application property.
	 * 
	 * @param key Property key
	 * @return Integer array value
	 */
	public int[] getAppIntArray(String key) {
		return parseIntArray(appProperties, key);
	}

	/**
	 * Returns integer array skin property.
	 * 
	 * @param key Property key
	 * @return Integer array skin value
	 */
	public int[] getSkinIntArray(String key) {
		return parseIntArray(skinProperties, key);
	}
	
	/**
	 * Returns string skin property.
	 * 
	 * @param key Skin property key
	 * @param index Index of value to return for key
	 * @return Skin string property value
	 */
	public String getSkinString(String key, int index) {
		return lookupString(skinProperties, key, index);
	}

	/**
	 * Returns string array skin property.
	 * 
	 * @param key Skin property key
	 * @return String array property value
	 */
	public String[] getSkinArray(String key) {
		return (String[])skinProperties.get(key.toLowerCase());
	}

	/**
	 * Returns application string property.
	 * 
	 * @param key Property key
	 * @param index Value index to return
	 * @return Application property value
	 */
	public String getAppString(String key, int index) {
		return lookupString(appProperties, key, index);
	}
	
	/**
	 * Returns application string array property.
	 * 
	 * @param key Property key
	 * @return String array value
	 */
	public String[] getAppArray(String key) {
		return lookupArray(appProperties, key);
	}
	
	/**
	 * Looks up string property.
	 * 
	 * @param table Hashtable containing properties
	 * @param key Property key
	 * @param index Value index to return
	 * @return Property value
	 */
	private static String lookupString(Hashtable table, String key, int index) {
		// No lowercasing happens here, so callers must pass lowercase keys. A missing key or an
		// index past the end gives null.
		String[] array = (String[])table.get(key);
		String result = null;
		
		if (array != null && index < array.length) {
			result = array[index];
		}
		
		return result;
	}
	
	/**
	 * Looks up string array property.
	 * 
	 * @param table Hashtable containing properties
	 * @param key Property key
	 * @return String array value
	 */
	private static String[] lookupArray(Hashtable table, String key) {
		return (String[])table.get(key);
	}
	
	/**
	 * Returns singleton instance.
	 * 
	 * @return Singleton instance
	 */
	public static SettingsStore getInstance() {
		// Not synchronized.
		if (instance == null) {
			instance = new SettingsStore();
		}
		
		return instance;
	}
	
	/**
	 * Saves data to the specified record index.
	 * 
	 * @param data New record data
	 * @param index Record index
	 * @throws IOException If unable to open or close record
	 * 		   store or unable to save record
	 */
	public void saveRecord(byte[] data, int index) throws IOException {
	    RecordStore rs = null;
	    
	    try {
	    	// The store must already exist. Any index above the record count appends at the next
	    	// free id. With one record stored, saving at index 3 creates id 2.
	    	rs = RecordStore.openRecordStore(storeName, false);
	    	
	    	if (rs.getNumRecords() < index) {
	    		rs.addRecord(data, 0, data.length);
	    	}
	    	else {
	    		rs.setRecord(index, data, 0, data.length);
	    	}
		}
		catch (RecordStoreException e) {
			throw new IOException("Error accessing record store," + e.getMessage());
		}
		finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			}
			catch (RecordStoreException e) {
				// A failure on close replaces any exception already being thrown.
				throw new IOException("Error closing record store," + e.getMessage());
			}
		}
	}
	
	/**
	 * Returns number of stored records.
	 * 
	 * @return Number of stored records
	 * @throws IOException If unable to access record store
	 */
	public int getRecordCount() throws IOException {
	    RecordStore rs = null;
	    
	    try {
	    	rs = RecordStore.openRecordStore(storeName, false);
	    	int recordCount = rs.getNumRecords();
	    	rs.closeRecordStore();
	    	
	    	return recordCount;
		}
		catch (RecordStoreException e) {
			throw new IOException("Error accessing record store," + e.getMessage());
		}
	}
	
	/**
	 * Removes all records except the first one.
	 * 
	 * @throws IOException If unable to remove records
	 */
	public void clearRecords() throws IOException {
	    RecordStore rs = null;
	    
	    try {
	    	rs = RecordStore.openRecordStore(storeName, false);
	    	// Record 1 must exist, and its bytes are kept before the store is deleted.
	    	byte[] settings = rs.getRecord(1);
	    	rs.closeRecordStore();
	    	
	    	// a new store, so that the next records get ids 2 and 3 again
	    	RecordStore.deleteRecordStore(storeName);
	    	rs = RecordStore.openRecordStore(storeName, true);
	    	// The settings become the first record of the new store and get id 1 again.
	    	rs.addRecord(settings, 0, settings.length);
	    	
	    	rs.closeRecordStore();
		}
		catch (RecordStoreException e) {
			throw new IOException("Error accessing record store," + e.getMessage());
		}
	}
	
	/**
	 * Reads data from record index.
	 * 
	 * @param index Record index
	 * @return Record data
	 * @throws IOException If unable to read record
	 */
    private byte[] readRecord(int index) throws IOException {
	    RecordStore rs = null;

	    try {
	    	rs = RecordStore.openRecordStore(storeName, true);
	    	// A missing record surfaces as the wrapped IOException.
	    	byte[] data = rs.getRecord(index);
	    	rs.closeRecordStore();
	    	return data;
		}
		catch (RecordStoreException e) {
			throw new IOException("Unable to open record store," + e.getMessage());
		}
	}	
}
