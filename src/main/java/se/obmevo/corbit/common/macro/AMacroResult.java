package se.obmevo.corbit.common.macro;

import se.obmevo.bucket.IBucketItem;

/**
 * One result of a rendered macro text: a text, or the content of a file.
 */
public abstract class AMacroResult implements IBucketItem
{
	/**
	 * A result of its own with the same content and type.
	 */
	public abstract AMacroResult copy();
	
	
	/**
	 * A text result.
	 */
	static class Text extends AMacroResult
	{
		private final String mstrText;
		
		Text(String strText)
		{
			mstrText = strText == null ? "" : strText;
		}
		
		@Override
		public AMacroResult copy()
		{
			return new Text(mstrText);
		}
		
		@Override
		public String toString()
		{
			return mstrText;
		}
	}
}
