/*
 * A dynamic list of folder path rows, each a browse text field that the row factory creates empty.
 * Each row keeps its position in an index property, numbers its prompt text from that index, and
 * stamps a latest-change time whenever its text changes.
 */
package se.obmevo.corbit.client;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;

import se.obmevo.fx.control.BrowseTextField;
import se.obmevo.fx.DynamicRowList;
import se.obmevo.fx.IRowItem;
import se.obmevo.util.TextUtil;

public class FolderRowPane extends DynamicRowList<FolderRowPane.FolderRow>
{
	
	public FolderRowPane()
	{
		super((view) -> new FolderRow(""));
	}
	
	public static class FolderRow extends BrowseTextField implements IRowItem
	{
		
		private LongProperty mpropLatestChange;
		private IntegerProperty mpropIndex;
		private ObjectProperty<Node> mpropDisplay;

		public FolderRow(String strPath)
		{
			super(TextUtil.get("selectFolder"));
			
			if(strPath != null) setText(strPath);
			
			// The prompt is recomputed when the index changes and counts from one. Index 0 shows
			// the source-folder prompt followed by " 1", and index 2 shows it followed by " 3".
			promptTextProperty().bind(Bindings.createStringBinding(() -> new StringBuilder(String.valueOf(TextUtil.get("sourceFolderPrompt"))).append(" ").append(getIndex()+1).toString(), indexProperty()));
			
			// The listener is added after the initial setText, so the path given to the
			// constructor does not count as a change.
			textProperty().addListener(observable -> updateLatestChange());
		}
		
		public ObjectProperty<Node> displayProperty()
		{
			if (mpropDisplay == null) mpropDisplay = new SimpleObjectProperty<>(this, "display", this);
			return mpropDisplay;
		}
		
		@Override
		public int getIndex()
		{
			return indexProperty().get();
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
		
		@Override
		public String toString()
		{
			// The row's text is its path, so lists and string conversions show the folder path.
			return getText();
		}
		
		private void updateLatestChange()
		{
			latestChangeTimeProperty().set(System.currentTimeMillis());
			latestChangeTimeProperty().get();
		}

	}

}
