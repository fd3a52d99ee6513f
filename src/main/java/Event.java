/**
 * Simple holder for a value with two integer parameters and an optional tag.
 */
public final class Event {

	public Object value;
	public int kind;
	public int position;

	public Object tag;

	public Event(Object value, int kind, int position) {
		this(value, kind, position, null);
	}
	
	public Event(Object value, int kind, int position, Object tag) {
		this.value = value;
		this.kind = kind;
		this.position = position;
		this.tag = tag;
	}

}
