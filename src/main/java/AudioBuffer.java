/**
 * An animation track: events holds the offsets of its event records, packed in data;
 * timeStep is the time step in version 1, and locatorIndex the index of the LOCATOR event, -1
 * for none.
 */
public final class AudioBuffer {

	public int length;
	public byte timeStep;
	public short[] events;
	public byte[] data;
	public long startTime;
	public short locatorIndex = -1;

}
