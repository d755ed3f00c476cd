package se.obmevo.macro;

import java.util.HashMap;
import java.util.Map;

/**
 * The texts a macro is shown with: its descriptions, the names of its variants and the names and
 * info texts of their parameters. The setters return this, so the texts can be chained.
 */
public class MacroStrings {
	private String mstrShortDescription = "";
	private String mstrLongDescription = "";
	private final Map<String, String> mmapText = new HashMap<>();

	public String getLongDescription() {
		return mstrLongDescription;
	}

	public String getShortDescription() {
		return mstrShortDescription;
	}

	/**
	 * "" for a variant without name.
	 */
	public String getVariantName(int iVariant) {
		return mmapText.getOrDefault("v" + iVariant, "");
	}

	public String getVariantParameterName(int iVariant, int iParameter) {
		return mmapText.getOrDefault("p" + iVariant + "." + iParameter, "");
	}

	public String getVariantParameterInfoTitle(int iVariant, int iParameter) {
		return mmapText.getOrDefault("t" + iVariant + "." + iParameter, "");
	}

	public String getVariantParameterInfoDescription(int iVariant, int iParameter) {
		return mmapText.getOrDefault("d" + iVariant + "." + iParameter, "");
	}

	public MacroStrings setLongDescription(String str) {
		mstrLongDescription = str;
		return this;
	}

	public MacroStrings setShortDescription(String str) {
		mstrShortDescription = str;
		return this;
	}

	public MacroStrings setVariantName(int iVariant, String str) {
		mmapText.put("v" + iVariant, str);
		return this;
	}

	public MacroStrings setVariantParameterInfo(int iVariant, int iParameter, String strTitle, String strDescription) {
		mmapText.put("t" + iVariant + "." + iParameter, strTitle);
		mmapText.put("d" + iVariant + "." + iParameter, strDescription);
		return this;
	}

	public MacroStrings setVariantParameterName(int iVariant, int iParameter, String str) {
		mmapText.put("p" + iVariant + "." + iParameter, str);
		return this;
	}
}
