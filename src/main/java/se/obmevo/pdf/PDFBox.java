package se.obmevo.pdf;

/**
 * The page boxes of a PDF.
 */
public enum PDFBox
{
	ART_BOX("ArtBox"),
	BLEED_BOX("BleedBox"),
	CROP_BOX("CropBox"),
	MEDIA_BOX("MediaBox"),
	TRIM_BOX("TrimBox");

	private final String mstrValue;

	private PDFBox(String strValue)
	{
		mstrValue = strValue;
	}

	public String getValue()
	{
		return mstrValue;
	}

	/** Takes the value or the constant's name; TRIM_BOX for anything else. */
	public static PDFBox parse(String strValue)
	{
		for (PDFBox box : values())
			if (box.mstrValue.equalsIgnoreCase(strValue) || box.name().equalsIgnoreCase(strValue))
				return box;
		return TRIM_BOX;
	}
}
