/*
 * Holds the settings of a display-ads publishing action as string properties: server URL and
 * token, ad identity (UUID, material ID, category ID, advertiser, brand names), title and body,
 * main and extra image paths, publication start and end, subject details, and filter values for
 * brand, material ID and UUID. Each property getter reads its value with an empty-string default,
 * and each setter writes it back unchanged. Nothing is parsed, so dates and IDs stay as the text
 * entered. The class implements the display-ads data-source interface on top of the inherited
 * action model.
 */
package se.obmevo.corbit.common.wcomponent.action;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.IObmevoDisplayAdsDataSource;

/**
 * Display Ads action: publishes an ad with its images and texts (macros rendered) on a Display Ads
 * server.
 */
public class ActionObmevoDisplayAdsModel extends AWorkflowActionModel implements IObmevoDisplayAdsDataSource {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_ADVERTISER_NAME = "advertiserName";
	public static final String P_BODY = "body";
	public static final String P_BRAND_NAMES = "brandNames";
	public static final String P_CATEGORY_ID = "categoryID";
	public static final String P_EXTRA_IMAGE_PATH = "extraImagePath";
	/**
	 * The filter keys are separate from P_BRAND_NAMES, P_MATERIAL_ID and P_UUID, so a filter value
	 * and the ad's own value are stored apart and may differ.
	 */
	public static final String P_FILTER_BRAND = "filterBrand";
	public static final String P_FILTER_MATERIAL_ID = "filterMaterialID";
	public static final String P_FILTER_UUID = "filterUUID";
	public static final String P_MAIN_IMAGE_PATH = "mainImagePath";
	public static final String P_MATERIAL_ID = "materialID";
	/**
	 * Publication dates are free text; no format is enforced here, and nothing here compares the
	 * end with the start.
	 */
	public static final String P_PUBLICATION_END = "publicationEnd";
	public static final String P_PUBLICATION_START = "publicationStart";
	/**
	 * Keep this key string as it is, since getServerToken and setServerToken find the stored token
	 * only by it.
	 */
	public static final String P_PW_SERVER_TOKEN = "pw-serverToken";
	public static final String P_SERVER_URL = "serverURL";
	public static final String P_SUBJECT_BIRTH_DATE = "subjectBirthDate";
	public static final String P_SUBJECT_DECEASE_DATE = "subjectDeceaseDate";
	public static final String P_SUBJECT_LOCATION = "subjectLocation";
	public static final String P_SUBJECT_NAME = "subjectName";
	public static final String P_TITLE = "title";
	/**
	 * Only getUUID uses this key; this class has no setter for it.
	 */
	public static final String P_UUID = "uuid";

	public String getAdvertiserName() {
		return getModelProperty(P_ADVERTISER_NAME, "");
	}

	public String getBody() {
		return getModelProperty(P_BODY, "");
	}

	public String getBrandNames() {
		return getModelProperty(P_BRAND_NAMES, "");
	}

	public String getCategoryID() {
		return getModelProperty(P_CATEGORY_ID, "");
	}

	@Override
	public String getClassID() {
		// The class ID is a literal here, unlike most of the other actions, which take theirs from
		// the shared constants class; changing it changes the ID this action reports.
		return "system.action.laidbackdisplayAds";
	}

	public String getExtraImagePath() {
		return getModelProperty(P_EXTRA_IMAGE_PATH, "");
	}

	public String getFilterBrand() {
		return getModelProperty(P_FILTER_BRAND, "");
	}

	public String getFilterMaterialID() {
		return getModelProperty(P_FILTER_MATERIAL_ID, "");
	}

	public String getFilterUUID() {
		return getModelProperty(P_FILTER_UUID, "");
	}

	public String getMainImagePath() {
		return getModelProperty(P_MAIN_IMAGE_PATH, "");
	}

	public String getMaterialID() {
		return getModelProperty(P_MATERIAL_ID, "");
	}

	public String getPublicationEnd() {
		return getModelProperty(P_PUBLICATION_END, "");
	}

	public String getPublicationStart() {
		return getModelProperty(P_PUBLICATION_START, "");
	}

	/**
	 * The token is returned as the stored text, with no decoding or checking.
	 */
	public String getServerToken() {
		return getModelProperty(P_PW_SERVER_TOKEN, "");
	}

	public String getServerURL() {
		return getModelProperty(P_SERVER_URL, "");
	}

	/**
	 * Subject dates are kept as text, and no date format is checked.
	 */
	public String getSubjectBirthDate() {
		return getModelProperty(P_SUBJECT_BIRTH_DATE, "");
	}

	public String getSubjectDeceaseDate() {
		return getModelProperty(P_SUBJECT_DECEASE_DATE, "");
	}

	public String getSubjectLocation() {
		return getModelProperty(P_SUBJECT_LOCATION, "");
	}

	public String getSubjectName() {
		return getModelProperty(P_SUBJECT_NAME, "");
	}

	public String getTitle() {
		return getModelProperty(P_TITLE, "");
	}

	public String getUUID() {
		return getModelProperty(P_UUID, "");
	}

	/**
	 * Each setter passes its string, null included, straight to setModelProperty under its own
	 * key.
	 */
	public void setAdvertiserName(String str) {
		setModelProperty(P_ADVERTISER_NAME, str, false);
	}

	public void setBody(String str) {
		setModelProperty(P_BODY, str, false);
	}

	public void setBrandNames(String str) {
		setModelProperty(P_BRAND_NAMES, str, false);
	}

	public void setCategoryID(String str) {
		setModelProperty(P_CATEGORY_ID, str, false);
	}

	public void setExtraImagePath(String str) {
		setModelProperty(P_EXTRA_IMAGE_PATH, str, false);
	}

	public void setFilterBrand(String str) {
		setModelProperty(P_FILTER_BRAND, str, false);
	}

	public void setFilterMaterialID(String str) {
		setModelProperty(P_FILTER_MATERIAL_ID, str, false);
	}

	public void setFilterUUID(String str) {
		setModelProperty(P_FILTER_UUID, str, false);
	}

	public void setMainImagePath(String str) {
		setModelProperty(P_MAIN_IMAGE_PATH, str, false);
	}

	public void setMaterialID(String str) {
		setModelProperty(P_MATERIAL_ID, str, false);
	}

	public void setPublicationEnd(String str) {
		setModelProperty(P_PUBLICATION_END, str, false);
	}

	public void setPublicationStart(String str) {
		setModelProperty(P_PUBLICATION_START, str, false);
	}

	public void setServerToken(String str) {
		setModelProperty(P_PW_SERVER_TOKEN, str, false);
	}

	public void setServerURL(String str) {
		setModelProperty(P_SERVER_URL, str, false);
	}

	public void setSubjectBirthDate(String str) {
		setModelProperty(P_SUBJECT_BIRTH_DATE, str, false);
	}

	public void setSubjectDeceaseDate(String str) {
		setModelProperty(P_SUBJECT_DECEASE_DATE, str, false);
	}

	public void setSubjectLocation(String str) {
		setModelProperty(P_SUBJECT_LOCATION, str, false);
	}

	public void setSubjectName(String str) {
		setModelProperty(P_SUBJECT_NAME, str, false);
	}

	public void setTitle(String str) {
		setModelProperty(P_TITLE, str, false);
	}
}
