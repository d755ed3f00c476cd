/*
 * Dashboard pane holding a tab pane with six tabs, one per shared resource list. Each tab is built
 * from a list pane, its transfer type and a total/loaded counter pair taken from
 * LoginProgressPane. The two counters drive a loading subtitle and a progress value on the tab's
 * navigator item, while the list pane's item count is passed on when the tab is created.
 */
package se.obmevo.corbit.client;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.StackPane;

import se.obmevo.corbit.client.cargo.CargoServerListPane;
import se.obmevo.corbit.client.googleAdManager.GAMServerListPane;
import se.obmevo.corbit.client.iptc.CustomIPTCListPane;
import se.obmevo.corbit.client.login.LoginProgressPane;
import se.obmevo.corbit.client.portfolio.PortfolioListPane;
import se.obmevo.corbit.client.smtp.SMTPListPane;
import se.obmevo.corbit.client.xmp.CustomXMPListPane;
import se.obmevo.fx.NavigatorContent;
import se.obmevo.util.TextUtil;

public class CommonResourcesPane extends StackPane implements NavigatorContent {
	private TabPane mtab;

	public CommonResourcesPane() {
		getStyleClass().add("dashboard-container");
		getChildren().add(getTab());
	}

	/**
	 * This content supplies no controller node.
	 */
	public Node getControllerNode() {
		return null;
	}

	/**
	 * Builds a navigator item around nodeRegularContent whose subtitle and loading value follow
	 * the two counters, then turns it into a tab.
	 */
	private Tab createTabItem(IntegerProperty totalCountProperty, IntegerProperty loadedCountProperty, String strTitle, CorbitTransferNavigatorContent nodeRegularContent, TransferType type) {
		Label lblLoading = new Label();
		CorbitTransferableNavigatorItem item = null;
		// The subtitle is empty once loaded equals total. Otherwise it is the localized loading
		// text, plus "(loaded / total)" when total is positive, plus an ellipsis. Example: loaded
		// 3 of total 10 gives the loading text, then " (3 / 10)" and the ellipsis; loaded 0 of
		// total 0 gives an empty string.
		lblLoading.textProperty().bind(Bindings.createStringBinding(() -> {
			return loadedCountProperty.get() == totalCountProperty.get() ? "" :
				TextUtil.get("loading") + (totalCountProperty.get() > 0 ? " (" + loadedCountProperty.get() + " / " + totalCountProperty.get() + ")" : "") + "\u2026";
			},
			loadedCountProperty, totalCountProperty));
		item = new CorbitTransferableNavigatorItem(
			strTitle, nodeRegularContent, lblLoading, type);
		item.subTitleProperty().bind(lblLoading.textProperty());
		// A total of zero or less yields 0, and a positive total with nothing loaded yields -1.
		// Otherwise the result is loaded/total, so 3 of 10 gives 0.3.
		item.loadingProperty().bind(Bindings.createFloatBinding(() -> {
			float fProgress = -1;
			if(totalCountProperty.get() > 0) {
				fProgress = loadedCountProperty.get() > 0 ? loadedCountProperty.get() * 1f / totalCountProperty.get() : -1;
			}
			else {
				fProgress = 0f;
			}
			return fProgress;
		},
		loadedCountProperty, totalCountProperty));
		return item.createTab(nodeRegularContent.itemCountProperty());
	}
	/**
	 * Built on first use; the tabs appear in the order they are added here.
	 */
	private TabPane getTab() {
		if(mtab == null) {
			mtab = new TabPane();
			mtab.getTabs().add(createTabItem(LoginProgressPane.cargoServerTotalCountProperty(), LoginProgressPane.cargoServerLoadedCountProperty(), "Cargo", new CargoServerListPane(), TransferType.CARGO_SERVER));
			mtab.getTabs().add(createTabItem(LoginProgressPane.smtpTotalCountProperty(), LoginProgressPane.smtpLoadedCountProperty(), TextUtil.get("smtp"), new SMTPListPane(), TransferType.SMTP));
			mtab.getTabs().add(createTabItem(LoginProgressPane.GAMServerTotalCountProperty(), LoginProgressPane.GAMServerLoadedCountProperty(), TextUtil.get("GAMServer"), new GAMServerListPane(), TransferType.GAM_SERVER));
			mtab.getTabs().add(createTabItem(LoginProgressPane.portfolioServerTotalCountProperty(), LoginProgressPane.portfolioServerLoadedCountProperty(), TextUtil.get("extensisPortfolio"), new PortfolioListPane(), TransferType.PORTFOLIO));
			mtab.getTabs().add(createTabItem(LoginProgressPane.customizedIPTCTotalCountProperty(), LoginProgressPane.customizedIPTCLoadedCountProperty(), TextUtil.get("customIPTC"), new CustomIPTCListPane(), TransferType.IPTC));
			mtab.getTabs().add(createTabItem(LoginProgressPane.customizedXMPTotalCountProperty(), LoginProgressPane.customizedXMPLoadedCountProperty(), TextUtil.get("customXMP"), new CustomXMPListPane(), TransferType.XMP));
		}
		return mtab;
	}
}
