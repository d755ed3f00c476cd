package se.obmevo.external;

/**
 * The ExifTool program, which reads and writes XMP and other metadata.
 */
public abstract class ExifTool extends AbstractExternalTool
{
	protected ExifTool()
	{
		super("exiftool", "ExifTool", "exiftool", "-ver");
	}
}
