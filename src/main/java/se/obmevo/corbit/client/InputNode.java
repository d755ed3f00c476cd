/*
 * Holds a node, its setup pane, an input reference UID and a display text as JavaFX properties so
 * they can be observed or bound. Each property is created on first access, either by its accessor
 * or by a getter or setter, and text defaults to an empty string.
 */
package se.obmevo.corbit.client;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;

import se.obmevo.corbit.common.CorbitTransferableSetup;

/**
 * A model linking an input node to its setup pane, reference UID and text.
 */
public class InputNode
{
	private ObjectProperty<CorbitTransferableSetup> mpropPane;
	private ObjectProperty<Node> mpropNode;
	private StringProperty mpropInputReferenceUID;
	private StringProperty mpropText;
	
	/**
	 * The setters create all four properties immediately, so none of them stays null after
	 * construction.
	 */
	public InputNode(CorbitTransferableSetup pnl,Node node,String strReferenceUID,String strText)
	{
		setPane(pnl);
		setNode(node);
		setInputReferenceUID(strReferenceUID);
		setText(strText);
	}
	
	public String getInputReferenceUID()
	{
		return inputReferenceUIDProperty().get();
	}
	
	public Node getNode()
	{
		return nodeProperty().get();
	}
	
	public CorbitTransferableSetup getPane()
	{
		return paneProperty().get();
	}
	
	public String getText()
	{
		return textProperty().get();
	}
	
	public StringProperty inputReferenceUIDProperty()
	{
		if(mpropInputReferenceUID==null)
		{
			mpropInputReferenceUID=new SimpleStringProperty(this,"input reference UID");
		}
		return mpropInputReferenceUID;
	}

	public ObjectProperty<Node> nodeProperty()
	{
		if(mpropNode==null)
		{
			mpropNode=new SimpleObjectProperty<Node>(this,"node");
		}
		return mpropNode;
	}
	
	public ObjectProperty<CorbitTransferableSetup> paneProperty()
	{
		if(mpropPane==null)
		{
			mpropPane=new SimpleObjectProperty<CorbitTransferableSetup>(this,"pane");
		}
		return mpropPane;
	}
	
	public void setInputReferenceUID(String strUID)
	{
		inputReferenceUIDProperty().set(strUID);
	}
	
	public void setNode(Node node)
	{
		nodeProperty().set(node);
	}
	
	public void setPane(CorbitTransferableSetup pnl)
	{
		paneProperty().set(pnl);
	}
	
	public void setText(String str)
	{
		textProperty().set(str);
	}
	
	public StringProperty textProperty()
	{
		if(mpropText==null)
		{
			// The empty default means getText returns "" rather than null until a value is set.
			// The constructor overwrites that default with strText, which may itself be null.
			mpropText=new SimpleStringProperty(this,"text","");
		}
		return mpropText;
	}
}
