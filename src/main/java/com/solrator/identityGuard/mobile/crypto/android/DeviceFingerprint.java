/*
 * Collects up to six device attributes when constructed: Android ID, serial number, telephony
 * device ID, manufacturer, model and product. Each is kept as a string plus its byte form, or with
 * both null when the value is unavailable, empty, rejected or throws. buildUsageFlags marks which
 * attributes exist in a 16-byte flag array and passes it to buildFingerprint. buildFingerprint
 * concatenates the flagged attributes in a fixed order and can also be called directly with a
 * caller-supplied flag array. computeBucket maps the Android ID to a value from 0 to 3, and
 * getFingerprint and getUsageFlags return null until a build has run.
 */
package com.solrator.identityGuard.mobile.crypto.android;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.solrator.identityGuard.mobile.sdk.GeneralUtils;

import java.lang.reflect.Method;
import java.math.BigInteger;

/**
 * Encapsulates the device attributes that are used to derive the fingerprint of an
 * enrolled device.
 */

public class DeviceFingerprint {
  /**
   * Each string is paired with a byte array below; the constructor always sets the two to null
   * together when the value is missing, empty, rejected or its read throws.
   */
  private String androidId;
  private String serialNumber;
  private String deviceId;
  private String manufacturer;
  private String model;
  private String product;

  /**
   * buildFingerprint concatenates these arrays; the trailing numbers give the concatenation order,
   * and each attribute's usage flag sits at that number plus one because flag index 0 holds the
   * version. androidIdBytes is hex-decoded, the others are UTF-8 bytes.
   */
  private byte[] androidIdBytes; // 0
  private byte[] serialNumberBytes; // 1
  private byte[] deviceIdBytes; // 2
  private byte[] manufacturerBytes; // 3
  private byte[] modelBytes; // 4
  private byte[] productBytes; // 5

  /**
   * Concatenated attribute bytes from the last buildFingerprint call.
   */
  private byte[] fingerprint;
  /**
   * The exact array passed to the last buildFingerprint call, stored by reference rather than
   * copied.
   */
  private byte[] usageFlags;

  // ANDROID_ID value that is treated as invalid
  private static final byte[] INVALID_ANDROID_ID = { (byte)0x97,(byte)0x74,(byte)0xd5,(byte)0x6d,(byte)0x68,(byte)0x2e,(byte)0x54,(byte)0x9c };

  /**
   * Each attribute is read in its own try block, so an exception while reading one attribute nulls
   * only that attribute and the rest are still collected.
   */
  public DeviceFingerprint(Context context)
  {
    try
    {
      // The Android ID is decoded from hex rather than taken as UTF-8, so its bytes are the
      // numeric ID value; an empty decode, an all-zero value or the listed invalid value is
      // discarded.
      androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      if (androidId != null) {
        androidIdBytes = GeneralUtils.convertHexStringToByteArray(androidId);
        if (androidIdBytes.length == 0)
        {
          androidId = null;
          androidIdBytes = null;
        }
        // Reject an all-zero or known invalid ANDROID_ID
        if (GeneralUtils.bytesEqual(androidIdBytes, (byte)0) || GeneralUtils.bytesEqual(androidIdBytes, INVALID_ANDROID_ID))
        {
          androidId = null;
          androidIdBytes = null;
        }
      }
    }
    catch (Exception e)
    {
      androidId = null;
      androidIdBytes = null;
    }

    try
    {
      String sysProp = null;

      // If the reflective lookup of SystemProperties or its get method throws, the catch below
      // leaves the serial number null, even when Build.SERIAL would have held a value.
      Class<?> propertyClass = Class.forName("android.os.SystemProperties");
      Method method = propertyClass.getMethod("get", String.class);
      // The ro.serialno property is read only below Android O; on O and later sysProp stays null,
      // so the fallback below yields null.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
      {
        sysProp = (String)method.invoke(propertyClass, "ro.serialno");
      }

      serialNumber = Build.SERIAL;
      // Build.SERIAL is used when it holds a usable value; null, or "unknown" in any letter case,
      // falls back to the property value.
      if ((serialNumber == null) || (serialNumber.equalsIgnoreCase("unknown")))
      {
        // Fall back to sysprop if the Build. accessor returns something dodgy
        serialNumber = sysProp;
      }
      if (serialNumber != null) {
        // A serial such as "0000" is rejected by the check below, while "0010" is kept.
        serialNumberBytes = serialNumber.getBytes("UTF-8");
        if (serialNumberBytes.length == 0)
        {
          serialNumber = null;
          serialNumberBytes = null;
        }
        // Reject a serial number made only of '0' characters
        if (GeneralUtils.bytesEqual(serialNumberBytes, (byte)0x30))
        {
          serialNumber = null;
          serialNumberBytes = null;
        }
      }
    }
    catch (Exception e)
    {
      serialNumber = null;
      serialNumberBytes = null;
    }

    try {
      // If the telephony service is unavailable or getDeviceId throws, the catch leaves the device
      // ID null.
      TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
      deviceId = telMgr.getDeviceId();
      if (deviceId != null)
      {
        deviceIdBytes = deviceId.getBytes("UTF-8");
        if (deviceIdBytes.length == 0)
        {
          deviceId = null;
          deviceIdBytes = null;
        }
        // Reject a device ID made only of '0' characters
        if (GeneralUtils.bytesEqual(deviceIdBytes, (byte)0x30))
        {
          deviceId = null;
          deviceIdBytes = null;
        }
      }
    }
    catch (Exception e)
    {
      deviceId = null;
      deviceIdBytes = null;
    }

    try
    {
      // Manufacturer, model and product come from Build constants and are dropped only when null
      // or empty; no placeholder values are rejected for them.
      manufacturer = Build.MANUFACTURER;
      if (manufacturer != null) {
        manufacturerBytes = manufacturer.getBytes("UTF-8");
        if (manufacturerBytes.length == 0)
        {
          manufacturer = null;
          manufacturerBytes = null;
        }
      }
    }
    catch (Exception e)
    {
      manufacturer = null;
      manufacturerBytes = null;
    }

    try
    {
      model = Build.MODEL;
      if (model != null) {
        modelBytes = model.getBytes("UTF-8");
        if (modelBytes.length == 0)
        {
          model = null;
          modelBytes = null;
        }
      }
    }
    catch (Exception e)
    {
      model = null;
      modelBytes = null;
    }

    try
    {
      product = Build.PRODUCT;
      if (product != null) {
        productBytes = product.getBytes("UTF-8");
        if (productBytes.length == 0)
        {
          product = null;
          productBytes = null;
        }
      }
    }
    catch (Exception e)
    {
      product = null;
      productBytes = null;
    }
  }

  /**
   * Our very simple hashing algorithm to determine the bucket.
   */
  public int computeBucket() {

    // The Android ID is read as a hexadecimal number and reduced modulo 4, so only its last hex
    // digit matters and the result is 0 to 3. For example, an ID ending in "e" (14) gives 2, and a
    // missing ID counts as 1, giving bucket 1.
    BigInteger idBigInteger;
    // Build a bare-bones ID for the number theoretics
    if (androidId == null) {
      // Simulated ANID is 1
      idBigInteger = BigInteger.ONE;
    } else {
      idBigInteger = new BigInteger(androidId, 16);
    }

    BigInteger four = BigInteger.valueOf(4);

    BigInteger rem = idBigInteger.mod(four);

    long bucket = rem.longValue();

    return (int)bucket;
  }

  /**
   * bucketUsage must have at least 7 entries, and index 0 must be 0x01; otherwise a
   * RuntimeException is thrown before any field changes.
   */
  public void buildFingerprint(byte [] bucketUsage) {
    int length = 0;

    if (bucketUsage[0] != 0x01)
    {
      throw new RuntimeException("Unknown usage version " + bucketUsage[0]);
    }

    // android id
    boolean usesAndroidId = false;
    // An attribute is included only when its flag byte is exactly 0x01 and the attribute was
    // collected. A set flag for a missing attribute is skipped silently, so the result then holds
    // fewer bytes than the flags suggest.
    if ((bucketUsage[1] == (byte)0x01) && (androidIdBytes != null))
    {
      length += androidIdBytes.length;
      usesAndroidId = true;
    }

    // serial number
    boolean usesSerialNumber = false;
    if ((bucketUsage[2] == (byte)0x01) && (serialNumberBytes != null))
    {
      length += serialNumberBytes.length;
      usesSerialNumber = true;
    }

    // Device ID, IMEI, etc
    boolean usesDeviceId = false;
    if ((bucketUsage[3] == (byte)0x01) && (deviceIdBytes != null))
    {
      length += deviceIdBytes.length;
      usesDeviceId = true;
    }

    // Manufacturer
    boolean usesManufacturer = false;
    if ((bucketUsage[4] == (byte)0x01) && (manufacturerBytes != null))
    {
      length += manufacturerBytes.length;
      usesManufacturer = true;
    }

    // Model
    boolean usesModel = false;
    if ((bucketUsage[5] == (byte)0x01) && (modelBytes != null))
    {
      length += modelBytes.length;
      usesModel = true;
    }

    // Product
    boolean usesProduct = false;
    if ((bucketUsage[6] == (byte)0x01) && (productBytes != null))
    {
      length += productBytes.length;
      usesProduct = true;
    }

    // The copy pass uses the same order as the length pass, so offset ends equal to length.
    // Example: flags 1,1,0,0,1,0,0 with an 8-byte Android ID and manufacturer "abc" give 11 bytes,
    // ID at 0-7 and "abc" at 8-10. No separators are written between attributes.
    int offset = 0;
    byte [] fingerprint = new byte[length];
    if (usesAndroidId)
    {
      System.arraycopy(androidIdBytes, 0, fingerprint, offset, androidIdBytes.length);
      offset += androidIdBytes.length;
    }

    if (usesSerialNumber)
    {
      System.arraycopy(serialNumberBytes, 0, fingerprint, offset, serialNumberBytes.length);
      offset += serialNumberBytes.length;
    }

    if (usesDeviceId)
    {
      System.arraycopy(deviceIdBytes, 0, fingerprint, offset, deviceIdBytes.length);
      offset += deviceIdBytes.length;
    }

    if (usesManufacturer)
    {
      System.arraycopy(manufacturerBytes, 0, fingerprint, offset, manufacturerBytes.length);
      offset += manufacturerBytes.length;
    }

    if (usesModel)
    {
      System.arraycopy(modelBytes, 0, fingerprint, offset, modelBytes.length);
      offset += modelBytes.length;
    }

    if (usesProduct)
    {
      System.arraycopy(productBytes, 0, fingerprint, offset, productBytes.length);
      offset += productBytes.length;
    }

    // Both fields change only after the array is fully built, so a thrown version check leaves the
    // earlier result in place.
    usageFlags = bucketUsage;
    this.fingerprint = fingerprint;
  }

  public byte[] getUsageFlags() {
    return usageFlags;
  }

  /**
   * Every collected attribute is flagged and bytes 7-15 stay zero, then the fingerprint is built
   * from those flags, so afterwards getUsageFlags and getFingerprint describe the same attribute
   * set.
   */
  public void buildUsageFlags() {
    // Build current usage flags
    byte [] usageFlags = new byte[16];
    usageFlags[0] = 0x01;
    if (androidIdBytes != null) { usageFlags[1] = 0x01; }
    if (serialNumberBytes != null) { usageFlags[2] = 0x01; }
    if (deviceIdBytes != null) { usageFlags[3] = 0x01; }
    if (manufacturerBytes != null) { usageFlags[4] = 0x01; }
    if (modelBytes != null) { usageFlags[5] = 0x01; }
    if (productBytes != null) { usageFlags[6] = 0x01; }
    // The remaining flags are set to zero

    buildFingerprint(usageFlags);
  }

  public byte[] getFingerprint() {
    return fingerprint;
  }

}
