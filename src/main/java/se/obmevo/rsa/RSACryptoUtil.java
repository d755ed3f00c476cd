package se.obmevo.rsa;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA encryption with a public key given as modulus and exponent (the key spec property), or else
 * read from the public key file (X.509 encoded). Only encryption is done here, so the private
 * key file is not read.
 */
public class RSACryptoUtil {
	private File								mfilePublic;
	private ObjectProperty<RSAPublicKeySpec>	mpropPublicKeySpec;

	public RSACryptoUtil(File filePrivate, File filePublic) {
		mfilePublic = filePublic;
	}

	public static byte[] encrypt(PublicKey key, String strText)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(strText.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Null when neither a key spec nor a readable public key file is at hand.
	 */
	public PublicKey getPublicKey() throws NoSuchAlgorithmException, InvalidKeyException {
		try {
			if (publicKeySpecProperty().get() != null)
				return KeyFactory.getInstance("RSA").generatePublic(publicKeySpecProperty().get());
			if (mfilePublic != null && mfilePublic.isFile())
				return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Files.readAllBytes(mfilePublic.toPath())));
		} catch (InvalidKeySpecException | IOException e) {
			throw new InvalidKeyException("Could not read public key", e);
		}
		return null;
	}

	public ObjectProperty<RSAPublicKeySpec> publicKeySpecProperty() {
		if (mpropPublicKeySpec == null)
			mpropPublicKeySpec = new SimpleObjectProperty<RSAPublicKeySpec>(this, "public key spec");
		return mpropPublicKeySpec;
	}
}
