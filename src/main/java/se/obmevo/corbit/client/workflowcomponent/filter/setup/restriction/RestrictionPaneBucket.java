/*
 * Edits a bucket restriction made of a bucket type (object, station or system), a key, a string
 * comparison and a macro-enabled value. The constructor places the four controls in a two-by-two
 * grid. Each getter builds its control on first call and hooks the shared invalidation listener,
 * so any edit marks the setup as changed. saveRestrictionModel writes the controls into a "data"
 * element, and setRestrictionModelImpl reads the same four entries back through
 * FTCommonUtil.parseRestrictionBucket.
 */
package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import java.io.IOException;
import java.util.Map;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.StringCompare;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.FilterRestrictionSetup;
import se.obmevo.corbit.client.StringCompareComboBox;
import se.obmevo.corbit.common.BucketType;
import se.obmevo.corbit.common.FTCommonUtil;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.StringUtil;
import se.obmevo.util.TextUtil;

public class RestrictionPaneBucket extends FilterRestrictionSetup {

	private BComboBox<BucketType> mcmbType;
	private TextField mtfKey;
	private StringCompareComboBox mcmbCompare;
	private MacroTextField mtfValue;

	public RestrictionPaneBucket() {

		// Row 0 holds type and key, and row 1 holds compare and value; only column 1 stretches,
		// because only key and value get an ALWAYS grow priority.
		this.getPaneContent().add(this.getComboType(), 0, 0);
		this.getPaneContent().add(this.getInputKey(), 1, 0);
		this.getPaneContent().add(this.getComboCompare(), 0, 1);
		this.getPaneContent().add(this.getInputValue(), 1, 1);

		GridPane.setFillWidth(this.getInputKey(), true);
		GridPane.setHgrow(this.getInputKey(), Priority.ALWAYS);

		GridPane.setFillWidth(this.getInputValue(), true);
		GridPane.setHgrow(this.getInputValue(), Priority.ALWAYS);

	}

	/**
	 * {@inheritDoc}
	 */
	protected void clearImpl() {
		// Resets the type to OBJECT, the same value the type getter starts with, the comparison to
		// EQUALS, and both texts to empty.
		this.getComboType().setValue(BucketType.OBJECT);
		this.getComboCompare().setValue(StringCompare.EQUALS);
		this.getInputKey().setText("");
		this.getInputValue().setText("");
	}

	protected StringCompareComboBox getComboCompare() {
		if (this.mcmbCompare == null) {
			this.mcmbCompare = new StringCompareComboBox();
			this.mcmbCompare.valueProperty().addListener(this.getInvalidationListener());
		}
		return this.mcmbCompare;
	}

	protected BComboBox<BucketType> getComboType() {
		if (this.mcmbType == null) {
			this.mcmbType = new BComboBox<BucketType>();
			this.mcmbType.setCellFactory(
					(ListView<BucketType> view) -> new ListCell<BucketType>() {
						@Override
						protected void updateItem(BucketType item, boolean empty) {
							super.updateItem(item, empty);
							// Empty or null cells clear both text and graphic, because ListView
							// reuses cells and would otherwise keep an earlier item's label.
							if ((item != null) && !empty) {
								switch (item) {
									case OBJECT:
										this.setText(TextUtil.get("objectBucket"));
										break;
									case STATION:
										this.setText(TextUtil.get("workflowBucket"));
										break;
									case SYSTEM:
										this.setText(TextUtil.get("systemBucket"));
										break;
									default:
										break;
								}
							} else {
								this.setText(null);
								this.setGraphic(null);
							}
						}
					});
			// The factory lambda ignores its ListView argument, so calling it with null gives a
			// cell that shows the same localized names in the closed combo button.
			this.mcmbType
					.setButtonCell(this.mcmbType.getCellFactory().call(null));
			this.mcmbType.getItems().add(BucketType.OBJECT);
			this.mcmbType.getItems().add(BucketType.STATION);
			this.mcmbType.getItems().add(BucketType.SYSTEM);
			this.mcmbType.setValue(BucketType.OBJECT);
			// The listener is attached after the initial OBJECT value is set, so building the
			// combo does not itself fire an invalidation.
			this.mcmbType.valueProperty().addListener(this.getInvalidationListener());
		}
		return this.mcmbType;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getHumanName() {
		return TextUtil.get("restrictionBucket");
	}

	protected TextField getInputKey() {
		if (this.mtfKey == null) {
			this.mtfKey = new TextField();
			this.mtfKey.setMaxWidth(Double.MAX_VALUE);
			this.mtfKey.setPromptText(TextUtil.get("bucketKey"));
			this.mtfKey.textProperty().addListener(this.getInvalidationListener());
		}
		return this.mtfKey;
	}

	protected MacroTextField getInputValue() {
		if (this.mtfValue == null) {
			this.mtfValue = new MacroTextField(CorbitClientUtil.getMacroListFull());
			this.mtfValue.setMaxWidth(Double.MAX_VALUE);
			this.mtfValue.textProperty().addListener(this.getInvalidationListener());
		}
		return this.mtfValue;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRestrictionID() {
		return "bucket";
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveRestrictionModel(FilterRestrictionModel mod) throws IOException {
		Document doc = StringUtil.getEmptyDocument("data");
		Element elTmp = null;

		// Builds <data bucketType=... key=... compare=...> and keeps the free-text value as the
		// content of a child <value> element rather than as an attribute.
		doc.getDocumentElement().setAttribute("bucketType",
				this.getComboType().getValue().getValue());
		doc.getDocumentElement().setAttribute("key", this.getInputKey().getText());
		doc.getDocumentElement().setAttribute("compare",
				this.getComboCompare().getValue().getID());

		elTmp = doc.createElement("value");
		elTmp.appendChild(doc.createTextNode(this.getInputValue().getText()));
		doc.getDocumentElement().appendChild(elTmp);
		mod.setValue(doc.getDocumentElement());

		doc = null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setRestrictionModelImpl(FilterRestrictionModel mod)
			throws XPathExpressionException, IllegalArgumentException, IOException {

		// The map keys read here match the attribute and element names written by
		// saveRestrictionModel, so the two methods must change together.
		Map<String, String> map = FTCommonUtil.parseRestrictionBucket(mod);
		this.getComboType().setValue(BucketType.parse(map.get("bucketType")));
		this.getInputKey().setText(map.get("key"));
		this.getComboCompare().setValue(StringCompare.parse(map.get("compare")));
		this.getInputValue().setText(map.get("value"));
	}
}
