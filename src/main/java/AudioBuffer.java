/**
 * Fields of a sound sample buffer; lastIndex -1 marks no index yet.
 */
public final class AudioBuffer {

	public int sampleRate;
	public byte channels;
	public short[] events;
	public byte[] data;
	public long position;
	public short lastIndex = -1;

}
