/**
 * Listener interface where components are dispatched
 * when event are fired.
 */
public interface EventListener {
	/**
	 * Receives an event fired on the queue. If the queue
	 * parameter is null, then the queue was manually
	 * fired.
	 * 
	 * @param queue The event queue, or null
	 * @param event The fired event
	 */
	public void receiveEvent(EventQueue queue, Event event);
}
