package com.solrator.identityGuard.mobile.crypto.android;

import android.content.Context;
import android.util.Log;

import com.solrator.identityGuard.mobile.client.crypto.HmacSha256;
import com.solrator.identityGuard.mobile.client.crypto.KeyMixer;
import com.solrator.identityGuard.mobile.client.crypto.Pbkdf2;

import java.io.FileNotFoundException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds one AES key derived with PBKDF2 from the device fingerprint and a salt stored in
 * "key1storage", plus keys from both PBKDF2 paths for fallback.
 */
public class DeviceKeyManager 
{
	public static final int KEY_SIZE = 128;
	public static final int DERIVED_KEY_LENGTH = KEY_SIZE / 8 ;
	// Seed mixed with the device fingerprint to form the key password
	private static final byte[] masterSeed = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	/**
	 * Must be set through init() before getInstance() or reinit() runs.
	 */
	private static Context context;

	private static DeviceKeyManager instance = null;

	private SecretKey key;
	private SecretKey[] fallbackKeys;


	/** Builds the device key from the device fingerprint and the stored salt
	 * 
	 * @param iterations
	 * @throws Exception 
	 */
	private DeviceKeyManager(int iterations) throws Exception
	{	
		// Get the device fingerprint to determine which 
		// bytes we should obtain from the salt
		DeviceFingerprint deviceFP = new DeviceFingerprint(context);

		// The bucket picks which column of each stored row carries real salt bytes.
		int bucket = deviceFP.computeBucket();

		// 1. First load the array containing our stored salt
		byte[] salt;
		try
		{
			// Row 0 starts with the usage version; rows 1 to 4 each hide four salt bytes among
			// random ones.
			byte[][] saltData = FileUtils.readDataFromFile(context, "key1storage", 5);
			// first byte contains our usage. 
			byte[] storedUsage = saltData[0];
			if(storedUsage[0] != 1){
				throw new Exception("Unknown usage version " + storedUsage[0]);
			}
			else{
				salt = new byte[DERIVED_KEY_LENGTH];
				int saltDataPos = 0;
				for (int i = 1; i < 5; i++)
				{
					// Salt byte k comes from row 1 + k/4, column bucket + 4*(k%4). With bucket 2
					// that is columns 2, 6, 10 and 14.
					for(int j = bucket; j < salt.length; j = j+4)
					{
						salt[saltDataPos] = saltData[i][j];
						saltDataPos ++;
					}
				}
			}
			//2. Using the deviceFP, build up the fingerprint the same way it was brought up
			// before
			deviceFP.buildFingerprint(storedUsage);
			byte[] fingerprint = deviceFP.getFingerprint();

			//Derive a key from them:
			byte[] passwordBytes = KeyMixer.mix(masterSeed, fingerprint);
			key = deriveKey(passwordBytes, salt, iterations, DERIVED_KEY_LENGTH);
			fallbackKeys = deriveKeys(passwordBytes, salt, iterations, DERIVED_KEY_LENGTH);
		}
		catch(FileNotFoundException fnoexc)
		{
			// salt file doesnt exist yet. Do nothing
			// This exception should only happen when the file doesnt exist
		}
		catch(Exception ex)
		{
			// Any read failure other than a missing file is rethrown, so the stored salt is kept and
			// a later getInstance() can read it again.
			Log.e(this.getClass().getName(), "Error loading Salt information.", ex);
			throw ex;
		}

		//3. If no key, generate salt and write to storage
		if(key == null)
		{
			//Generate some random data.
			SecureRandom sr;
			try 
			{					
				sr = new SecureRandom();

				salt = new byte[DERIVED_KEY_LENGTH];
				sr.nextBytes(salt);
				// If the bucket is 0 then our salt is in indices 0, 4, 8, 12
				// ie. if there exists a X such that 4X + b where b is our bucket 
				byte[] randomness = new byte[48];
				// Four rows of twelve filler bytes use exactly these 48 bytes. The count only
				// works out when the bucket is 0 to 3.
				sr.nextBytes(randomness);
				byte[][] saltData = new byte[5][];
				int saltDataIdx = 0;
				int randomnessIdx = 0;
				// Slot 0 is left for the usage flags; the salt goes into slots 1 to 4
				for(int i = 1; i < 5; i++)
				{		
					saltData[i] = new byte[DERIVED_KEY_LENGTH];
					for(int j = 0; j < saltData[i].length; j++)
					{	
						// When j - bucket is negative the remainder is negative, so only bucket,
						// bucket+4, bucket+8 and bucket+12 take salt.
						if((j - bucket) % 4 == 0)
						{
							// Pick all the bytes in this section 
							// Then fill out the rest with random data
							saltData[i][j] = salt[saltDataIdx];
							saltDataIdx++;
						}
						else
						{
							saltData[i][j] = randomness[randomnessIdx];
							randomnessIdx++;
						}
					}
				}
				//Now write the salt to all our blocks but first
				//build up the fingerprint!
				deviceFP.buildUsageFlags();
				byte[] fingerprint = deviceFP.getFingerprint();
				byte[] passwordBytes = KeyMixer.mix(masterSeed, fingerprint);
				key = deriveKey(passwordBytes, salt, iterations, DERIVED_KEY_LENGTH);
				fallbackKeys = deriveKeys(passwordBytes, salt, iterations, DERIVED_KEY_LENGTH);
				
				saltData[0] = deviceFP.getUsageFlags();
				// The file is written only after both key derivations have finished.
				FileUtils.writeDataToFile(context, "key1storage", saltData);
			}
			catch (Exception ex)
			{
				Log.e(this.getClass().getName(), "Error generating new key.", ex);
				// Rethrown so getInstance() leaves instance null and a later call can try again.
				throw ex;
			}
		}
	}


	private SecretKey deriveKey(byte[] password, byte[] salt, int iterations, int keyLength)
	{
		SecretKey secretKey;
		char[] pwdChars = new char[password.length];
		for (int i = 0; i < password.length; i++)
		{
			// Each signed byte widens to a char, so bytes 0x80 and above become chars from 0xFF80
			// up. The bundled path gets the raw bytes instead, so the two keys can differ.
			pwdChars[i] = (char)password[i];
		}
		try 
		{
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
			PBEKeySpec keySpec = new PBEKeySpec(pwdChars, salt, iterations, keyLength*8);
			SecretKey tmpKey = factory.generateSecret(keySpec);
			secretKey = new SecretKeySpec(tmpKey.getEncoded(), "AES");
		} 
		catch (NoSuchAlgorithmException e)
		{
			// Fall back to the bundled PBKDF2 implementation
			Pbkdf2 pbkdf2 = new Pbkdf2();
			pbkdf2.setPrf(new HmacSha256());
			byte[] key = pbkdf2.kdf(password, salt, iterations, keyLength);
			secretKey = new SecretKeySpec(key, "AES");
		} 
		catch (InvalidKeySpecException e) 
		{
			// A rejected key spec gives null, which the read path treats like a missing key.
			return null;
		}
		return secretKey;
	}

	private SecretKey[] getFallbackKeys()
	{
		return this.fallbackKeys;
	}

	private SecretKey[] deriveKeys(byte[] password, byte[] salt, int iterations, int keyLength)
	{
		SecretKey[] secretKeys;
		char[] pwdChars = new char[password.length];
		for (int i = 0; i < password.length; i++)
		{
			pwdChars[i] = (char)password[i];
		}
		// Slot 0 takes the platform key and slot 1 the bundled one. Without the platform
		// algorithm, slot 0 holds the bundled key and slot 1 stays null.
		secretKeys = new SecretKey[2];
		try 
		{
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
			PBEKeySpec keySpec = new PBEKeySpec(pwdChars, salt, iterations, keyLength*8);
			SecretKey tmpKey = factory.generateSecret(keySpec);
			secretKeys[0] = new SecretKeySpec(tmpKey.getEncoded(), "AES");

			Pbkdf2 pbkdf2 = new Pbkdf2();
			pbkdf2.setPrf(new HmacSha256());
			byte[] key = pbkdf2.kdf(password, salt, iterations, keyLength);
			secretKeys[1] = new SecretKeySpec(key, "AES");
		} 
		catch (NoSuchAlgorithmException e)
		{
			// Fall back to the bundled PBKDF2 implementation
			Pbkdf2 pbkdf2 = new Pbkdf2();
			pbkdf2.setPrf(new HmacSha256());
			byte[] key = pbkdf2.kdf(password, salt, iterations, keyLength);
			secretKeys[0] = new SecretKeySpec(key, "AES");
		} 
		catch (InvalidKeySpecException e) 
		{
			return null;
		}
		return secretKeys;
	}

	/**
	 * Returns a handle to the DeviceKeyManager
	 * @return the shared instance
	 * @throws Exception 
	 */
	public synchronized static DeviceKeyManager getInstance() throws Exception
	{
		if (instance == null) {
			// Iterations only matter when the instance is first built; later calls return the
			// existing one.
			int iterations = 500;
			instance = new DeviceKeyManager(iterations);  
		}

		return instance;
	}

	public synchronized static DeviceKeyManager getInstance(int iterations) throws Exception
	{
		if (instance == null) {
			// This argument is likewise ignored once an instance exists.
			if(iterations <= 0) { // provide a suitable default for bad values
				iterations = 500;				  
			} 
			instance = new DeviceKeyManager(iterations);  
		}

		return instance;
	}

	/**
	 * Stores the application context used to read, write and delete the salt file.
	 * @param applicationContext
	 */
	public static void init(Context applicationContext)
	{
		context = applicationContext;
	}

	/**
	 * Re-initializes the DeviceKeyManager by deleting the stored salt.
	 */
	public synchronized static void reinit()
	{
		// Delete the salt file
		context.deleteFile("key1storage");
		// Delete the instance
		instance = null;
	}

	public SecretKey getFallbackKey()
	{
		// Returns the first non-null key whose bytes differ from the main key. Returns null when
		// there is no main key or both paths gave the same bytes.
		for(SecretKey key: getFallbackKeys())
		{
			if(getKey() == null){
				return null;
			}
			if(key != null && !Arrays.equals(key.getEncoded(), getKey().getEncoded()))
			{
				return key;
			}
		}
		return null;
	}
	/**
	 * Obtain a handle to the generated AES key resultant from this point forward.
	 * @return the derived AES key
	 */
	public SecretKey getKey()
	{
		return key;
	}

}
