package com.solrator.identityGuard.mobile.crypto.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.solrator.identityGuard.mobile.client.Base64Codec;
import com.solrator.identityGuard.mobile.sdk.PlatformDelegate;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An utility class that is used to read and write data to files.
 */

public class FileUtils {

	private static Object decryptFile(Context con, String fileName, boolean isString) throws Exception {
		try (FileInputStream fis = con.openFileInput(fileName)) {
			PlatformDelegate.logInfo("Decrypt Call", "for file:" + fileName + "with size:" + fis.getChannel().size()
					+ "is datastring:" + isString);
			// The first 12 bytes of a GCM string file are the nonce written by writeCipherOutput.
			// For object files the nonce is instead stored as a serialized byte array, which
			// replaces this buffer.
			byte[] nonce = new byte[12];
			if (isString) {
				fis.read(nonce);
			} else {
				ObjectInputStream ois = new ObjectInputStream(fis);
				nonce = (byte[]) ois.readObject();
			}
			PlatformDelegate.logInfo("Read:Cipher", "Cipher:" + toHex(nonce) + "bytes length:"
					+ nonce.length + " for file:" + fileName);
			// All GCM files share the "EDC_SoftToken" keystore key. If it has not been generated
			// yet, this returns null and cipher.init throws.
			SecretKey skey = getKeystoreKey();
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The 128-bit tag length must match GCM_TAG_LENGTH * 8 used by writeEncryptedFile, or
			// authentication fails when the cipher finishes and the read throws.
			GCMParameterSpec spec = new GCMParameterSpec(128, nonce);
			cipher.init(Cipher.DECRYPT_MODE, skey, spec);

			try (CipherInputStream cis = new CipherInputStream(fis, cipher);
					InputStreamReader inputReader = new InputStreamReader(cis);
					BufferedReader reader = new BufferedReader(inputReader)) {
				if (isString) {
					StringBuilder stringBuilder = new StringBuilder();
					String line;
					// readLine drops line terminators, so any newlines in the stored text are
					// lost. JSON produced by toString() is unaffected.
					while ((line = reader.readLine()) != null) {
						stringBuilder.append(line);
					}
					return stringBuilder.toString();
				} else {
					// The object stream header is read through the cipher stream, mirroring
					// writeCipherOutput, where the ObjectOutputStream wraps the
					// CipherOutputStream.
					ObjectInputStream ois = new ObjectInputStream(cis);
					return ois.readObject();
				}
			}
		}
	}

	private static String toHex(byte[] bytes) {
		char[] hexArray = "0123456789ABCDEF".toCharArray();
		char[] hexChars = new char[bytes.length * 2];
		int v;
		for (int j = 0; j < bytes.length; j++) {
			// Masking turns a signed byte into 0..255 before it is split into two nibbles, e.g. -1
			// -> 255 -> "FF" and 0x0A -> "0A".
			v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	private static SecretKey getKeystoreKey() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);

		@SuppressWarnings("deprecation")
		KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore
				.getEntry("EDC_SoftToken", null);
		// A missing alias returns null instead of throwing; writeEncryptedFile depends on this to
		// decide when to generate the key.
		if (null != secretKeyEntry) {
			return secretKeyEntry.getSecretKey();
		} else {
			return null;
		}
	}

	/**
	 * * Encrypts the data (string) and writes to file with GCM mode
	 * 
	 * @param con
	 *            the context for the application.
	 * @param data
	 *            the content to be written to a file.
	 * @param fileName
	 *            the name of the file to which the content is to be written.
	 * @throws Exception
	 */
	private static void writeEncryptedFile(Context con, Object data, String fileName) throws Exception {
		PlatformDelegate.logInfo("Encrypt Call", "for file:" + fileName);
		KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
		ks.load(null);
		SecretKey skey = getKeystoreKey();
		if (skey == null) {
			PlatformDelegate.logInfo("Encrypt", "SecretKey Entry null:" + fileName);
			KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
					"AndroidKeyStore");
			// Randomized encryption is turned off because the caller supplies its own nonce at
			// init. The keystore rejects caller-provided IVs for encryption otherwise.
			keyGen.init(new KeyGenParameterSpec.Builder("EDC_SoftToken",
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).setRandomizedEncryptionRequired(false)
					.build());
			skey = keyGen.generateKey();
		}
		Cipher cipher;
		// We have only one key stored in the Android KeyStore in the device and
		// we use the same key for all the files.
		cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// Every write needs a fresh random nonce because one key encrypts every file. Reusing a
		// nonce with the same GCM key would break confidentiality and integrity.
		SecureRandom rnd = new SecureRandom();
		byte[] nonce = new byte[12];
		rnd.nextBytes(nonce);
		final int GCM_NONCE_LENGTH = 12; // in bytes
		final int GCM_TAG_LENGTH = 16; // in bytes
		GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH * 8, nonce);
		cipher.init(Cipher.ENCRYPT_MODE, skey, spec);
		PlatformDelegate.logInfo("Write:Cipher", "Cipher:" + toHex(nonce) + "bytes length:" + GCM_NONCE_LENGTH
				+ " for file:" + fileName);
		writeCipherOutput(con, fileName, cipher, data, nonce);

	}

	/**
	 * String layout: 12 raw nonce bytes, then GCM ciphertext with the 16-byte tag. Object layout:
	 * the nonce as a serialized byte[], then the serialized object passed through the cipher. Both
	 * decryptFile branches depend on these exact orders.
	 */
	private static void writeCipherOutput(Context context, String fileName, Cipher cipher, Object content, byte[] iv)
			throws Exception {

		try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			if (content instanceof String) {
				fos.write(iv);
				String s = (String) content;
				int ciphertextLength = 0;
				byte[] cipherTextBuff = null;
				Charset UTF8_CHARSET = Charset.forName("UTF-8");
				final byte[] plainText = s.getBytes(UTF8_CHARSET);
				InputStream plainTextInputStream = new ByteArrayInputStream(plainText);
				int buffLength = 16 * 1024;
				byte[] plainTextBuff = new byte[buffLength];
				// Full 16384-byte chunks go through update(), and the remainder goes to doFinal.
				// For example, 40000 bytes give two updates of 16384 and a doFinal of 7232. An
				// input of exactly 16384 bytes goes entirely to doFinal.
				while (plainTextInputStream.available() > (buffLength)) {
					cipherTextBuff = cipher.update(plainTextBuff, 0,
							plainTextInputStream.read(plainTextBuff));
					ciphertextLength += cipherTextBuff.length;
					fos.write(cipherTextBuff, 0, cipherTextBuff.length);
				}
				cipherTextBuff = cipher.doFinal(plainTextBuff, 0, plainTextInputStream.read(plainTextBuff));
				// The total includes the GCM tag, so it ends up 16 bytes longer than the
				// plaintext.
				ciphertextLength += cipherTextBuff.length;
				fos.write(cipherTextBuff, 0, cipherTextBuff.length);

				PlatformDelegate.logInfo("Encrypt GCM", "ciphertext length= {}" + ciphertextLength);
			} else {
				CipherOutputStream cos = new CipherOutputStream(fos, cipher);
				// The nonce is written straight to fos before any cipher output, so it stays
				// readable without the key.
				ObjectOutputStream ivos = new ObjectOutputStream(fos);
				ivos.writeObject(iv);
				ivos.flush();

				ObjectOutputStream oos = new ObjectOutputStream(cos);
				oos.writeObject(content);
				oos.flush();
				cos.flush();
				// Closing the cipher stream runs doFinal, which writes the last block and the tag.
				// Without it the file cannot be authenticated on read.
				cos.close();
			}
		}
	}

	/**
	 * Deletes a file in the application private space.
	 * 
	 * @param context
	 *            the context for the application.
	 * @param fileName
	 *            the path of the file to be deleted.
	 * @return true is the operation was successful; false otherwise.
	 */

	public static boolean deleteFile(Context context, String fileName) {
		return context.deleteFile(fileName);
	}

	/**
	 * Rewrites a file that was stored with the given CBC key so it uses the keystore GCM key.
	 * Below M nothing changes and the method still returns true. Afterwards, callers must pass a
	 * non-null key on M or later to take the GCM read path.
	 */
	public static boolean encryptWithNewKey(Context con, String fileName, SecretKey key) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				String data = readStringFromFile(con, fileName, key);
				writeEncryptedFile(con, data, fileName);
			} catch (Exception ex) {
				PlatformDelegate.logError("FileUtils", "Failed to encrypt with new key:", ex);
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks if the application can reach the internet
	 * 
	 * @param context
	 *            the context for the application.
	 * @return true is the system can reach the internet; false otherwise.
	 */
	public static boolean hasNetworkAccess(Context context) {

		// On the emulator product "sdk", the connectivity check is skipped and access is always
		// reported.
		if ("sdk".equals(Build.PRODUCT))
			return true;

		NetworkInfo[] netInfo;

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		netInfo = cm.getAllNetworkInfo();
		// Any single network that is both available and connected is enough.
		for (int i = 0; i < netInfo.length; i++) {
			if (netInfo[i].isAvailable() && netInfo[i].isConnected()) {
				return true;
			}
		}
		return false;
	}

	public static byte[][] readDataFromFile(Context context, String filename, int numberItems) throws Exception {
		// A null key selects the unencrypted path, matching writeDataToFile.
		JSONArray jsonItems = readJSONArrayFromFile(context, filename, null);

		int numberRead = jsonItems.length();
		// The item count must match exactly, and a mismatch throws before anything is decoded.
		if (numberRead != numberItems) {
			throw new Exception("Invalid number of data items in file " + numberRead);
		}
		byte[][] result = new byte[numberItems][];

		for (int a = 0; a < numberItems; a++) {
			result[a] = Base64Codec.decode(jsonItems.getString(a));
		}

		return result;
	}

	/*
	 * On M and later with a key, the file is decrypted with the Android
	 * KeyStore key in GCM mode; otherwise the CBC path with the given key is
	 * used.
	 */
	public static JSONArray readJSONArrayFromFile(Context context, String filename, SecretKey key) throws Exception {
		// On the GCM path the key's value is not used, only whether it is null. Decryption always
		// uses the keystore key.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && null != key) {
			return new JSONArray((String) decryptFile(context, filename, true));
		} else {
			return new JSONArray(readStringFromFile(context, filename, key));
		}
	}

	/**
	 * Reads JSON object from file.
	 * 
	 * @param context
	 *            the context for the application.
	 * @param filename
	 *            the path of the file.
	 * @return JSONObject the object that was read from the file.
	 * @throws Exception
	 *             if the creation of a JSONObject from the data in the file
	 *             fails; or in case the file cannot be opened/read.
	 */
	public static JSONObject readJSONObjectFromFile(Context context, String filename, SecretKey key) throws Exception {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && null != key) {
			return new JSONObject((String) decryptFile(context, filename, true));
		} else {
			return new JSONObject(readStringFromFile(context, filename, key));
		}
	}

	public static Object readObjectFromFile(Context context, String filename)
			throws FileNotFoundException, StreamCorruptedException, IOException, ClassNotFoundException {
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(filename);
			ois = new ObjectInputStream(fis);
			return ois.readObject();
		} finally {
			if (ois != null) {
				ois.close();
			} else if (fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * Expects the layout written by the keyed writeObjectToFile: a serialized 16-byte IV, then
	 * serialized CBC ciphertext of the serialized object.
	 */
	public static Object readObjectFromFile(Context context, String filename, SecretKey key)
			throws FileNotFoundException, StreamCorruptedException, IOException, ClassNotFoundException {
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(filename);
			ois = new ObjectInputStream(fis);
			byte[] iv = (byte[]) ois.readObject();

			Cipher cipher;
			try {
				cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			} catch (NoSuchAlgorithmException nsae) {
				throw new RuntimeException("AES/CBC/PKCS5Padding cipher algorithm not supported");
			} catch (NoSuchPaddingException nspe) {
				throw new RuntimeException("AES/CBC/PKCS5Padding cipher padding not supported");
			}

			try {
				cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			} catch (InvalidKeyException ike) {
				throw new RuntimeException("Cipher key not supported: " + ike.toString());
			} catch (InvalidAlgorithmParameterException iape) {
				throw new RuntimeException("IV parameter for cipher not supported: " + iape.toString());
			}

			byte[] encryptedBytes = (byte[]) ois.readObject();

			byte[] clearBytes = null;
			try {
				// A wrong key or a corrupted file normally surfaces here and is rethrown as a
				// RuntimeException.
				clearBytes = cipher.doFinal(encryptedBytes);
			} catch (BadPaddingException bpe) {
				throw new RuntimeException("Cipher padding not supported: " + bpe.toString());
			} catch (IllegalBlockSizeException ibse) {
				throw new RuntimeException("Cipher block size not supported: " + ibse.toString());
			}

			ByteArrayInputStream bais = new ByteArrayInputStream(clearBytes);
			return new ObjectInputStream(bais).readObject();
		} finally {
			if (ois != null) {
				ois.close();
			} else if (fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * These always use the CBC or plain path whatever the SDK level, so they cannot read files
	 * written by the GCM path.
	 */
	public static JSONArray readOrgJSONArrayFromFile(Context context, String filename, SecretKey key)
			throws Exception {
		return new JSONArray(readStringFromFile(context, filename, key));
	}

	public static JSONObject readOrgJSONObjectFromFile(Context context, String filename, SecretKey key)
			throws Exception {
		return new JSONObject(readStringFromFile(context, filename, key));
	}

	/**
	 * Reads data (String) from an existing file with AES/CBC/PKCS5Padding.
	 * 
	 * @param context
	 *            the context for the application.
	 * @param filename
	 *            the path of the file.
	 * @param key
	 *            the secret key used to decipher the data.
	 * @return String the data read from the file.
	 * @throws Exception
	 *             if the decryption or decoding of the data fails; or in case
	 *             the file cannot be opened/read.
	 */

	public static String readStringFromFile(Context context, String filename, SecretKey key) throws Exception {
		InputStream is = null;
		try {
			is = context.openFileInput(filename);

			if (key != null) {
				// Read IV bytes from file
				byte[] iv = new byte[16];
				int totalRead = 0;
				// read() may return fewer bytes than requested, so the loop continues until all 16
				// IV bytes arrive or the stream ends.
				while (totalRead < 16) {
					int num = is.read(iv, totalRead, 16 - totalRead);
					if (num < 0) {
						break;
					}
					totalRead += num;
				}
				if (totalRead < 16) {
					throw new IOException("Could not completely read IV from file " + filename);
				}

				// Set up cipher
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

				is = new CipherInputStream(is, cipher);
			}

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			while (true) {
				int num = is.read(buffer);
				if (num == -1) {
					break;
				}
				os.write(buffer, 0, num);
			}
			return new String(os.toByteArray(), "UTF-8");
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception ex) {
			}
		}
	}

	public static void writeDataToFile(Context context, String filename, byte[][] data) throws Exception {
		
		JSONArray jsonItems = new JSONArray();
		for(int a = 0; a < data.length; a++) {
			// Items are written without encryption because writeJSONArrayToFile receives a null
			// key.
			jsonItems.put(Base64Codec.encode(data[a], false, 75));
		
		}
		writeJSONArrayToFile(context, filename, null, jsonItems);

	}

	/*
	 * On M and later with a key, the file is encrypted with the Android
	 * KeyStore key in GCM mode; otherwise the CBC path with the given key is
	 * used.
	 */
	public static void writeJSONArrayToFile(Context context, String filename, SecretKey key, JSONArray jsonArray)
			throws Exception {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && null != key) {
			writeEncryptedFile(context, jsonArray.toString(), filename);
		} else {
			writeStringToFile(context, filename, key, jsonArray.toString());
		}
	}

	/**
	 * Write JSON Object to file.
	 * 
	 * @param context
	 *            the context for the application.
	 * @param filename
	 *            the path of the file.
	 * @param jsonObject
	 *            the JSON object to be written to the file.
	 * @throws Exception
	 *             if the encryption of the data fails; or in case the file
	 *             cannot be opened/written.
	 */
	public static void writeJSONObjectToFile(Context context, String filename, SecretKey key, JSONObject jsonObject)
			throws Exception {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && null != key) {
			writeEncryptedFile(context, jsonObject.toString(), filename);
		} else {
			writeStringToFile(context, filename, key, jsonObject.toString());
		}
	}

	public static void writeObjectToFile(Context context, String filename, Object serializeable)
			throws FileNotFoundException, IOException {
		ObjectOutputStream oos = null;
		try {
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(serializeable);
		} finally {
			if (oos != null) {
				oos.close();
			}
		}
	}

	public static void writeObjectToFile(Context context, String filename, Object serializeable, SecretKey key)
			throws FileNotFoundException, IOException {
		ObjectOutputStream oos = null;
		try {
			// CBC uses a 16-byte IV, the AES block size, which is stored as a serialized byte[]
			// ahead of the ciphertext.
			byte[] iv = new byte[16];
			try {
				SecureRandom.getInstance("SHA1PRNG").nextBytes(iv);
			} catch (NoSuchAlgorithmException nsae) {
				throw new RuntimeException("SHA1PRNG secure random algorithm not supported");
			}

			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(iv);

			Cipher cipher;
			try {
				cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			} catch (NoSuchAlgorithmException nsae) {
				throw new RuntimeException("AES/CBC/PKCS5Padding cipher algorithm not supported");
			} catch (NoSuchPaddingException nspe) {
				throw new RuntimeException("AES/CBC/PKCS5Padding cipher padding not supported");
			}

			try {
				cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			} catch (InvalidKeyException ike) {
				throw new RuntimeException("Cipher key not supported: " + ike.toString());
			} catch (InvalidAlgorithmParameterException iape) {
				throw new RuntimeException("IV parameter for cipher not supported: " + iape.toString());
			}

			// The object is serialized in memory first so it can be encrypted in one doFinal call.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream tmpOos = new ObjectOutputStream(baos);
			tmpOos.writeObject(serializeable);
			byte[] clearBytes = baos.toByteArray();

			byte[] encryptedBytes = null;
			try {
				encryptedBytes = cipher.doFinal(clearBytes);
			} catch (BadPaddingException bpe) {
				throw new RuntimeException("Cipher padding not supported: " + bpe.toString());
			} catch (IllegalBlockSizeException ibse) {
				throw new RuntimeException("Cipher block size not supported: " + ibse.toString());
			}

			oos.writeObject(encryptedBytes);
		} finally {
			if (oos != null) {
				oos.close();
			}
		}
	}

	/**
	 * Encrypt and writes data (String) to file in CBC mode.
	 * 
	 * @param context
	 *            the context for the application.
	 * @param filename
	 *            the name of the file to which the data is to be written.
	 * @param key
	 *            the secret key used to cipher the data.
	 * @param data
	 *            the data to be written to the file.
	 * @throws Exception
	 *             if the encryption or encoding of the data fails; or in case
	 *             the file cannot be opened/written.
	 */
	public static void writeStringToFile(Context context, String filename, SecretKey key, String data) throws Exception {
		OutputStream os = null;
		try {
			os = context.openFileOutput(filename, Context.MODE_PRIVATE);

			// With a null key the data is written as plain UTF-8 with no IV.
			if (key != null) {
				// Generate a random IV
				byte[] iv = new byte[16];
				SecureRandom.getInstance("SHA1PRNG").nextBytes(iv);

				// Write IV as a blob into the file
				os.write(iv);
				os.flush();

				// Setup the cipher
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

				// Closing this wrapper in the finally block runs doFinal and writes the padded
				// last block. For example, 20 bytes of data become 32 bytes of ciphertext, giving
				// a 48-byte file with the IV.
				os = new CipherOutputStream(os, cipher);
			}

			os.write(data.getBytes("UTF-8"));
			os.flush();
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception ex) {
				throw ex;
			}
		}
	}

}
