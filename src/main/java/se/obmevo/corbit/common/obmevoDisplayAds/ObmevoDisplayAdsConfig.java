/*
 * parse builds a fresh config and fills both lists in one pass, and the getters hand back those
 * same lists, so callers share them. Categories are added depth-first, each parent before its
 * children, and each keeps a link to its parent, from which getName builds the path.
 */
package se.obmevo.corbit.common.obmevoDisplayAds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a Display Ads server offers to choose from: its brands and its categories (categories may
 * hold sub-categories; they are listed flat, each knowing its parent). Read from the server's
 * config JSON: {"brands":[{"name":..,"default":..}], "categories":[{"id":..,"name":..,"children":[..]}]}.
 */
public class ObmevoDisplayAdsConfig {

	public static class Brand {
		private String	mstrName;
		/**
		 * Set only by parse, from the optional "default" flag; false when the flag is absent.
		 */
		private boolean	mfDefault;
		/**
		 * parse never sets this; it stays false until setTemporary is called.
		 */
		private boolean	mfTemporary;

		public Brand(String strName) {
			mstrName = strName;
		}

		public String getName() {
			return mstrName;
		}

		public boolean isDefault() {
			return mfDefault;
		}

		public boolean isTemporary() {
			return mfTemporary;
		}

		public void setTemporary(boolean fTemporary) {
			mfTemporary = fTemporary;
		}
	}

	public static class Category {
		private Category	mparent;
		private int			miDatabaseID;
		private String		mstrName;
		private boolean		mfTemporary;

		public Category(Category parent, int iDatabaseID, String strName) {
			mparent = parent;
			miDatabaseID = iDatabaseID;
			mstrName = strName;
		}

		public int getDatabaseID() {
			return miDatabaseID;
		}

		/**
		 * The name with the names of its parents before it, e.g. "News / Sport".
		 */
		public String getName() {
			return mparent == null ? mstrName : mparent.getName() + " / " + mstrName;
		}

		public boolean isTemporary() {
			return mfTemporary;
		}

		public void setTemporary(boolean fTemporary) {
			mfTemporary = fTemporary;
		}
	}

	private List<Brand>		mlstBrand		= new ArrayList<>();
	private List<Category>	mlstCategory	= new ArrayList<>();

	private void addCategories(Category parent, JSONArray json) {
		// A null array (no "children" key) ends the recursion; getInt and getString throw
		// JSONException for an entry without an id or name.
		for (int i = 0; json != null && i < json.length(); i++) {
			JSONObject jsonCat = json.getJSONObject(i);
			Category cat = new Category(parent, jsonCat.getInt("id"), jsonCat.getString("name"));

			// Added before its children, so the flat list is in pre-order: for News holding Sport,
			// the order is News, then Sport.
			mlstCategory.add(cat);
			addCategories(cat, jsonCat.optJSONArray("children"));
		}
	}

	public List<Brand> getBrands() {
		return mlstBrand;
	}

	public List<Category> getCategories() {
		return mlstCategory;
	}

	public static ObmevoDisplayAdsConfig parse(JSONObject json) {
		ObmevoDisplayAdsConfig config = new ObmevoDisplayAdsConfig();
		JSONArray jsonBrands = json.optJSONArray("brands");

		// A missing "brands" key leaves the brand list empty; an entry without "name" throws
		// JSONException.
		for (int i = 0; jsonBrands != null && i < jsonBrands.length(); i++) {
			Brand brand = new Brand(jsonBrands.getJSONObject(i).getString("name"));

			brand.mfDefault = jsonBrands.getJSONObject(i).optBoolean("default", false);
			config.mlstBrand.add(brand);
		}
		config.addCategories(null, json.optJSONArray("categories"));
		return config;
	}
}
