package se.obmevo.external;

import java.io.File;

/**
 * ImageMagick: its convert program, and identify beside it.
 */
public abstract class ImageMagick extends AbstractExternalTool
{
	protected ImageMagick()
	{
		super("imagemagick", "ImageMagick", "convert", "-version");
	}

	/**
	 * The identify program in the folder of the executable, or on the system path when no user
	 * path is set.
	 */
	public String getIdentifyPath()
	{
		String strPath = getUserExecutablePath();
		if (strPath == null || strPath.isEmpty() || new File(strPath).getParentFile() == null)
			return "identify";
		return new File(new File(strPath).getParentFile(), "identify").getPath();
	}
}
