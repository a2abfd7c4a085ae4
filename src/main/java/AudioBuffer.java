/**
 * An animation track: events holds the offsets of its event records, packed in data; sampleRate
 * is the track length, channels the time step in version 1, position the start time, and
 * lastIndex the index of the LOCATOR event, -1 for none.
 */
public final class AudioBuffer {

	public int sampleRate;
	public byte channels;
	public short[] events;
	public byte[] data;
	public long position;
	public short lastIndex = -1;

}
