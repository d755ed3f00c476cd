package se.obmevo.macro;

import java.util.List;

/**
 * A macro offered for macro texts: its name, texts and variants (each with a number of
 * parameters), and the macro text it makes, "%NAME%" or "%NAME(p1,p2)%".
 */
public interface IMacro {
	public String getName();

	public MacroStrings getMacroStrings();

	public int getVariantCount();

	public int getVariantParameterCount(int iVariant);

	/**
	 * The macro text of the variant with the given parameter values.
	 */
	public default String createMacroText(int iVariant, List<String> lstParameter) {
		StringBuilder sb = new StringBuilder("%").append(getName());
		if (getVariantParameterCount(iVariant) > 0) {
			sb.append('(');
			for (int i = 0; i < getVariantParameterCount(iVariant); i++) {
				sb.append(i > 0 ? "," : "").append(lstParameter != null && i < lstParameter.size() && lstParameter.get(i) != null ? lstParameter.get(i) : "");
			}
			sb.append(')');
		}
		return sb.append('%').toString();
	}
}
