package unnamed;

/**
 * WML event holder.
 * Keeps the event type and the document handle of its task.
 */
public final class WmlEvent {

	/** Event type name (e.g. "onenterforward") */
	public String name;

	/** Document handle of the task bound to this event */
	public int target = -1;

	/** Set to 1 when the event contains a refresh element */
	public int refresh = 0;

	/**
	 * target stays -1 and refresh stays 0 until the handler binds a task or sees a refresh
	 * element.
	 */
	public WmlEvent(String eventType) {
		name = eventType;
	}
}
