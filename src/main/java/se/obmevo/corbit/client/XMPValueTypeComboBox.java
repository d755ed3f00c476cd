/*
 * Combo box offering nine XMP value types. It shows a localized prompt and labels each cell
 * through a switch that maps each type to a text key.
 */
package se.obmevo.corbit.client;

import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;
import se.obmevo.xmp.XMPDataType;

public class XMPValueTypeComboBox extends BComboBox<XMPDataType> {

	public XMPValueTypeComboBox() {
		getItems().add(XMPDataType.STRING);
		getItems().add(XMPDataType.DATE);
		getItems().add(XMPDataType.LANGUAGE);
		getItems().add(XMPDataType.BAG);
		getItems().add(XMPDataType.SEQ_STRING);
		getItems().add(XMPDataType.SEQ_DATE);
		getItems().add(XMPDataType.INT);
		getItems().add(XMPDataType.BOOLEAN);
		getItems().add(XMPDataType.REAL);

		setPromptText(TextUtil.get("prompt-XMPValueType"));
	}
	
	@Override
	protected void updateItemImpl(BListCell<XMPDataType> cell, XMPDataType item, boolean empty) {
		super.updateItemImpl(cell, item, empty);

		// Empty cells keep the text from the superclass.
		if (!empty) {
			String strText = "";
			// A type with no case here leaves strText as the empty string, so its cell shows no
			// label.
			switch (item) {
				case CI_STRING: 	strText = TextUtil.get("XMPValueType-ci-string"); 	break;
				case STRING: 		strText = TextUtil.get("XMPValueType-string"); 		break;
				case DATE: 			strText = TextUtil.get("XMPValueType-date"); 		break;
				case LANGUAGE: 		strText = TextUtil.get("XMPValueType-language"); 	break;
				case BAG: 			strText = TextUtil.get("XMPValueType-bag"); 		break;
				case SEQ_STRING: 	strText = TextUtil.get("XMPValueType-seqString");	break;
				case SEQ_DATE: 		strText = TextUtil.get("XMPValueType-seqDate"); 	break;
				case INT: 			strText = TextUtil.get("XMPValueType-int"); 		break;
				case BOOLEAN: 		strText = TextUtil.get("XMPValueType-boolean"); 	break;
				case REAL: 			strText = TextUtil.get("XMPValueType-real"); 		break;
			}
			
			cell.setText(strText);
		}
	}
}
