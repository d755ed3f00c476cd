/*
 * Lays out a query text area above a result-bucket list and moves their contents to and from an
 * ActionDatabaseModel. The grid and both editors are built lazily by their getters, and the
 * constructor triggers all of them through getPaneMain, so each is created and gets its listener
 * once. importData fills the editors, exportData writes them back, and clearImpl empties both.
 */
package se.obmevo.corbit.client;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.common.wcomponent.action.ActionDatabaseModel;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.control.MacroTextArea;
import se.obmevo.util.TextUtil;

/**
 * Edits the query of an ActionDatabaseModel and the result buckets that take the values of its
 * result columns. An edit in either fires this pane's invalidation listener.
 */
public class DatabaseCallSetupQueryPane extends AChangePane
{
	private final ACorbitTransferableSetupPane<?> mpnlSetup;

	private GridPane mpnlMain;
	private MacroTextArea mtaQuery;
	private DatabaseQueryResultBucketListPane mpnlResultBucketList;

	public DatabaseCallSetupQueryPane(final ACorbitTransferableSetupPane<?> pnlSetup)
	{
		mpnlSetup = pnlSetup;

		this.getStyleClass().addAll("database-call-type-container", "query");
		// getPaneMain in turn creates the text area and the bucket list, so after construction
		// none of the three lazy fields is null.
		this.getChildren().add(this.getPaneMain());
	}

	@Override
	protected void clearImpl()
	{
		this.getTextAreaQuery().clear();
		this.getPaneResultBucketList().getItems().clear();
	}

	/**
	 * Writes the query and the result buckets, in display order, into mod.
	 */
	public void exportData(final ActionDatabaseModel mod)
	{
		mod.setQuery(this.getTextAreaQuery().getText());

		// Rows are read in list order, so with no rows an empty list is stored.
		final List<BucketModel> lst = new ArrayList<>();
		for (final DatabaseResultBucketRow row : this.getPaneResultBucketList().getItems())
			lst.add(row.getBucketModel());

		mod.setList("queryResultBucketList", lst);
	}

	private GridPane getPaneMain()
	{
		if (mpnlMain == null)
		{
			mpnlMain = new GridPane();
			mpnlMain.setHgap(8.0d);
			mpnlMain.setVgap(8.0d);
			mpnlMain.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
			mpnlMain.getStyleClass().add("data-container");

			final Label lblResult = new Label(TextUtil.get("resultBucket"));
			lblResult.getStyleClass().add("title1");

			int iRow = 0;
			// Every child spans both grid columns, one per row: query label, query, result title
			// and bucket list in rows 0 to 3.
			mpnlMain.add(new Label(TextUtil.get("databaseCallType-query")), 0, iRow++, 2, 1);
			mpnlMain.add(this.getTextAreaQuery(), 0, iRow++, 2, 1);
			mpnlMain.add(lblResult, 0, iRow++, 2, 1);
			mpnlMain.add(this.getPaneResultBucketList(), 0, iRow++, 2, 1);
		}
		return mpnlMain;
	}

	private DatabaseQueryResultBucketListPane getPaneResultBucketList()
	{
		if (mpnlResultBucketList == null)
		{
			mpnlResultBucketList = new DatabaseQueryResultBucketListPane(mpnlSetup);
			GridPane.setHgrow(mpnlResultBucketList, Priority.ALWAYS);
			GridPane.setVgrow(mpnlResultBucketList, Priority.ALWAYS);
			// A change of the list's latest change time counts as a change of this pane too.
			mpnlResultBucketList.latestChangeTimeProperty().addListener(this.getInvalidationListener());
		}
		return mpnlResultBucketList;
	}

	private MacroTextArea getTextAreaQuery()
	{
		if (mtaQuery == null)
		{
			mtaQuery = new MacroTextArea(CorbitClientUtil.getMacroListFull());
			mtaQuery.setPrefRowCount(5);
			GridPane.setHgrow(mtaQuery, Priority.ALWAYS);
			mtaQuery.textProperty().addListener(this.getInvalidationListener());
		}
		return mtaQuery;
	}

	/**
	 * Rows hold their own bucket models, so edits reach mod only through exportData.
	 */
	public void importData(final ActionDatabaseModel mod)
	{
		this.getTextAreaQuery().setText(mod.getDatabaseQuery());
		// The loop below reads rows by index from 0, so setRowCount must leave at least as many
		// rows as the model has buckets; two buckets fill rows 0 and 1.
		this.getPaneResultBucketList().setRowCount(mod.getDatabaseQueryResultBuckets().size());

		int iRow = 0;
		for (final BucketModel entry : mod.getDatabaseQueryResultBuckets())
		{
			final DatabaseResultBucketRow row = this.getPaneResultBucketList().getItems().get(iRow++);
			row.setKey(entry.getKey());
			row.setValue(entry.getValue());
		}
	}
}
