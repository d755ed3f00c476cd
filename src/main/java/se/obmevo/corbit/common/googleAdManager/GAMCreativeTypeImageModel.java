/*
 * Stores the setup of one Google Ad Manager image creative as string properties of the model. The
 * size, name and URLs stay raw text and are not checked here. Destination type and density are
 * stored as the library enums' string values and mapped back through fromString.
 */
package se.obmevo.corbit.common.googleAdManager;

import com.google.api.ads.admanager.axis.v202111.DestinationUrlType;
import com.google.api.ads.admanager.axis.v202111.ImageDensity;

/**
 * Setup of an image creative: name, ad unit size, the image (the item's file, or a remote image
 * when its URL is set), density and where a click leads. Texts may hold macros.
 */
public class GAMCreativeTypeImageModel extends GAMCreativeTypeGeneralModel {
	/**
	 * Each key below names the stored property for its getter and setter pair.
	 */
	private static final long	serialVersionUID	= 1L;
	private static final String	P_CREATIVE_NAME		= "creativeName";
	/**
	 * Width and height are kept as text, not numbers, so they may hold macros until the action
	 * resolves them.
	 */
	private static final String	P_AD_UNIT_WIDTH		= "adUnitWidth";
	private static final String	P_AD_UNIT_HEIGHT	= "adUnitHeight";
	private static final String	P_REMOTE_IMAGE		= "remoteImage";
	private static final String	P_IMAGE_DENSITY		= "imageDensity";
	private static final String	P_DESTINATION_TYPE	= "destinationType";
	private static final String	P_DESTINATION_URL	= "destinationURL";

	public String getAdUnitHeight() {
		return getModelProperty(P_AD_UNIT_HEIGHT, "");
	}

	public String getAdUnitWidth() {
		return getModelProperty(P_AD_UNIT_WIDTH, "");
	}

	public String getCreativeName() {
		return getModelProperty(P_CREATIVE_NAME, "");
	}

	/**
	 * NONE when unset or unknown.
	 */
	public DestinationUrlType getDestinationType() {
		try {
			// The stored string is mapped by the library enum. A string it does not know raises
			// IllegalArgumentException, which is caught below.
			return DestinationUrlType.fromString(getModelProperty(P_DESTINATION_TYPE, DestinationUrlType._NONE));
		} catch (IllegalArgumentException e) {
			return DestinationUrlType.NONE;
		}
	}

	public String getDestinationURL() {
		return getModelProperty(P_DESTINATION_URL, "");
	}

	/**
	 * ONE_TO_ONE when unset or unknown.
	 */
	public ImageDensity getImageDensity() {
		try {
			// Same lookup as the destination type, with ONE_TO_ONE as both the unset default and
			// the fallback.
			return ImageDensity.fromString(getModelProperty(P_IMAGE_DENSITY, ImageDensity._ONE_TO_ONE));
		} catch (IllegalArgumentException e) {
			return ImageDensity.ONE_TO_ONE;
		}
	}

	public String getRemoteImage() {
		return getModelProperty(P_REMOTE_IMAGE, "");
	}

	public void setAdUnitHeight(String strHeight) {
		setModelProperty(P_AD_UNIT_HEIGHT, strHeight, false);
	}

	public void setAdUnitWidth(String strWidth) {
		setModelProperty(P_AD_UNIT_WIDTH, strWidth, false);
	}

	public void setCreativeName(String strName) {
		setModelProperty(P_CREATIVE_NAME, strName, false);
	}

	public void setDestinationType(DestinationUrlType type) {
		// The enum's string value is stored, which is the form fromString reads back in
		// getDestinationType.
		setModelProperty(P_DESTINATION_TYPE, type == null ? null : type.getValue(), false);
	}

	public void setDestinationURL(String strURL) {
		setModelProperty(P_DESTINATION_URL, strURL, false);
	}

	public void setImageDensity(ImageDensity density) {
		// The same string-value round trip as for the destination type.
		setModelProperty(P_IMAGE_DENSITY, density == null ? null : density.getValue(), false);
	}

	public void setRemoteImage(String strURL) {
		setModelProperty(P_REMOTE_IMAGE, strURL, false);
	}
}
