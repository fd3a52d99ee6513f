/**
 * An event: its source, type and code, and optional data.
 */
public final class Event {

	public Object source;
	public int type;
	public int code;

	public Object data;

	public Event(Object source, int type, int code) {
		// Data stays null unless the four-argument form is used.
		this(source, type, code, null);
	}
	
	public Event(Object source, int type, int code, Object data) {
		this.source = source;
		this.type = type;
		this.code = code;
		this.data = data;
	}

}
