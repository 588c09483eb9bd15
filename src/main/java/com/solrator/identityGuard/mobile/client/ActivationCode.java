/*
 * Holds what was decoded from an activation code: the OTP length, the option and PIN flags and the
 * raw bytes, plus an optional text payload whose UTF-8 bytes can act as extra salt in key
 * derivation.
 */
package com.solrator.identityGuard.mobile.client;

public class ActivationCode
{
  private int otpLength;
  private boolean hasOption;
  private String code;
  private byte[] rawBytes;
  private boolean hasPin = false;
  private String payload = null;
  
  public int getOtpLength()
  {
    return this.otpLength;
  }
  
  public void setOtpLength(int otpLength)
  {
    this.otpLength = otpLength;
  }
  
  public void setCode(String code)
  {
    this.code = code;
  }
  
  public void setHasOption(boolean hasOption)
  {
    this.hasOption = hasOption;
  }
  
  public void setRawBytes(byte[] rawBytes)
  {
    this.rawBytes = rawBytes;
  }
  
  public void setPayload(String payload)
  {
    this.payload = payload;
  }
  
  public void setHasPin(boolean hasPin)
  {
    this.hasPin = hasPin;
  }
  
  public boolean isHasOption()
  {
    return this.hasOption;
  }
  
  public byte[] getRawBytes()
  {
    return this.rawBytes;
  }
  
  public byte[] getPayloadBytes()
  {
    try
    {
      // A null or empty payload gives null, and so does any exception from the encoding;
      // deriveKeyWithSalt treats null as no extra salt.
      if ((this.payload != null) && (this.payload.length() > 0)) {
        return this.payload.getBytes("UTF-8");
      }
    }
    catch (Exception e) {}
    return null;
  }
}
