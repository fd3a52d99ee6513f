import java.util.Vector;

/**
 * Event queue allowing processing of events.
 */
public final class EventQueue implements Runnable {
	/** If queue is still running or not. */
	private boolean running;
	
	/** List of listeners to receive events. */
	private static Vector listeners;
	
	/** Index of next listener to receive event. */
	private int nextListener;
	
	/** Event queue. */
	private Vector queue;
	
	/** MIDlet. */
	public JBMidlet midlet;
	
	/**
	 * Creates a new event queue.
	 * 
	 * @param midlet MIDlet
	 */
	public EventQueue(JBMidlet midlet) {
		this.midlet = midlet;
		running = true;
		// listeners is static but reset here, so a second queue drops the listeners registered
		// with the first.
		listeners = new Vector();
		queue = new Vector();
		
		// The dispatch thread starts at construction. running is never cleared in this class.
		new Thread(this, "EventQueue").start();
	}
	
	/**
	 * Adds an event listener.
	 * 
	 * @param listener Event listener
	 * @return Event queue
	 */
	public EventQueue addListener(EventListener listener) {
		listeners.addElement(listener);
		return this;
	}
	
	/**
	 * Posts an event into queue. If queue holds ten or
	 * more elements, an error is shown and the event is dropped.
	 * 
	 * @param event Event to post into queue
	 */
	public void post(Event event) {
		synchronized (queue) {
			// Duplicates are removed before the size check, so replacing an event can make room in
			// a full queue.
			removeDuplicate(event);
			if (queue.size() < 10) {
				enqueue(event);
				queue.notifyAll();
			}
			else {
				midlet.showError("Too many requests", null, true);
			}
		}
	}
	
	/**
	 * Removes any potential duplicate from queue.
	 * 
	 * @param event Event to test
	 */
	private void removeDuplicate(Event event) {
		// Runs only when more than one event is waiting. The older matching event is removed, and
		// the new one is queued in its place.
		if (queue.size() > 1 && 
			((event.type == 3 && event.code == 28) ||
			 event.code == 8 || event.code == 10)) { 
			removeMatching(event.type, event.code);
		}
	}
	
	/**
	 * Adds event to queue.
	 * 
	 * @param event Event to queue
	 */
	private void enqueue(Event event) {
		if (!queue.isEmpty() && event.type == 3) {
			switch(event.code) {
				// these codes are placed ahead of the current head event
				case 7:
				case 8:
				case 9:
					queue.insertElementAt(event, 0);
					break;
				default:
					queue.addElement(event);
					break;
			}
		}
		else {
			queue.addElement(event);
		}
	}
	
	/**
	 * Removes matching type event. If event is found, the
	 * event is removed and method returns.
	 * 
	 * @param type Event type to search for
	 * @param code Event code to search for
	 */
	private void removeMatching(int type, int code) {
		// Only the first match is removed.
		for (int i=0; i < queue.size(); ++i) {
			Event event = (Event)queue.elementAt(i);
			if (event.type == type && event.code == code) {
				queue.removeElementAt(i);
				return;
			}
		}
	}
	
	/**
	 * Clears event queue.
	 */
	public void clear() {
		synchronized (queue) {
			queue.removeAllElements();
		}
	}
	
	/**
	 * Returns if event queue is empty or not.
	 * 
	 * @return If event queue is empty
	 */
	public boolean isEmpty() {
		return queue.isEmpty();
	}
	
	/**
	 * Dispatches event to the next listener in line.
	 * @param event Event to dispatch
	 */
	public void dispatch(Event event) {
		// run calls this once per event. Later listeners receive the event only if an earlier one
		// calls dispatch again.
		if (nextListener < listeners.size()) {
			EventListener listener = (EventListener)listeners.elementAt(nextListener++);
			listener.receiveEvent(this, event);
		}
	}
	
	/**
	 * Thread run methods which polls and processes
	 * events.
	 */
	public void run() {
		while (running) {
			Event event = null;
			
			try {
				synchronized (queue) {
					if (queue.isEmpty()) {
						// post's notifyAll wakes this wait, and the loop then checks again.
						queue.wait();
					}
					else {
						event = (Event)queue.elementAt(0);
						queue.removeElementAt(0);
						nextListener = 0;
					}
				}
				
				// Dispatch happens outside the lock, so posting is not blocked while a listener
				// runs.
				if (event != null) {
					dispatch(event);
				}
			}
			catch(Exception e) {
				// A listener's exception is shown, and the loop keeps running.
				midlet.showError(e, null, true);
			}
		}
	}
}
