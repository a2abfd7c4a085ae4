/*
 * Bundles one lcdui Image with a Frame array, both exposed as public fields.
 */
import javax.microedition.lcdui.Image;

public final class ImageSet {

	public Image image;
	public Frame[] frames;

	private ImageSet()
	{
	}

	public ImageSet(Image image, Frame[] frames)
	{
		this.image = image;
		this.frames = frames;
	}
}
