/*
 * Lets the user choose how a database action is called, as a query, a procedure or a function, and
 * edits the details of that choice. Three radio buttons share one toggle group; a listener on the
 * group swaps the matching sub-pane into the central StackPane, so at most one sub-pane is visible
 * at a time. importData selects the toggle before filling the matching sub-pane, and exportData
 * writes the call type plus the data of the selected sub-pane only. Change-time updates from each
 * sub-pane and toggle changes reach the inherited invalidation listener.
 */
package se.obmevo.corbit.client;

import javafx.geometry.HPos;
import javafx.scene.Node;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import se.obmevo.corbit.common.DatabaseCallType;
import se.obmevo.corbit.common.wcomponent.action.ActionDatabaseModel;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.LBorderPane;
import se.obmevo.util.TextUtil;

public class DatabaseCallSetupPane extends AChangePane
{
	/** Parent. */
	private ACorbitTransferableSetupPane<?> mpnlSetup;
	
	/** Main. */
	private LBorderPane mpnlMain;
	private HBox mpnlCallType;
	private ToggleGroup mgrpCallType;
	private RadioButton mrbtnQuery;
	private RadioButton mrbtnProcedure;
	private RadioButton mrbtnFunction;
	private StackPane mpnlContent;
	private DatabaseCallSetupQueryPane mpnlQuery;
	private DatabaseCallSetupFunctionPane mpnlFunction;
	private DatabaseCallSetupProcedurePane mpnlProcedure;
	
	
	public DatabaseCallSetupPane(final ACorbitTransferableSetupPane<?> pnlSetup)
	{
		mpnlSetup				= pnlSetup;
		
		GridPane.setFillHeight(this, true);
		GridPane.setFillWidth(this, true);
		this.getStyleClass().add("database-call-container");
		this.getChildren().add(this.getPaneMain());
	}
	
	
	/** @see se.obmevo.fx.AChangePane#clearImpl() */
	@Override
	protected void clearImpl()
	{
		// Reselects query as the default type, then clears all three sub-panes, not just the
		// visible one.
		this.getToggleGroupCallType().selectToggle(this.getRadioCallTypeQuery());
		this.getPaneSetupQuery().clear();
		this.getPaneSetupFunction().clear();
		this.getPaneSetupProcedure().clear();
	}
	
	
	public void exportData(final ActionDatabaseModel mod)
	{
		mod.setCallType(this.getCallType());
		
		// Only the selected type's sub-pane writes into the model; entries typed into the other
		// two sub-panes are not exported.
		switch(this.getCallType())
		{
			case FUNCTION:
				this.getPaneSetupFunction().exportData(mod);
				break;
				
			case PROCEDURE:
				this.getPaneSetupProcedure().exportData(mod);
				break;
				
			case QUERY:
				this.getPaneSetupQuery().exportData(mod);
				break;
		}
	}
	
	
	private DatabaseCallType getCallType()
	{
		// Function is checked before procedure; with no toggle selected both tests fail and the
		// result is QUERY.
		return this.getRadioCallTypeFunction().isSelected() ? DatabaseCallType.FUNCTION
				: this.getRadioCallTypeProcedure().isSelected() ? DatabaseCallType.PROCEDURE
						: DatabaseCallType.QUERY;
	}
	
	
	private HBox getPaneCallType()
	{
		if(mpnlCallType == null)
		{
			mpnlCallType = new HBox();
			mpnlCallType.setSpacing(8.0d);
			mpnlCallType.getStyleClass().add("type-container");
			// The buttons appear in the order query, procedure, function; getting each one also
			// adds it to the toggle group.
			mpnlCallType.getChildren().addAll(this.getRadioCallTypeQuery()
					, this.getRadioCallTypeProcedure()
					, this.getRadioCallTypeFunction());
		}
		
		return mpnlCallType;
	}
	
	
	private StackPane getPaneContent()
	{
		if(mpnlContent == null)
		{
			mpnlContent = new StackPane();
			mpnlContent.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
			mpnlContent.getStyleClass().add("database-call-content");
		}
		
		return mpnlContent;
	}
	
	
	private LBorderPane getPaneMain()
	{
		if(mpnlMain == null)
		{
			mpnlMain = new LBorderPane();
			mpnlMain.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
			mpnlMain.getStyleClass().add("database-call-container");
			mpnlMain.setTop(this.getPaneCallType());
			mpnlMain.setCenter(this.getPaneContent());
		}
		
		return mpnlMain;
	}
	
	
	private DatabaseCallSetupFunctionPane getPaneSetupFunction()
	{
		if(mpnlFunction == null)
		{
			// Sub-panes are created on first use, so each change-time listener is added once, at
			// creation.
			mpnlFunction = new DatabaseCallSetupFunctionPane(this.getSetupPane());
			mpnlFunction.latestChangeTimeProperty().addListener(this.getInvalidationListener());
		}
		
		return mpnlFunction;
	}
	
	
	private DatabaseCallSetupProcedurePane getPaneSetupProcedure()
	{
		if(mpnlProcedure == null)
		{
			mpnlProcedure = new DatabaseCallSetupProcedurePane(this.getSetupPane());
			mpnlProcedure.latestChangeTimeProperty().addListener(this.getInvalidationListener());
		}
		
		return mpnlProcedure;
	}
	
	
	private DatabaseCallSetupQueryPane getPaneSetupQuery()
	{
		if(mpnlQuery == null)
		{
			mpnlQuery = new DatabaseCallSetupQueryPane(this.getSetupPane());
			mpnlQuery.latestChangeTimeProperty().addListener(this.getInvalidationListener());
		}
		
		return mpnlQuery;
	}
	
	
	private RadioButton getRadioCallTypeFunction()
	{
		if(mrbtnFunction == null)
		{
			mrbtnFunction = new RadioButton(TextUtil.get("databaseCallType-function"));
			GridPane.setFillWidth(mrbtnFunction, false);
			GridPane.setHalignment(mrbtnFunction, HPos.LEFT);
			this.getToggleGroupCallType().getToggles().add(mrbtnFunction);
		}
		
		return mrbtnFunction;
	}
	
	
	private RadioButton getRadioCallTypeProcedure()
	{
		if(mrbtnProcedure == null)
		{
			mrbtnProcedure = new RadioButton(TextUtil.get("databaseCallType-procedure"));
			GridPane.setFillWidth(mrbtnProcedure, false);
			GridPane.setHalignment(mrbtnProcedure, HPos.LEFT);
			this.getToggleGroupCallType().getToggles().add(mrbtnProcedure);
		}
		
		return mrbtnProcedure;
	}
	
	
	private RadioButton getRadioCallTypeQuery()
	{
		if(mrbtnQuery == null)
		{
			mrbtnQuery = new RadioButton(TextUtil.get("databaseCallType-query"));
			GridPane.setFillWidth(mrbtnQuery, false);
			GridPane.setHalignment(mrbtnQuery, HPos.LEFT);
			this.getToggleGroupCallType().getToggles().add(mrbtnQuery);
		}
		
		return mrbtnQuery;
	}
	
	
	private ACorbitTransferableSetupPane<?> getSetupPane()
	{
		return mpnlSetup;
	}
	
	
	private ToggleGroup getToggleGroupCallType()
	{
		if(mgrpCallType == null)
		{
			mgrpCallType = new ToggleGroup();
			// Registered before the swap listener below, so it is notified first on a new
			// selection.
			mgrpCallType.selectedToggleProperty().addListener(this.getInvalidationListener());
			mgrpCallType.selectedToggleProperty().addListener((observable, oldValue, newValue) ->
			{
				Node node = null;
				
				// Reads the type back from the radio buttons rather than from newValue; when the
				// selection is cleared newValue is null and getCallType falls back to QUERY, so
				// the query pane is shown.
				switch(this.getCallType())
				{
					case FUNCTION:
						node = this.getPaneSetupFunction();
						break;
						
					case PROCEDURE:
						node = this.getPaneSetupProcedure();
						break;
						
					case QUERY:
						node = this.getPaneSetupQuery();
						break;
				}
				
				// setAll replaces whatever pane was shown, keeping one child in the StackPane;
				// until a toggle is first selected the content pane has no child.
				this.getPaneContent().getChildren().setAll(node);
			});
		}
		
		return mgrpCallType;
	}
	
	
	public void importData(final ActionDatabaseModel mod)
	{
		// A null model leaves the pane untouched; any call type other than FUNCTION or PROCEDURE
		// is loaded as a query.
		if(mod != null)
			switch(mod.getDatabaseCallType())
			{
				case FUNCTION:
					// Selecting first makes the toggle listener show the function pane before it
					// is filled.
					this.getToggleGroupCallType().selectToggle(this.getRadioCallTypeFunction());
					this.getPaneSetupFunction().importData(mod);
					break;
					
				case PROCEDURE:
					this.getToggleGroupCallType().selectToggle(this.getRadioCallTypeProcedure());
					this.getPaneSetupProcedure().importData(mod);
					break;
					
				default:
					this.getToggleGroupCallType().selectToggle(this.getRadioCallTypeQuery());
					this.getPaneSetupQuery().importData(mod);
					break;
			}
	}
}
