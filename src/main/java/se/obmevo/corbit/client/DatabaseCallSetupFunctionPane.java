/*
 * Edits the function part of a database call action: a function name, a result bucket key and a
 * list of parameter rows. importData fills the controls from an ActionDatabaseModel and exportData
 * writes them back into one. Every control is built lazily by its getter, and the constructor's
 * call to getPaneMain creates and places them all at once. Edits in the two text fields and
 * change-time updates of the parameter list are tied to the inherited invalidation listener.
 */
package se.obmevo.corbit.client;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.common.DatabaseFunctionParameterModel;
import se.obmevo.corbit.common.wcomponent.action.ActionDatabaseModel;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

public class DatabaseCallSetupFunctionPane extends AChangePane
{
	/** Parent. */
	private ACorbitTransferableSetupPane<?> mpnlSetup;
	
	/** Main. */
	private GridPane mpnlMain;
	private Label mlblName;
	private MacroTextField mtfName;
	private Label mlblResultBucketKey;
	private MacroTextField mtfResultBucketKey;
	private Label mlblParameters;
	private DatabaseFunctionParameterListPane mpnlParameterList;
	
	
	
	public DatabaseCallSetupFunctionPane(final ACorbitTransferableSetupPane<?> pnlSetup)
	{
		mpnlSetup				= pnlSetup;
		
		this.getStyleClass().addAll("database-call-type-container"
									, "function");
		this.getChildren().add(this.getPaneMain());
	}
	
	
	/** @see se.obmevo.fx.AChangePane#clearImpl() */
	@Override
	protected void clearImpl()
	{
		// Empties both text fields and drops every parameter row.
		this.getTextFieldName().clear();
		this.getTextFieldResultBucketKey().clear();
		this.getPaneParameterList().getItems().clear();
	}
	
	
	public void exportData(final ActionDatabaseModel mod)
	{
		mod.setFunctionName(this.getTextFieldName().getText());
		mod.setFunctionResultBucketKey(this.getTextFieldResultBucketKey().getText());
		
		// Collects the row models in display order; the list goes into the model under the
		// functionParameterList key, not through a typed setter.
		final List<DatabaseFunctionParameterModel> lst = new ArrayList<>();
		
		for(final DatabaseFunctionParameterRow	row : this.getPaneParameterList().getItems())
			lst.add(row.getModel());
		
		mod.setList("functionParameterList", lst);
	}
	
	
	private Label getLabelName()
	{
		if(mlblName == null)
			mlblName = new Label(TextUtil.get("functionName"));
		
		return mlblName;
	}
	
	
	private Label getLabelParameters()
	{
		if(mlblParameters == null)
		{
			mlblParameters = new Label(TextUtil.get("parameters"));
			mlblParameters.getStyleClass().add("title1");
		}
		
		return mlblParameters;
	}
	
	
	private Label getLabelResultBucketKey()
	{
		if(mlblResultBucketKey == null)
			mlblResultBucketKey = new Label(TextUtil.get("resultBucketKey"));
		
		return mlblResultBucketKey;
	}
	
	
	private GridPane getPaneMain()
	{
		if(mpnlMain == null)
		{
			mpnlMain = new GridPane();
			mpnlMain.setHgap(8.0d);
			mpnlMain.setVgap(8.0d);
			mpnlMain.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
			mpnlMain.getStyleClass().add("data-container");
			
			// iRow advances after each full row, giving name at row 0, result bucket key at row 1,
			// the title at row 2 and the list at row 3, the last two spanning both columns.
			int iRow = 0;
			
			mpnlMain.add(this.getLabelName(), 0, iRow, 1, 1);
			mpnlMain.add(this.getTextFieldName(), 1, iRow++, 1, 1);
			mpnlMain.add(this.getLabelResultBucketKey(), 0, iRow, 1, 1);
			mpnlMain.add(this.getTextFieldResultBucketKey(), 1, iRow++, 1, 1);
			mpnlMain.add(this.getLabelParameters(), 0, iRow++, 2, 1);
			mpnlMain.add(this.getPaneParameterList(), 0, iRow++, 2, 1);
		}
		
		return mpnlMain;
	}
	
	
	private DatabaseFunctionParameterListPane getPaneParameterList()
	{
		if(mpnlParameterList == null)
		{
			// Hgrow and Vgrow set to ALWAYS let the list take the grid's spare space, so it
			// stretches with the pane.
			mpnlParameterList = new DatabaseFunctionParameterListPane(this.getSetupPane());
			GridPane.setHgrow(mpnlParameterList, Priority.ALWAYS);
			GridPane.setFillHeight(mpnlParameterList, true);
			GridPane.setVgrow(mpnlParameterList, Priority.ALWAYS);
			GridPane.setFillWidth(mpnlParameterList, true);
			// Ties list changes to the same invalidation listener as the text fields.
			mpnlParameterList.latestChangeTimeProperty().addListener(this.getInvalidationListener());
		}
		
		return mpnlParameterList;
	}
	
	
	private ACorbitTransferableSetupPane<?> getSetupPane()
	{
		return mpnlSetup;
	}
	
	
	private MacroTextField getTextFieldName()
	{
		if(mtfName == null)
		{
			mtfName = new MacroTextField(CorbitClientUtil.getMacroListFull());
			GridPane.setFillWidth(mtfName, true);
			GridPane.setHgrow(mtfName, Priority.ALWAYS);
			mtfName.textProperty().addListener(this.getInvalidationListener());
		}
		
		return mtfName;
	}
	
	
	private MacroTextField getTextFieldResultBucketKey()
	{
		if(mtfResultBucketKey == null)
		{
			mtfResultBucketKey = new MacroTextField(CorbitClientUtil.getMacroListFull());
			GridPane.setFillWidth(mtfResultBucketKey, true);
			GridPane.setHgrow(mtfResultBucketKey, Priority.ALWAYS);
			mtfResultBucketKey.textProperty().addListener(this.getInvalidationListener());
		}
		
		return mtfResultBucketKey;
	}
	
	
	public void importData(final ActionDatabaseModel mod)
	{
		this.getTextFieldName().setText(mod.getDatabaseFunctionName());
		this.getTextFieldResultBucketKey().setText(mod.getDatabaseFunctionResultBucketKey());
		// Resizes the list first so that get(iRow) below finds one row per parameter; with three
		// parameters, rows 0 to 2 receive them in order.
		this.getPaneParameterList().setRowCount(mod.getDatabaseFunctionParameters().size());
		
		DatabaseFunctionParameterRow row = null;
		int												iRow = 0;
		
		for(final DatabaseFunctionParameterModel entry : mod.getDatabaseFunctionParameters())
		{
			row = this.getPaneParameterList().getItems().get(iRow);
			row.setModel((DatabaseFunctionParameterModel)entry.createEditableCopy());
			iRow++;
		}
	}
}
