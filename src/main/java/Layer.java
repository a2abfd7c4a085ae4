/**
 * One layer of a map dump, as Viewport.load reads it: packed object records in data, their
 * 16-bit offsets in offsets, and an optional tile-region index in regions. kind 2 is a text layer.
 */
public final class Layer {

	public byte scale;
	public byte kind;
	public byte imageIndex;
	public byte nameIndex;
	public short tileWidth;
	public short tileHeight;
	public byte[] data;
	public byte[] offsets;
	public byte[] regions;

	public Layer()
	{
	}
}
