package se.obmevo.fx.util;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.image.Image;

/**
 * Images registered under a key with a class path resource, loaded on first use.
 */
public class FXIconUtil {
	private static final Map<String, String> mmapPath = new HashMap<>();
	private static final Map<String, Image> mmapImage = new HashMap<>();

	public static void addIconLazily(String strKey, String strResourcePath) {
		mmapPath.put(strKey, strResourcePath);
		mmapImage.remove(strKey);
	}

	/** Null for an unknown key or a missing resource. */
	public static Image getImage(String strKey) {
		Image img = mmapImage.get(strKey);
		if (img == null && mmapPath.containsKey(strKey)) {
			java.net.URL url = FXIconUtil.class.getClassLoader().getResource(mmapPath.get(strKey));
			if (url == null) {
				Logger.getLogger(FXIconUtil.class.getName()).log(Level.FINE, "Missing image " + mmapPath.get(strKey));
				return null;
			}
			img = new Image(url.toExternalForm());
			mmapImage.put(strKey, img);
		}
		return img;
	}
}
