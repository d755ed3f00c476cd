/*
 * Holds the settings of an ImageMagick conversion as string properties: colour space, ICC input
 * and output profiles with dither, intent and black-point compensation, clipping-path crop,
 * antialias, auto-orient, JPEG options, quality, resize filter and free extra parameters. Resize
 * settings are keyed by a caller-given prefix put in front of a dot-led name, so one action holds
 * several resize setups side by side. Flags are stored as "true" or "false" and quality as decimal
 * text. The action declares ImageMagick and ExifTool as the external tools it needs.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.CorbitConstants;

/**
 * ImageMagick action: converts the source image (size, colour profiles, clipping path, output
 * format options) with ImageMagick and saves it at the destination. The resize setup is kept per
 * orientation (prefix "portrait" or "landscape") and the portrait one serves all images unless
 * separate setups are used.
 */
public class ActionImageMagickModel extends AWorkflowActionModel {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_ANTIALIAS = "antialias";
	public static final String P_AUTO_ORIENT = "autoOrient";
	public static final String P_BLACK_POINT_COMPENSATION = "blackPointCompensation";
	public static final String P_COLORSPACE = "colorspace";
	public static final String P_CROP_CLIPPING_PATH = "cropClippingPath";
	public static final String P_EXTRA_PARAMETERS = "extraParameters";
	public static final String P_ICC_INPUT_FILE_PATH = "iccInputFilePath";
	public static final String P_ICC_OUTPUT_FILE_PATH = "iccOutputFilePath";
	public static final String P_JPEG_DCT = "jpegDCT";
	public static final String P_JPEG_EXTENT = "jpegExtent";
	public static final String P_JPEG_EXTENT_UNIT = "jpegExtentUnit";
	public static final String P_JPEG_OPTIMIZED = "jpegOptimized";
	public static final String P_PROFILE_DITHER = "profileDither";
	public static final String P_PROFILE_INTENT = "profileIntent";
	public static final String P_QUALITY = "quality";
	public static final String P_RESIZE_FILTER = "resizeFilter";
	/**
	 * The resize key strings start with a dot because they are only used after a prefix:
	 * "portrait" + P_RESIZE_MAX_WIDTH gives the key "portrait.resizeMaxWidth", and an empty prefix
	 * would give ".resizeMaxWidth".
	 */
	public static final String P_RESIZE_KEEP_ASPECT_RATIO = ".resizeKeepAspectRatio";
	public static final String P_RESIZE_MAX_HEIGHT = ".resizeMaxHeight";
	public static final String P_RESIZE_MAX_WIDTH = ".resizeMaxWidth";
	public static final String P_RESIZE_MIN_HEIGHT = ".resizeMinHeight";
	public static final String P_RESIZE_MIN_WIDTH = ".resizeMinWidth";
	public static final String P_RESIZE_PHOTOSHOP_STRIP = ".resizePhotoshopStrip";
	public static final String P_RESIZE_RESAMPLE = ".resizeResample";
	public static final String P_RESIZE_RESOLUTION = ".resizeResolution";
	/**
	 * This flag is only stored and read here; the prefix for each resize call is chosen by the
	 * caller and passed in.
	 */
	public static final String P_USE_SEPARATE_IMAGE_ORIENTED_SETUP = "useSeparateImageOrientedSetup";

	@Override
	public String getClassID() {
		return CorbitConstants.WCMP_ACTION_IMAGEMAGICK;
	}

	public String getColorspace() {
		return getModelProperty(P_COLORSPACE, "");
	}

	public String getCropClippingPath() {
		return getModelProperty(P_CROP_CLIPPING_PATH, "");
	}

	@Override
	public List<String> getExternalToolsNeeded() {
		// A new ArrayList is built on each call, so a caller may add or remove entries, which the
		// fixed-size Arrays.asList view alone would not allow.
		return new ArrayList<String>(Arrays.asList("imagemagick", "exiftool"));
	}

	/**
	 * Extra parameters are returned as stored text; they are not split or checked here.
	 */
	public String getExtraParameters() {
		return getModelProperty(P_EXTRA_PARAMETERS, "");
	}

	public String getICCInputFilePath() {
		return getModelProperty(P_ICC_INPUT_FILE_PATH, "");
	}

	public String getICCOutputFilePath() {
		return getModelProperty(P_ICC_OUTPUT_FILE_PATH, "");
	}

	public String getJpegDCT() {
		return getModelProperty(P_JPEG_DCT, "");
	}

	/**
	 * The JPEG extent and its unit are kept as two separate strings and are not combined here.
	 */
	public String getJpegExtent() {
		return getModelProperty(P_JPEG_EXTENT, "");
	}

	public String getJpegExtentUnit() {
		return getModelProperty(P_JPEG_EXTENT_UNIT, "");
	}

	public String getProfileDither() {
		return getModelProperty(P_PROFILE_DITHER, "");
	}

	public String getProfileIntent() {
		return getModelProperty(P_PROFILE_INTENT, "");
	}

	public int getQuality() {
		try {
			// A stored "85" gives 85, an absent property reads "100" and gives 100, and text such
			// as "high" throws NumberFormatException and also gives 100; there is no range check,
			// so "150" or "-5" come back as they are.
			return Integer.parseInt(getModelProperty(P_QUALITY, "100"));
		} catch (NumberFormatException e) {
			return 100;
		}
	}

	public String getResizeFilter() {
		return getModelProperty(P_RESIZE_FILTER, "");
	}

	/**
	 * Each prefixed getter returns the stored text, such as "1200", or an empty string when the
	 * key is absent; nothing is parsed to a number here.
	 */
	public String getResizeMaxHeight(String strPrefix) {
		return getModelProperty(strPrefix + P_RESIZE_MAX_HEIGHT, "");
	}

	public String getResizeMaxWidth(String strPrefix) {
		return getModelProperty(strPrefix + P_RESIZE_MAX_WIDTH, "");
	}

	public String getResizeMinHeight(String strPrefix) {
		return getModelProperty(strPrefix + P_RESIZE_MIN_HEIGHT, "");
	}

	public String getResizeMinWidth(String strPrefix) {
		return getModelProperty(strPrefix + P_RESIZE_MIN_WIDTH, "");
	}

	public String getResizeResolution(String strPrefix) {
		return getModelProperty(strPrefix + P_RESIZE_RESOLUTION, "");
	}

	public boolean isAntialias() {
		// Antialias defaults to on: an absent property reads "true", and only other stored text
		// such as "false" turns it off.
		return "true".equals(getModelProperty(P_ANTIALIAS, "true"));
	}

	public boolean isAutoOrient() {
		return "true".equals(getModelProperty(P_AUTO_ORIENT, "false"));
	}

	public boolean isBlackPointCompensation() {
		return "true".equals(getModelProperty(P_BLACK_POINT_COMPENSATION, "false"));
	}

	public boolean isJpegOptimized() {
		return "true".equals(getModelProperty(P_JPEG_OPTIMIZED, "false"));
	}

	public boolean isResizeKeepAspectRatio(String strPrefix) {
		// Keep-aspect-ratio also defaults to on; the keys for "portrait" and "landscape" differ,
		// so setting one leaves the other at its default.
		return "true".equals(getModelProperty(strPrefix + P_RESIZE_KEEP_ASPECT_RATIO, "true"));
	}

	public boolean isResizePhotoshopStrip(String strPrefix) {
		return "true".equals(getModelProperty(strPrefix + P_RESIZE_PHOTOSHOP_STRIP, "false"));
	}

	public boolean isResizeResample(String strPrefix) {
		return "true".equals(getModelProperty(strPrefix + P_RESIZE_RESAMPLE, "false"));
	}

	public boolean isUsingSeparateImageOrientedSetup() {
		return "true".equals(getModelProperty(P_USE_SEPARATE_IMAGE_ORIENTED_SETUP, "false"));
	}

	public void setAntialias(boolean f) {
		setModelProperty(P_ANTIALIAS, f ? "true" : "false", false);
	}

	public void setAutoOrient(boolean f) {
		setModelProperty(P_AUTO_ORIENT, f ? "true" : "false", false);
	}

	public void setBlackPointCompensation(boolean f) {
		setModelProperty(P_BLACK_POINT_COMPENSATION, f ? "true" : "false", false);
	}

	public void setColorspace(String str) {
		setModelProperty(P_COLORSPACE, str, false);
	}

	public void setCropClippingPath(String str) {
		setModelProperty(P_CROP_CLIPPING_PATH, str, false);
	}

	public void setExtraParameters(String str) {
		setModelProperty(P_EXTRA_PARAMETERS, str, false);
	}

	public void setICCInputFilePath(String str) {
		setModelProperty(P_ICC_INPUT_FILE_PATH, str, false);
	}

	public void setICCOutputFilePath(String str) {
		setModelProperty(P_ICC_OUTPUT_FILE_PATH, str, false);
	}

	public void setJpegDCT(String str) {
		setModelProperty(P_JPEG_DCT, str, false);
	}

	public void setJpegExtent(String str) {
		setModelProperty(P_JPEG_EXTENT, str, false);
	}

	public void setJpegExtentUnit(String str) {
		setModelProperty(P_JPEG_EXTENT_UNIT, str, false);
	}

	public void setJpegOptimized(boolean f) {
		setModelProperty(P_JPEG_OPTIMIZED, f ? "true" : "false", false);
	}

	public void setProfileDither(String str) {
		setModelProperty(P_PROFILE_DITHER, str, false);
	}

	public void setProfileIntent(String str) {
		setModelProperty(P_PROFILE_INTENT, str, false);
	}

	public void setQuality(int i) {
		// Quality is stored as decimal text with no range check, so setQuality(85) stores "85".
		setModelProperty(P_QUALITY, i + "", false);
	}

	public void setResizeFilter(String str) {
		setModelProperty(P_RESIZE_FILTER, str, false);
	}

	public void setResizeKeepAspectRatio(String strPrefix, boolean f) {
		// Prefixed setters build the same keys as the getters, so a misspelt prefix writes a
		// separate key that the getters with the right prefix never read.
		setModelProperty(strPrefix + P_RESIZE_KEEP_ASPECT_RATIO, f ? "true" : "false", false);
	}

	public void setResizeMaxHeight(String strPrefix, String str) {
		setModelProperty(strPrefix + P_RESIZE_MAX_HEIGHT, str, false);
	}

	public void setResizeMaxWidth(String strPrefix, String str) {
		setModelProperty(strPrefix + P_RESIZE_MAX_WIDTH, str, false);
	}

	public void setResizeMinHeight(String strPrefix, String str) {
		setModelProperty(strPrefix + P_RESIZE_MIN_HEIGHT, str, false);
	}

	public void setResizeMinWidth(String strPrefix, String str) {
		setModelProperty(strPrefix + P_RESIZE_MIN_WIDTH, str, false);
	}

	public void setResizePhotoshopStrip(String strPrefix, boolean f) {
		setModelProperty(strPrefix + P_RESIZE_PHOTOSHOP_STRIP, f ? "true" : "false", false);
	}

	public void setResizeResample(String strPrefix, boolean f) {
		setModelProperty(strPrefix + P_RESIZE_RESAMPLE, f ? "true" : "false", false);
	}

	public void setResizeResolution(String strPrefix, String str) {
		setModelProperty(strPrefix + P_RESIZE_RESOLUTION, str, false);
	}

	public void setUseSeparateImageOrientedSetup(boolean f) {
		setModelProperty(P_USE_SEPARATE_IMAGE_ORIENTED_SETUP, f ? "true" : "false", false);
	}
}
