/*
 * The field definitions live in a JavaFX observable list that is created on first use. The field
 * is transient, so after deserialization it is null and fieldDefinitions starts a new, empty list.
 */
package se.obmevo.corbit.common.portfolio;

import java.io.IOException;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A catalog of the Portfolio server. Its field definitions are fetched separately and kept with
 * it; listeners of "fieldDefinitions" hear when they change.
 */
public class PortfolioCatalogModel extends APortfolioModel {
	private static final long								serialVersionUID	= 1L;
	private transient ObservableList<PortfolioFieldDefModel>	mlstFieldDef;

	public static PortfolioCatalogModel parseFromJSON(JSONObject json) {
		return (PortfolioCatalogModel) PortfolioPropertyUtil.parseFromJSON(new PortfolioCatalogModel(), json);
	}

	public ObservableList<PortfolioFieldDefModel> fieldDefinitions() {
		if (mlstFieldDef == null)
			mlstFieldDef = FXCollections.observableArrayList();
		return mlstFieldDef;
	}

	public void setFieldDefinitions(List<PortfolioFieldDefModel> lst) {
		// setAll replaces the contents of the same list object, so anything bound to it sees the
		// change; the event then carries that list as the new value, with null as the old one.
		fieldDefinitions().setAll(lst);
		firePropertyChange("fieldDefinitions", null, fieldDefinitions());
	}

	public Element toSmallXML() throws IOException {
		Element elRoot = PortfolioPropertyUtil.toSmallXML(this, "catalog");

		// The helper writes only the id; the name is added here.
		elRoot.setAttribute("name", getName());
		return elRoot;
	}

	@Override
	public String toString() {
		return getName();
	}
}
