/*
 * One row of a filter editor, with a combo box of restriction setup panes on the left and the
 * setup pane of the chosen type beside it. Picking a type swaps that pane in, moves the shared
 * change listener from the old pane to the new one and stamps the row's latest-change time, so any
 * edit inside the current pane also bumps the row's time. getRestriction and setRestriction
 * translate between the selected pane and a FilterRestrictionModel by restriction ID.
 */
package se.obmevo.corbit.client;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.IRowItem;

public class FilterRestrictionRow extends StackPane implements IRowItem
{
	
	/**
	 * A single listener instance is kept so the same object can be removed from the old pane and
	 * then added to the new one.
	 */
	private ChangeListener<? super Number> mlistenerUpdate;
	private LongProperty mpropLatestChange;
	private IntegerProperty mpropIndex;
	private HBox mpnlContent;
	private BComboBox<FilterRestrictionSetup> mcmbType;
	private HBox mpnlSetup;
	/**
	 * The pane shown last, which lets showRestrictionSetup skip work when the same type is chosen
	 * again.
	 */
	private FilterRestrictionSetup mpnlCurrent;
	private ObjectProperty<Node> mpropDisplay;

	/**
	 * The list must hold at least one setup, because the first item is selected at once and get(0)
	 * throws on an empty list. Setting that value changes the combo value from null, so its
	 * listener fires and shows the first pane.
	 */
	public FilterRestrictionRow(List<FilterRestrictionSetup> lstRestriction)
	{
		setMaxWidth(Double.MAX_VALUE);
		getStyleClass().add("filter-restriction-row");
		
		this.getChildren().add(getPaneContent());
		getComboType().getItems().addAll(lstRestriction);
		getComboType().setValue(getComboType().getItems().get(0));
	}

	public ObjectProperty<Node> displayProperty()
	{
		if (mpropDisplay == null) mpropDisplay = new SimpleObjectProperty<>(this, "display", this);
		return mpropDisplay;
	}

	private BComboBox<FilterRestrictionSetup> getComboType()
	{
		if(mcmbType == null)
		{
			mcmbType = new BComboBox<>();
			mcmbType.getStyleClass().add("types");
			mcmbType.setCellFactory((lv) -> new ListCell<FilterRestrictionSetup>()
			{

				@Override
				protected void updateItem(FilterRestrictionSetup item, boolean empty)
				{
					super.updateItem(item, empty);
					// The text is set on a later pulse and reads the cell's item at that time, so
					// a cell that has been reused for another item shows the newer item's name.
					Platform.runLater(() ->
					{
						if(getItem() != null && !isEmpty())
						{
							setText(getItem().getHumanName());
						}else
						{
							setText(null);
							setGraphic(null);
						}
					});
				}  

			});
			// The button cell comes from the same factory, called with no list view, so the closed
			// combo also shows the human name.
			mcmbType.setButtonCell(mcmbType.getCellFactory().call(null));
			// Fires on every value change and shows the setup pane of the new value.
			mcmbType.valueProperty().addListener((observable, oldValue, newValue) -> showRestrictionSetup(mcmbType.getValue()));
			
		}

		return mcmbType;
	}

	@Override
	public int getIndex()
	{
		return indexProperty().get();
	}

	private ChangeListener<? super Number> getListenerUpdate()
	{
		if(mlistenerUpdate == null)
		{
			mlistenerUpdate = new ChangeListener<Number>()
			{

				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
				{
					updateLatestChange();
				}
			};
		}

		return mlistenerUpdate;
	}

	private HBox getPaneContent()
	{
		if(mpnlContent == null)
		{
			mpnlContent = new HBox();
			mpnlContent.setMaxWidth(Double.MAX_VALUE);
			mpnlContent.setAlignment(Pos.TOP_LEFT);
			mpnlContent.getStyleClass().add("content");
			
			mpnlContent.getChildren().add(getComboType());
			mpnlContent.getChildren().add(getPaneSetup());
			
			HBox.setHgrow(getPaneSetup(), Priority.ALWAYS);
		}

		return mpnlContent;
	}

	private HBox getPaneSetup()
	{
		if(mpnlSetup == null)
		{
			mpnlSetup = new HBox();
			mpnlSetup.setMaxWidth(Double.MAX_VALUE);
			mpnlSetup.getStyleClass().add("setup-container");
		}
		
		return mpnlSetup;
	}
	
	public FilterRestrictionModel getRestriction()
	{
		// Returns null when no type is selected; otherwise the chosen pane builds a fresh model
		// from its current controls.
		return getComboType().getValue() == null ? null : getComboType().getValue().getRestrictionModel();
	}
	
	@Override
	public IntegerProperty indexProperty()
	{
		if (mpropIndex == null) mpropIndex = new SimpleIntegerProperty(this, "index");
		return mpropIndex;
	}

	public LongProperty latestChangeTimeProperty()
	{
		if(mpropLatestChange == null)
		{
			mpropLatestChange = new SimpleLongProperty(this, "Latest change time", System.currentTimeMillis());
		}

		return mpropLatestChange;
	}

	public void setIndex(int iIndex)
	{
		indexProperty().set(iIndex);
	}
	
	public void setRestriction(FilterRestrictionModel restriction)
	{
		// With a null model the search uses an empty ID, and when no setup's ID matches, the
		// selection and the panes stay as they are. A matching pane is filled from the model
		// before it is selected, so it already shows the loaded values when it appears.
		String strID = restriction == null ? "" : restriction.getRestrictionID();
		
		for(FilterRestrictionSetup pnl : getComboType().getItems())
		{
			if(strID.equals(pnl.getRestrictionID()))
			{
				pnl.setRestrictionModel(restriction);
				getComboType().setValue(pnl);
				break;
			}
		}
		
		strID = null;
	}
	
	private void showRestrictionSetup(FilterRestrictionSetup restriction)
	{
		// Choosing the pane already shown does nothing, so the change time is not bumped.
		if(mpnlCurrent != null && mpnlCurrent.equals(restriction)) return;

		mpnlCurrent = restriction;
		switchSetupPaneAndShow();
		updateLatestChange();
	}
	
	private void switchSetupPaneAndShow()
	{
		FilterRestrictionSetup pnl;
		// The setup container holds at most one child, the current pane, because setAll below
		// replaces its contents.
		pnl = getPaneSetup().getChildren().isEmpty() ? null : (FilterRestrictionSetup) getPaneSetup().getChildren().get(0);
		if(pnl != null) pnl.latestChangeTimeProperty().removeListener(getListenerUpdate());
		// Falls back to the first item when no value is selected.
		pnl = getComboType().getValue() == null ? getComboType().getItems().get(0) : getComboType().getValue();
		if(pnl != null) pnl.latestChangeTimeProperty().addListener(getListenerUpdate());
		getPaneSetup().getChildren().setAll(pnl);
	}

	private void updateLatestChange()
	{
		latestChangeTimeProperty().set(System.currentTimeMillis());
		latestChangeTimeProperty().get();
	}
}
