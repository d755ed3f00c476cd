/*
 * A base setup pane that edits a creative type for GAMTaskAddCreativeToLineItem. The constructor
 * adds a grid built lazily by getPaneContent, and subclasses fill that grid in updateContentImpl.
 * On save, updateToDataModel creates a model with createCreativeType, lets updateCreativeType copy
 * the field values into it, and stores its XML in the task. Loading and backend saving add nothing
 * to the base behaviour.
 */
package se.obmevo.corbit.client.googleAdManager;

import java.io.IOException;

import javafx.scene.layout.GridPane;

import se.obmevo.corbit.client.ACorbitTransferableSetupPane;
import se.obmevo.corbit.common.googleAdManager.GAMCreativeTypeGeneralModel;
import se.obmevo.corbit.common.googleAdManager.GAMTaskAddCreativeToLineItem;

public abstract class AGAMCreativeTypeSetupPane extends
		ACorbitTransferableSetupPane<GAMTaskAddCreativeToLineItem> 
{

	private GridPane mpnlContent;

	public AGAMCreativeTypeSetupPane() 
	{
		getStyleClass().add("gam-creative-type-setup-container");
		// getPaneContent calls updateContentImpl here, inside the superclass constructor, so a
		// subclass's own field initializers have not run yet when it adds its controls.
		getChildren().add(getPaneContent());
	}
        
        protected void clearImpl(){
            
            
        }
        
        /**
         * Subclasses can override this to return a more specific creative type model; the base
         * returns a general one.
         */
        protected GAMCreativeTypeGeneralModel createCreativeType(){
            
            return new GAMCreativeTypeGeneralModel();
        
        }

	@Override
	public void dataModelChanged(GAMTaskAddCreativeToLineItem mod) {
		super.dataModelChanged(mod);
		
	}

        
        protected GridPane getPaneContent() {
            if (mpnlContent == null) {
                mpnlContent = new GridPane();
                mpnlContent.setHgap(8);
                mpnlContent.setVgap(8);
                mpnlContent.getStyleClass().add("content");
                // This runs once, because later calls return the cached grid.
                updateContent(mpnlContent);
            }

            return mpnlContent;
	}

	@Override
	public void saveToBackend(GAMTaskAddCreativeToLineItem mod) {
	}

	@Override
	public void setDataModel(
			GAMTaskAddCreativeToLineItem dataOriginal,
			GAMTaskAddCreativeToLineItem dataEditing) 
	{
		super.setDataModel(dataOriginal, dataEditing);
	}

	protected void updateContent(GridPane pnl) {
		int iRow = 0;
		// Content starts at row 0; subclasses place their controls from iRow onward.
		updateContentImpl(pnl, iRow);
	}

	protected abstract void updateContentImpl(GridPane pnl, int iRow);

    protected void updateCreativeType(GAMCreativeTypeGeneralModel mod)
    {
    }

	@Override
	public void updateToDataModel(GAMTaskAddCreativeToLineItem mod) {
		GAMCreativeTypeGeneralModel type = createCreativeType();
        
                updateCreativeType(type);
                
                // If toXML throws, the exception is printed and setCreativeTypeSetup is skipped,
                // so the task keeps its previous creative type setup.
                try {
                mod.setCreativeTypeSetup(type.toXML());                    
                } catch (IOException e) {
                    e.printStackTrace();
                }

                type = null;
	}

}
