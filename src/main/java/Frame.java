/**
 * A rectangle: the source corner and size of an atlas frame, or a saved clip.
 */
public final class Frame {

	public int x;
	public int y;
	public int width;
	public int height;

	public Frame(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
