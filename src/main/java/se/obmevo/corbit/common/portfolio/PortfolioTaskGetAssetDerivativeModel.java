/*
 * Keeps the settings of a derivative download as text properties of the model, beside the asset
 * selection it inherits. Each enum getter parses the stored text and falls back to a fixed default
 * when the parse gives nothing: RGB, no compression, JPEG, big endian and the original as source.
 * Setters store the enum's value text, or its constant name for Endian, so what a setter writes is
 * what the matching getter reads back.
 */
package se.obmevo.corbit.common.portfolio;

import se.obmevo.Endian;

/**
 * Task that downloads derivatives of the selected assets, made by the server in the given format,
 * color mode, size, resolution and compression. Size and resolution may hold macros.
 */
public class PortfolioTaskGetAssetDerivativeModel extends PortfolioTaskAssetGeneralModel {
	private static final long	serialVersionUID		= 1L;
	private static final String	P_FILE_FORMAT			= "fileFormat";
	private static final String	P_COLORSPACE			= "colorspace";
	private static final String	P_RESIZE_WIDTH			= "resizeWidth";
	private static final String	P_RESIZE_HEIGHT			= "resizeHeight";
	private static final String	P_RESOLUTION			= "resolution";
	private static final String	P_ENDIAN				= "endian";
	private static final String	P_SOURCE				= "source";
	private static final String	P_COMPRESSION_TYPE		= "compressionType";
	private static final String	P_COMPRESSION_QUALITY	= "compressionQuality";

	public PortfolioAssetDerivativeColorspace getColorspace() {
		// When parse gives null for the stored text, RGB is returned, so callers never get null.
		PortfolioAssetDerivativeColorspace cs = PortfolioAssetDerivativeColorspace.parse(getModelProperty(P_COLORSPACE, ""));

		return cs == null ? PortfolioAssetDerivativeColorspace.RGB : cs;
	}

	public int getCompressionQuality() {
		try {
			// Quality is kept as decimal text, written by setCompressionQuality with
			// String.valueOf.
			return Integer.parseInt(getModelProperty(P_COMPRESSION_QUALITY, "80"));
		} catch (NumberFormatException e) {
			// Text that is no integer, e.g. "high", gives 80, the same as a missing property; the
			// number is not range-checked, so e.g. "150" comes back as 150.
			return 80;
		}
	}

	public PortfolioAssetDerivativeCompressionType getCompressionType() {
		// As with the colorspace, an unparsed value falls back to NONE rather than null.
		PortfolioAssetDerivativeCompressionType type = PortfolioAssetDerivativeCompressionType.parse(getModelProperty(P_COMPRESSION_TYPE, ""));

		return type == null ? PortfolioAssetDerivativeCompressionType.NONE : type;
	}

	public Endian getEndian() {
		// Only the exact text "LITTLE" gives little endian; empty text, "little" or anything else
		// gives BIG.
		return Endian.LITTLE.name().equals(getModelProperty(P_ENDIAN, "")) ? Endian.LITTLE : Endian.BIG;
	}

	public PortfolioAssetDerivativeFileFormat getFileFormat() {
		PortfolioAssetDerivativeFileFormat format = PortfolioAssetDerivativeFileFormat.parse(getModelProperty(P_FILE_FORMAT, ""));

		return format == null ? PortfolioAssetDerivativeFileFormat.JPEG : format;
	}

	public String getResizeHeight() {
		return getModelProperty(P_RESIZE_HEIGHT, "");
	}

	public String getResizeWidth() {
		return getModelProperty(P_RESIZE_WIDTH, "");
	}

	public String getResolution() {
		return getModelProperty(P_RESOLUTION, "");
	}

	public PortfolioAssetDerivativeSource getSource() {
		// Only the preview value text selects PREVIEW; any other stored text, including empty,
		// gives ORIGINAL.
		return PortfolioAssetDerivativeSource.PREVIEW.getValue().equals(getModelProperty(P_SOURCE, "")) ?
				PortfolioAssetDerivativeSource.PREVIEW : PortfolioAssetDerivativeSource.ORIGINAL;
	}

	public void setColorspace(PortfolioAssetDerivativeColorspace cs) {
		setModelProperty(P_COLORSPACE, cs == null ? null : cs.getValue(), false);
	}

	public void setCompressionQuality(int iQuality) {
		setModelProperty(P_COMPRESSION_QUALITY, String.valueOf(iQuality), false);
	}

	public void setCompressionType(PortfolioAssetDerivativeCompressionType type) {
		setModelProperty(P_COMPRESSION_TYPE, type == null ? null : type.getValue(), false);
	}

	public void setEndian(Endian endian) {
		// Stored by constant name, not by a value text, to match the name comparison in getEndian.
		setModelProperty(P_ENDIAN, endian == null ? null : endian.name(), false);
	}

	public void setFileFormat(PortfolioAssetDerivativeFileFormat format) {
		setModelProperty(P_FILE_FORMAT, format == null ? null : format.getValue(), false);
	}

	public void setResizeHeight(String strHeight) {
		setModelProperty(P_RESIZE_HEIGHT, strHeight, false);
	}

	public void setResizeWidth(String strWidth) {
		setModelProperty(P_RESIZE_WIDTH, strWidth, false);
	}

	public void setResolution(String strResolution) {
		setModelProperty(P_RESOLUTION, strResolution, false);
	}

	public void setSource(PortfolioAssetDerivativeSource source) {
		setModelProperty(P_SOURCE, source == null ? null : source.getValue(), false);
	}
}
