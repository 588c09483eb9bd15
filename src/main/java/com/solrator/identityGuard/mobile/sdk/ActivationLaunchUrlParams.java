/*
 * Carries a registration URL, registration password and serial number on top of LaunchUrlParams;
 * the setters are package-private, so values are filled in within this package and read through
 * the public getters.
 */
package com.solrator.identityGuard.mobile.sdk;

public class ActivationLaunchUrlParams extends LaunchUrlParams {
  private String registrationUrl, registrationPassword;
  private String serialNumber;

  void setRegistrationUrl(String url) {
    registrationUrl = url;
  }

  void setRegistrationPassword(String pwd) {
    registrationPassword = pwd;
  }

  void setSerialNumber(String serial) {
    serialNumber = serial;
  }

  public String getRegistrationPassword() {
    return registrationPassword;
  }

  public String getRegistrationUrl() {
    return registrationUrl;
  }

  public String getSerialNumber() {
    return serialNumber;
  }
}
