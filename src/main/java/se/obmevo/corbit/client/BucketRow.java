/*
 * Shows one key and value pair as two macro-aware text fields side by side and keeps them in step
 * with a BucketModel in both directions. Typing in either field writes the text into the current
 * model and records a change. A "LUT" property change from the model, or swapping in another
 * model, reloads both fields. Reloads run with the silent flag set, so the text listeners skip
 * them and the model's own values are neither written back nor counted as edits.
 */
package se.obmevo.corbit.client;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.common.BucketModel;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.IRowItem;
import se.obmevo.util.TextUtil;

public class BucketRow extends AChangePane implements IRowItem {

	private BucketRowKeyTextField mtfKey;
	private BucketRowValueTextField mtfValue;
	
	private ObjectProperty<Node> mpropDisplay;
	
	private IntegerProperty mpropIndex;
	
	private PropertyChangeListener mlistenerModelChange;
	
	/**
	 * Made on first use with a fresh BucketModel as its value, so the model starts out non-null.
	 */
	private ObjectProperty<BucketModel> mpropModel;
	
	public BucketRow() {
		getStyleClass().add("bucket-row");
		HBox h = new HBox();
		h.getStyleClass().add("bucket-row-container");
		h.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		h.setSpacing(8);
		h.getChildren().addAll(getInputKey(), getInputValue());
		// The value field takes the spare width, while the key field keeps its preferred width.
		HBox.setHgrow(getInputValue(), Priority.ALWAYS);
		getChildren().add(h);
	}
	
	public BucketRow(BucketModel mod) {
		this();
		// Setting the model after the fields exist fires the swap listener, which loads the
		// model's key and value into them, or empties them for null.
		bucketModelProperty().set(mod);
	}

	private ObjectProperty<BucketModel> bucketModelProperty() {
		if (mpropModel == null) {
			// The default model is hooked up here because the swap listener below only sees later
			// changes; its key and value are not copied into the fields.
			mpropModel = new SimpleObjectProperty<BucketModel>(this, "bucket model", new BucketModel());
			mpropModel.get().addPropertyChangeListener("LUT", getListenerModelChange());
			mpropModel.addListener((o, oldV, newV) -> {
				if (oldV != null) {
					oldV.removePropertyChangeListener("LUT", getListenerModelChange());
				}
				if (newV != null) {
					newV.addPropertyChangeListener("LUT", getListenerModelChange());
				}
				setKey(newV == null ? "" : newV.getKey());
				setValue(newV == null ? "" : newV.getValue());
			});
		}
		return mpropModel;
	}

	protected double computePrefHeight(double width) {
		Insets padding = getInsets();
		double d = Math.max(getInputKey().prefHeight(width), getInputValue().prefHeight(width));
		// Takes the taller of the two fields, at least 26, plus top and bottom insets; e.g. fields
		// of 22 and 24 with insets of 4 give 4 + 4 + 26 = 34.
		return padding.getTop() + padding.getBottom() + Math.max(d, 26D);
	}
	
	protected void clearImpl() {
		getInputKey().setText("");
		getInputValue().setText("");
	}
	
	public ObjectProperty<Node> displayProperty() {
		if (mpropDisplay == null) 
			mpropDisplay = new SimpleObjectProperty<Node>(this, "display", this);
		
		return mpropDisplay;
	}

	public BucketModel getBucketModel() {
		return bucketModelProperty().get();
	}
	
	public String getKey() {
		return getInputKey().getText();
	}
	
	public int getIndex() {
		return indexProperty().get();
	}
	
	public BucketRowKeyTextField getInputKey() {
		if (mtfKey == null) {
			mtfKey = new BucketRowKeyTextField(CorbitClientUtil.getMacroListFull());
			mtfKey.setPromptText(TextUtil.get("bucketKey"));
			// Skipped while silent, so text pushed in by setKey does not go back into the model or
			// mark a change.
			mtfKey.textProperty().addListener((o, oldV, newV) -> {
				if (!isSilent()) {
					if (getBucketModel() != null) {
						getBucketModel().setKey(newV);
					}
					updateLatestChange();
				}
			});
		}
		return mtfKey;
	}

	public BucketRowValueTextField getInputValue() {
		if (mtfValue == null) {
			mtfValue = new BucketRowValueTextField(CorbitClientUtil.getMacroListFull());
			mtfValue.setPromptText(TextUtil.get("value"));
			mtfValue.setMaxWidth(Double.MAX_VALUE);
			mtfValue.textProperty().addListener((o, oldV, newV) -> {
				if (!isSilent()) {
					if (getBucketModel() != null) {
						getBucketModel().setValue(newV);
					}
					updateLatestChange();
				}
			});
		}
		return mtfValue;
	}
	
	/**
	 * One cached instance, so the listener removed from an old model is the same object that was
	 * added to it.
	 */
	private PropertyChangeListener getListenerModelChange() {
		if (mlistenerModelChange == null)
			mlistenerModelChange = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					setKey(getBucketModel() == null ? "" : getBucketModel().getKey());
					setValue(getBucketModel() == null ? "" : getBucketModel().getValue());
				}
			};
		
		return mlistenerModelChange;
	}

	public String getValue() {
		return getInputValue().getText();
	}
	
	public StringProperty keyProperty() {
		return getInputKey().textProperty();
	}
	
	public IntegerProperty indexProperty() {
		if (mpropIndex == null) {
			mpropIndex = new SimpleIntegerProperty(this, "index");
		}
		return mpropIndex;
	}
	
	public void setBucketModel(BucketModel mod) {
		bucketModelProperty().set(mod);
	}
	
	private void setKey(String strKey) {
		// A null key always goes through, while a key equal to the current text is skipped.
		if (strKey == null || !strKey.equals(keyProperty().get())) {
			// A bound text property cannot be set, so any binding is dropped first.
			keyProperty().unbind();
			setSilent(true);
			keyProperty().set(strKey);
			setSilent(false);
		}
	}

	public void setIndex(int iIndex) {
		indexProperty().set(iIndex);
	}

	private void setValue(String strValue) {
		if (strValue == null || !strValue.equals(valueProperty().get())) {
			valueProperty().unbind();
			setSilent(true);
			valueProperty().set(strValue);
			setSilent(false);
		}
	}
	
	@Override
	public String toString() {
		// E.g. key a and value b give a=b.
		return new StringBuilder(String.valueOf(getKey())).append("=").append(getValue()).toString();
	}
	
	public StringProperty valueProperty() {
		return getInputValue().textProperty();
	}
}
