/*
 * Edits the procedure part of a database call action: a procedure name and a list of parameter
 * rows. importData fills the controls from an ActionDatabaseModel and exportData writes the name
 * and the parameter models back into one. All controls are created lazily by their getters and put
 * in place by getPaneMain from the constructor; text edits and list change-time updates are tied
 * to the inherited invalidation listener.
 */
package se.obmevo.corbit.client;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.common.DatabaseProcedureParameterModel;
import se.obmevo.corbit.common.wcomponent.action.ActionDatabaseModel;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

public class DatabaseCallSetupProcedurePane extends AChangePane
{
	/** Parent. */
	private ACorbitTransferableSetupPane<?> mpnlSetup;
	
	/** Main. */
	private GridPane mpnlMain;
	private Label mlblName;
	private MacroTextField mtfName;
	private Label mlblParameters;
	private DatabaseProcedureParameterListPane mpnlParameterList;
	
	
	
	public DatabaseCallSetupProcedurePane(final ACorbitTransferableSetupPane<?> pnlSetup)
	{
		mpnlSetup				= pnlSetup;
		
		this.getStyleClass().addAll("database-call-type-container"
									, "procedure");
		this.getChildren().add(this.getPaneMain());
	}
	
	
	/** @see se.obmevo.fx.AChangePane#clearImpl() */
	@Override
	protected void clearImpl()
	{
		// Empties the name and removes every parameter row.
		this.getTextFieldName().clear();
		this.getPaneParameterList().getItems().clear();
	}
	
	
	public void exportData(final ActionDatabaseModel mod)
	{
		mod.setProcedureName(this.getTextFieldName().getText());
		
		// Row models are gathered in display order and stored under the procedureParameterList
		// key.
		final List<DatabaseProcedureParameterModel> lst = new ArrayList<>();
		
		for(final DatabaseProcedureParameterRow	row : this.getPaneParameterList().getItems())
			lst.add(row.getModel());
		
		mod.setList("procedureParameterList", lst);
	}
	
	
	private Label getLabelName()
	{
		if(mlblName == null)
			mlblName = new Label(TextUtil.get("procedureName"));
		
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
	
	
	private GridPane getPaneMain()
	{
		if(mpnlMain == null)
		{
			mpnlMain = new GridPane();
			mpnlMain.setHgap(8.0d);
			mpnlMain.setVgap(8.0d);
			mpnlMain.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
			mpnlMain.getStyleClass().add("data-container");
			
			// Rows run name at 0, title at 1 and parameter list at 2, the last two spanning both
			// columns.
			int iRow = 0;
			
			mpnlMain.add(this.getLabelName(), 0, iRow, 1, 1);
			mpnlMain.add(this.getTextFieldName(), 1, iRow++, 1, 1);
			mpnlMain.add(this.getLabelParameters(), 0, iRow++, 2, 1);
			mpnlMain.add(this.getPaneParameterList(), 0, iRow++, 2, 1);
		}
		
		return mpnlMain;
	}
	
	
	private DatabaseProcedureParameterListPane getPaneParameterList()
	{
		if(mpnlParameterList == null)
		{
			mpnlParameterList = new DatabaseProcedureParameterListPane(this.getSetupPane());
			// Growing in both directions lets the list take the grid's spare space.
			GridPane.setHgrow(mpnlParameterList, Priority.ALWAYS);
			GridPane.setFillHeight(mpnlParameterList, true);
			GridPane.setVgrow(mpnlParameterList, Priority.ALWAYS);
			GridPane.setFillWidth(mpnlParameterList, true);
			// List changes reach the same invalidation listener as the name field.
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
	
	
	public void importData(final ActionDatabaseModel mod)
	{
		this.getTextFieldName().setText(mod.getDatabaseProcedureName());
		// Sizing the list to the parameter count first lets get(iRow) return a row for every
		// parameter; two parameters fill rows 0 and 1.
		this.getPaneParameterList().setRowCount(mod.getDatabaseProcedureParameters().size());
		
		DatabaseProcedureParameterRow row = null;
		int												iRow = 0;
		
		for(final DatabaseProcedureParameterModel entry : mod.getDatabaseProcedureParameters())
		{
			row = this.getPaneParameterList().getItems().get(iRow);
			row.setModel((DatabaseProcedureParameterModel)entry.createEditableCopy());
			iRow++;
		}
	}
}
