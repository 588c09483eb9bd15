package com.solrator.identityGuard.mobile.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FaceRecognitionManager {
  private static Object matcher;
  private static String tag = "FaceRecognitionManager";

  /**
   * Looks for an identity from a list of identities based on the provided serial number, ignoring
   * dashes and case.
   *
   * @return Identity object that matches the serial number, or null if matching serial not found
   */
  private static Identity findIdentity(String serial, List<Identity> enabledIdentities) {
    for (Identity id : enabledIdentities) {
      if (stripDashes(id.getSerialNumber()).equalsIgnoreCase(stripDashes(serial))) {
        return id;
      }
    }
    return null;
  }

  /**
   * Retrieves active facephi matcher
   *
   * @return
   */
  protected static Object getMatcher() {
    return FaceRecognitionManager.matcher;
  }

  /**
   * removes dashes from a string
   *
   * @param serialNo
   * @return
   */
  private static String stripDashes(String serialNo) {
    if (serialNo.contains("-")) {
      serialNo = serialNo.replace("-", "");
    }
    return serialNo;
  }

  /**
   * Decodes the license key from an encoded int array
   *
   * @param keyBytes
   * @return license key
   */
  private static String decodeKey(int[] keyBytes) {
    String ret = "";
    for (int i = 0; i < keyBytes.length; i++) {
      ret += (char) (keyBytes[i] - 0x30 ^ "entrust".charAt(i % 6));
    }
    return ret;
  }

  /**
   * Attempts to poll license info.
   *
   * @param serverUrl server url to poll license info from.
   * @param identities list of identities
   * @param context application context
   * @throws IdentityGuardMobileException if the license polling fails and the offline face
   *     recognition license validation fails too, or if the matcher cannot be loaded.
   * @return list of identities along with their licenses.
   */
  protected static List<Identity> initialize(
      String serverUrl, List<Identity> identities, Context context)
      throws IdentityGuardMobileException {
    if (FaceRecognitionManager.matcher != null) { // Matcher already initialized
      PlatformDelegate.logInfo(FaceRecognitionManager.tag, "Matcher already initialized");
      return identities;
    }
    // poll for face recognition licenses
    TransactionProvider trnProvider = new TransactionProvider(context, serverUrl);
    try {
      List<String> serials = collectSerialNumbers(identities);
      Map<String, Boolean> licenses =
          trnProvider.pollIdentitiesForFacephiLicense(
              PlatformDelegate.getCommCallback(), joinSerials(serials));

      boolean hasValidOnlineLicense = licenses != null && !licenses.isEmpty() && licenses.containsValue(true);
      if (!hasValidOnlineLicense) {
        throw new IdentityGuardMobileException(
            "Failed to initialize facephi SDK because none of the provided tokens supplied a face recognition license");
      }

      identities = updateIdentitiesFromLicenses(licenses, identities);

      // Poll for face recognition license successful -> Online validation
    } catch (Exception e) {
      PlatformDelegate.logError(
          FaceRecognitionManager.tag,
          "Failed to poll face recognition Licenses due to:"
              + e.getMessage()
              + " Proceeding to offline validation");

      if (hasOfflineFaceLicense(identities)) {
        PlatformDelegate.logInfo(
            FaceRecognitionManager.tag, "Face recognition turned on for atleast one identity");
      } else {
        PlatformDelegate.logError(
            FaceRecognitionManager.tag, "Offline face recognition license validation Failed");
        throw new IdentityGuardMobileException("Error initializing SDK", e);
      }
    }

    // Either online validation or offline validation is successful -> load matcher
    try {
      loadMatcher(context);
      return identities;
    } catch (Exception e) {
      throw new IdentityGuardMobileException("Error initializing SDK", e);
    }
  }

  /**
   * Collects the serial numbers from a list of identities.
   *
   * @param identities The list of identities from which serial numbers are to be collected.
   * @return a list of serial numbers.
   */
  private static List<String> collectSerialNumbers(List<Identity> identities) {
    List<String> serials = new ArrayList<String>();
    for (Identity identity : identities) {
      serials.add(identity.getSerialNumber());
    }
    return serials;
  }

  /**
   * Applies the polled face recognition licenses to the matching identities.
   *
   * @param licenses face recognition license flags keyed by serial number
   * @param identities The list of identities to search through.
   * @return the identities that matched a polled license
   */
  private static List<Identity> updateIdentitiesFromLicenses(
      Map<String, Boolean> licenses, List<Identity> identities) {

    List<Identity> ids = new ArrayList<>();
    if (licenses != null && !licenses.isEmpty()) {
      for (Map.Entry<String, Boolean> l : licenses.entrySet()) {
        Identity id = findIdentity(l.getKey(), identities);
        if (id != null) {
          id.setFaceRecognitionAllowed(l.getValue());
          ids.add(id);
        }
      }
    }

    if (!ids.isEmpty()) {
      PlatformDelegate.logInfo(
          FaceRecognitionManager.tag,
          "Successfully updated identities for face recognition offline validation");
    }
    return ids;
  }

  /**
   * Tries to load the matcher if not loaded yet. The matcher is created using reflection, and any
   * failure is rethrown as an IdentityGuardMobileException.
   *
   * @param context application context
   * @throws IdentityGuardMobileException
   */
  private static void loadMatcher(Context context) throws IdentityGuardMobileException {
    if (FaceRecognitionManager.matcher != null) {
      return;
    }
    try {
      String key = decodeKey(new int[] {}); // decode license key

      // reflection: initialize matcher
      Class[] ctorParameters = new Class[] {String.class, Context.class};
      Class cls = Class.forName("com.facephi.sdk.matcher.MatcherLicenseManager");
      Constructor cons = cls.getConstructor(ctorParameters);
      Object obj = cons.newInstance(key, context);
      FaceRecognitionManager.matcher = obj;

    } catch (Exception e) {
      throw new IdentityGuardMobileException(
          "The Facephi module could not be initialized. "
              + "This may be because the AAR or JAR module was not included in "
              + "your build, or because the module classes were obfuscated by your build "
              + "or the license expired. Please refer to the Entrust Datacard SC SDK Programmer's guide "
              + "for tips on how to resolve this issue.",
          e);
    }
  }

  /**
   * Format the serial numbers to be includede in the query string.
   *
   * @param serials
   * @return a string containing serial numbers if more than one or a single serial
   */
  private static String joinSerials(List<String> serials) {
    if (serials.size() > 1) {
      return TextUtils.join(",", serials);
    } else {
      return serials.get(0);
    }
  }

  /**
   * Determines if any identity has face recognition license
   *
   * @param identities
   * @return true if any of the provided identity has face recognition license, false otherwise.
   */
  private static boolean hasOfflineFaceLicense(List<Identity> identities) {
    for (Identity id : identities) {
      if (id.isFaceRecognitionAllowed()) {
        return true;
      }
    }

    return false;
  }
}
