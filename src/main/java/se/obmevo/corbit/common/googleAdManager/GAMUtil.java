/*
 * Works on a Google Ad Manager network through a session built from the properties text and a
 * network code. doAddImageToLineItem first looks up the line item and its order, since the order
 * holds the advertiser. It then creates the image creative, associates it with the line item, and
 * optionally fetches a preview URL and activates the line item. That method takes the
 * configuration as arguments, while doGetOrderCount uses the pair stored by setData, so setData
 * must come first for it. Messages are logged only once a logger is set.
 */
package se.obmevo.corbit.common.googleAdManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

import com.google.api.ads.admanager.axis.factory.AdManagerServices;
import com.google.api.ads.admanager.axis.utils.v202102.StatementBuilder;
import com.google.api.ads.admanager.axis.v202102.ActivateLineItems;
import com.google.api.ads.admanager.axis.v202102.Creative;
import com.google.api.ads.admanager.axis.v202102.CreativeAsset;
import com.google.api.ads.admanager.axis.v202102.CreativeServiceInterface;
import com.google.api.ads.admanager.axis.v202102.DestinationUrlType;
import com.google.api.ads.admanager.axis.v202102.ImageCreative;
import com.google.api.ads.admanager.axis.v202102.ImageDensity;
import com.google.api.ads.admanager.axis.v202102.LineItem;
import com.google.api.ads.admanager.axis.v202102.LineItemCreativeAssociation;
import com.google.api.ads.admanager.axis.v202102.LineItemCreativeAssociationPage;
import com.google.api.ads.admanager.axis.v202102.LineItemCreativeAssociationServiceInterface;
import com.google.api.ads.admanager.axis.v202102.LineItemPage;
import com.google.api.ads.admanager.axis.v202102.LineItemServiceInterface;
import com.google.api.ads.admanager.axis.v202102.OrderPage;
import com.google.api.ads.admanager.axis.v202102.OrderServiceInterface;
import com.google.api.ads.admanager.axis.v202102.Size;
import com.google.api.ads.admanager.lib.client.AdManagerSession;
import com.google.api.ads.common.lib.auth.OfflineCredentials;
import com.google.api.ads.common.lib.conf.ConfigurationLoadException;
import com.google.api.ads.common.lib.exception.OAuthException;
import com.google.api.ads.common.lib.exception.ValidationException;

import se.obmevo.IFileItem;

/**
 * Works on a Google Ad Manager network through the ads library. The configuration is the
 * library's properties text: "api.admanager.clientId", "clientSecret", "refreshToken",
 * "applicationName" and, to reach another server than Google's, "api.admanager.endpoint" and
 * "api.admanager.tokenServerUrl" (where the refresh token is traded for an access token).
 */
public class GAMUtil {
	/**
	 * Optional key; when present it replaces the library's token server for the OAuth exchange.
	 */
	private static final String	P_TOKEN_SERVER_URL	= "api.admanager.tokenServerUrl";

	/**
	 * Read only by doGetOrderCount; set through setData.
	 */
	private String				mstrConfig;
	private String				mstrNetworkCode;
	/**
	 * May be null, in which case log drops messages.
	 */
	private Logger				mlogger;

	/**
	 * Makes an image creative of the line item's advertiser from the item's file (or from the
	 * remote image, when its URL is given), associates it with the line item and activates the
	 * line item as asked. The preview URL goes into the result map under "previewURL" when a
	 * preview site is given.
	 */
	public void doAddImageToLineItem(String strConfig, String strNetworkCode, IFileItem item, long lLineItemID, String strCreativeName, int iWidth, int iHeight,
			String strRemoteImage, com.google.api.ads.admanager.axis.v202111.ImageDensity density, com.google.api.ads.admanager.axis.v202111.DestinationUrlType destinationType,
			String strDestinationURL, String strPreviewSite, GAMLineItemActivateType activateType, Map<String, Object> mapResult)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, OAuthException,
			URISyntaxException, IOException, ValidationException, ConfigurationLoadException {
		// A new session and service factory are made on each call; nothing is kept between calls.
		AdManagerSession session = createSession(strConfig, strNetworkCode);
		AdManagerServices services = new AdManagerServices();
		LineItemServiceInterface serviceLineItem = services.get(session, LineItemServiceInterface.class);
		LineItemCreativeAssociationServiceInterface serviceLICA = services.get(session, LineItemCreativeAssociationServiceInterface.class);
		// Kept as a builder because the same statement selects the line item again when it is
		// activated at the end.
		StatementBuilder stmtLineItem = new StatementBuilder().where("id = :id").withBindVariableValue("id", lLineItemID);
		LineItemPage pageLineItem = serviceLineItem.getLineItemsByStatement(stmtLineItem.toStatement());

		// A missing line item stops the method before anything is created on the network.
		if (pageLineItem.getResults() == null || pageLineItem.getResults().length == 0)
			throw new IOException("No line item " + lLineItemID);
		LineItem lineItem = pageLineItem.getResults(0);
		// The creative's advertiser comes from the line item's order, so a second lookup by the
		// order ID is needed.
		OrderPage pageOrder = services.get(session, OrderServiceInterface.class).getOrdersByStatement(
				new StatementBuilder().where("id = :id").withBindVariableValue("id", lineItem.getOrderId()).toStatement());

		if (pageOrder.getResults() == null || pageOrder.getResults().length == 0)
			throw new IOException("No order " + lineItem.getOrderId() + " of line item " + lLineItemID);

		ImageCreative creative = new ImageCreative();
		CreativeAsset asset = new CreativeAsset();
		Size size = new Size(iWidth, iHeight, false);

		// A non-blank remote URL wins over the item's file, and the item is not read in that case.
		// The image is read fully into memory either way.
		if (strRemoteImage != null && !strRemoteImage.isBlank()) {
			try (InputStream in = new URI(strRemoteImage).toURL().openStream()) {
				asset.setAssetByteArray(in.readAllBytes());
			}
			// The file name is the text after the last '/', so "img/banner.png" gives
			// "banner.png". A URL with no slash is used whole, since lastIndexOf gives -1.
			asset.setFileName(strRemoteImage.substring(strRemoteImage.lastIndexOf('/') + 1));
		} else {
			asset.setAssetByteArray(Files.readAllBytes(item.getLocalFile().toPath()));
			asset.setFileName(item.getLocalFile().getName());
		}
		// The density is given as a newer API version's enum and is carried over through its value
		// text; null means ONE_TO_ONE.
		asset.setImageDensity(density == null ? ImageDensity.ONE_TO_ONE : ImageDensity.fromString(density.getValue()));
		creative.setName(strCreativeName);
		creative.setAdvertiserId(pageOrder.getResults(0).getAdvertiserId());
		creative.setSize(size);
		creative.setPrimaryImageAsset(asset);
		// The destination type is converted through its value text in the same way; null means
		// NONE. The URL is set only when it is not blank.
		creative.setDestinationUrlType(destinationType == null ? DestinationUrlType.NONE : DestinationUrlType.fromString(destinationType.getValue()));
		if (strDestinationURL != null && !strDestinationURL.isBlank())
			creative.setDestinationUrl(strDestinationURL);

		// One creative is sent, so the reply's first element is the created creative with its new
		// ID.
		Creative creativeNew = services.get(session, CreativeServiceInterface.class).createCreatives(new Creative[] {creative})[0];
		LineItemCreativeAssociation lica = new LineItemCreativeAssociation();

		log(Level.FINER, "Created creative " + creativeNew.getId() + " for line item " + lLineItemID);
		lica.setLineItemId(lLineItemID);
		lica.setCreativeId(creativeNew.getId());
		// The association must exist before the preview URL is asked for and before
		// hasAllCreatives counts associations.
		serviceLICA.createLineItemCreativeAssociations(new LineItemCreativeAssociation[] {lica});
		// Stored before the optional steps, so the caller's map holds the ID even if a later step
		// throws.
		mapResult.put("creativeID", creativeNew.getId());

		if (strPreviewSite != null && !strPreviewSite.isBlank())
			mapResult.put("previewURL", serviceLICA.getPreviewUrl(lLineItemID, creativeNew.getId(), strPreviewSite));

		// Null and DO_NOT_CHANGE never activate. ACTIVATE_IF_ALL_CREATIVES_EXISTS queries the
		// associations only when that type is chosen.
		if (activateType == GAMLineItemActivateType.ALWAYS_ACTIVATE
				|| (activateType == GAMLineItemActivateType.ACTIVATE_IF_ALL_CREATIVES_EXISTS && hasAllCreatives(serviceLICA, lineItem))) {
			serviceLineItem.performLineItemAction(new ActivateLineItems(), stmtLineItem.toStatement());
			log(Level.FINER, "Activated line item " + lLineItemID);
		}
	}

	/**
	 * Counts the orders of the network; a working count shows the setup can reach it.
	 */
	public int doGetOrderCount() throws OAuthException, ValidationException, ConfigurationLoadException, IOException {
		// Limit 1 because only the total set size is needed, not the orders themselves.
		OrderPage page = new AdManagerServices().get(createSession(mstrConfig, mstrNetworkCode), OrderServiceInterface.class)
				.getOrdersByStatement(new StatementBuilder().limit(1).toStatement());

		// A missing total counts as 0.
		return page.getTotalResultSetSize() == null ? 0 : page.getTotalResultSetSize();
	}

	private AdManagerSession createSession(String strConfig, String strNetworkCode) throws OAuthException, ValidationException, ConfigurationLoadException {
		PropertiesConfiguration config = new PropertiesConfiguration();

		try {
			// A null configuration is read as empty text. A properties read failure is rethrown as
			// the library's ConfigurationLoadException.
			config.load(new StringReader(strConfig == null ? "" : strConfig));
		} catch (ConfigurationException e) {
			throw new ConfigurationLoadException("Could not read the Google Ad Manager configuration", e);
		}
		// The OAuth client settings are taken from the same properties the session is built from.
		OfflineCredentials.ForApiBuilder builderCredentials = new OfflineCredentials.Builder().forApi(OfflineCredentials.Api.AD_MANAGER).from(config);

		if (config.containsKey(P_TOKEN_SERVER_URL))
			builderCredentials.withTokenUrlServer(config.getString(P_TOKEN_SERVER_URL));
		return new AdManagerSession.Builder().from(config).withNetworkCode(strNetworkCode)
				.withOAuth2Credential(builderCredentials.build().generateCredential()).build();
	}

	public Logger getLogger() {
		return mlogger;
	}

	/**
	 * True when every creative placeholder of the line item is met by as many active associated
	 * creatives.
	 */
	private static boolean hasAllCreatives(LineItemCreativeAssociationServiceInterface serviceLICA, LineItem lineItem) throws IOException {
		// Only ACTIVE associations of this line item are counted. For example, 3 placeholders with
		// 2 active associations gives false.
		LineItemCreativeAssociationPage page = serviceLICA.getLineItemCreativeAssociationsByStatement(new StatementBuilder()
				.where("lineItemId = :id AND status = :status").withBindVariableValue("id", lineItem.getId()).withBindVariableValue("status", "ACTIVE").toStatement());
		// A line item without placeholders counts 0, so the check is true even with no
		// associations.
		int iPlaceholders = lineItem.getCreativePlaceholders() == null ? 0 : lineItem.getCreativePlaceholders().length;
		int iAssociations = page.getResults() == null ? 0 : page.getResults().length;

		return iAssociations >= iPlaceholders;
	}

	private void log(Level level, String strMessage) {
		if (mlogger != null)
			mlogger.log(level, strMessage);
	}

	/**
	 * Used only by doGetOrderCount; doAddImageToLineItem takes its own configuration and network
	 * code.
	 */
	public void setData(String strConfig, String strNetworkCode) {
		mstrConfig = strConfig;
		mstrNetworkCode = strNetworkCode;
	}

	public void setLogger(Logger logger) {
		mlogger = logger;
	}
}
