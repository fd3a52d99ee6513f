import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Bluetooth manager class responsible for searching
 * and connecting to remote servers.
 */
public final class BluetoothManager implements DiscoveryListener {
	/** Event listener. */
	private EventListener listener;

	/** List of bluetooth devices. */
	private Vector devices;
	
	/** Mapping of service URLs per device. */
	public Hashtable serviceUrls;
	
	/** Our UUID we're looking for. */
	private final static UUID[] serviceUuids = {new UUID(0x1101)};
	
	/** Our attributes (service name attribute). */
	private final static int[] attributes = { 0x0100 };
	
	/** Connection input stream. */
	private DataInputStream input;
	
	/** Current array index we're searching. */
	private int searchIndex;

	/** Connection to remote server. */
	private StreamConnection connection;
	
	/** Connection output stream. */
	private DataOutputStream output;
	
	/** Bluetooth discovery agent. */
	private DiscoveryAgent agent;
	
	/** Transaction id of the current service search. */
	private int transId;
	
	/**
	 * Creates a new instance of a Bluetooth manager.
	 * 
	 * @param listener Event listener
	 */
	public BluetoothManager(EventListener listener) {
		// Vectors and the Hashtable are created once here; later discoveries only clear them, so
		// references held elsewhere stay valid.
		this.listener = listener;
		devices = new Vector();
		serviceUrls = new Hashtable();
	}
	
	/**
	 * Starts discovery process.
	 * 
	 * @param useCached If to use cached devices
	 * @throws BluetoothStateException If Bluetooth stack is
	 * 		   not currently powered on
	 */
	public void startDiscovery(boolean useCached) throws BluetoothStateException {
		RemoteDevice[] array;
		
		// Both collections are emptied so that results from an earlier discovery never mix with
		// this one.
		devices.removeAllElements();
		serviceUrls.clear();
		agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		// Devices the stack already knows are added first. retrieveDevices returns null when there
		// are none, which is why the loop checks for null.
		array = agent.retrieveDevices(DiscoveryAgent.CACHED);
		
		for (int i=0; array != null && i < array.length; ++i) {
			devices.addElement(array[i]);
		}
		
		// No inquiry runs in this case. Service search starts at once, over the cached devices
		// only.
		if (useCached) {
			inquiryCompleted(INQUIRY_COMPLETED);
		}
		else {
			// Inquiry results are appended after the cached ones, so a device that is both cached
			// and found is listed and searched twice.
			agent.startInquiry(DiscoveryAgent.GIAC, this);
		}
	}
	
	/**
	 * Device was discovered.
	 * 
	 * @param device Device discovered
	 * @param deviceClass Devices class
	 */
	public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
		devices.addElement(device);
	}
	
	/**
	 * Services discovered on remote device.
	 * 
	 * @param transId Transaction id
	 * @param servRecord Service records discovered
	 */
	public void servicesDiscovered(int transId, ServiceRecord[] servRecord) {
		for (int i=0; i < servRecord.length; ++i) {
			 try {
				 String name = servRecord[i].getHostDevice().getFriendlyName(false);
				 // The key is the friendly name, so the last record wins when names repeat.
				 // connect looks up the URL by this same name.
				 serviceUrls.put(name, servRecord[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
			 }
			 catch(IOException e) {
				 // A record whose name cannot be read is reported and skipped, and the remaining
				 // records are still stored.
				 listener.receiveEvent(null, new Event(this, 2, 7, e.getMessage()));
			 }
		}
	}
	
	/**
	 * Search is completed on remote device.
	 * 
	 * @param transId Transaction Id 
	 * @param respCode Response code
	 */
	public void serviceSearchCompleted(int transId, int respCode) {
		// Every completion moves on to the next device, whatever the response code. This chains
		// the searches one at a time.
		searchNextService();
	}
	
	/**
	 * Inquiry completed.
	 * 
	 * @param discType Discovery type
	 */
	public void inquiryCompleted(int discType) {
		// A terminated inquiry empties the list, so searchNextService reports completion at once
		// without searching.
		if (discType == INQUIRY_TERMINATED) {
			devices.removeAllElements();
		}
		searchIndex = 0;
		searchNextService();
	}
	
	/**
	 * Initiates search for next service.
	 */
	private void searchNextService() {
		try {
			agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			if (searchIndex < devices.size()) {
				// The post-increment means the next completion continues with the following
				// device.
				transId = agent.searchServices(attributes, serviceUuids, (RemoteDevice)devices.elementAt(searchIndex++), this);
			}
			else {
				// Reached when every device has been searched, or when the list is empty.
				listener.receiveEvent(null, new Event(this, 2, 6));
			}
		}
		catch(BluetoothStateException e) {
			// No search was started, so no completion callback will follow and the chain ends
			// here.
			listener.receiveEvent(null, new Event(this, 2, 7, e.getMessage()));
		}
	}
	
	/**
	 * Connect to remote server.
	 * 
	 * @param deviceName Friendly name of the device whose service to connect to
	 * @throws IOException If unable to connect to service
	 */
	public void connect(String deviceName) throws IOException {
		// deviceName must be a key stored by servicesDiscovered during the latest discovery.
		connection = (StreamConnection)Connector.open((String)serviceUrls.get(deviceName));
		input = connection.openDataInputStream();
		output = connection.openDataOutputStream();
	}
	
	/**
	 * Sends request to remote server.
	 * 
	 * @param bytes Request bytes
	 * @return Data input stream for reading response
	 * @throws IOException If unable to read data
	 */
	public DataInputStream sendRequest(byte[] bytes) throws IOException {
		return sendRequest(bytes, null);
	}
	
	/**
	 * Sends request to remote server.
	 * 
	 * @param bytes Request bytes
	 * @param moreBytes More bytes to send
	 * @return Data input stream for reading response
	 * @throws IOException If unable to read data
	 */
	public synchronized DataInputStream sendRequest(byte[] bytes, byte[] moreBytes) throws IOException {
		// Synchronized so that concurrent requests never interleave their bytes. Both parts go out
		// before a single flush. connect must have been called first.
		output.write(bytes, 0, bytes.length);
		
		if (moreBytes != null) {
			output.write(moreBytes, 0, moreBytes.length);
		}
		
		output.flush();

		// The returned stream is shared by all requests, and it is read outside this lock.
		return input;
	}

	/**
	 * Cancel current discovery process.
	 */
	public void cancelDiscovery() {
		// Clearing first means a search completion that arrives later finds no devices and reports
		// completion.
		devices.removeAllElements();
		if (agent != null) {
			// Both cancels are issued whichever phase is active. transId belongs to the last
			// search started.
			agent.cancelInquiry(this);
			agent.cancelServiceSearch(transId);
		}
	}
	
	/**
	 * Closes connection.
	 */
	public void close() {
		// Each stream is closed in its own try, so one failure still lets the others close.
		try {
			if (output != null) {
				output.close();
			}
		}
		catch(IOException e) { }

		try {
			if (input != null) {
				input.close();
			}
		}
		catch(IOException e) { }
		
		try {
			if (connection != null) {
				connection.close();
			}
		}
		catch(IOException e) { }
	}
}
