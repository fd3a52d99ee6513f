/**
 * Simple holder for a value with two integer parameters and an optional tag.
 */
public final class Event {

	public Object source;
	public int type;
	public int code;

	public Object data;

	public Event(Object value, int kind, int position) {
		this(value, kind, position, null);
	}
	
	public Event(Object value, int kind, int position, Object tag) {
		this.source = value;
		this.type = kind;
		this.code = position;
		this.data = tag;
	}

}
