/*
 * Carries the output of createActivation: the dashed display code, the nonce and checksum behind
 * it, and the derived key as mac. Only the display code and the mac can be read back.
 */
package com.solrator.identityGuard.mobile.client;

public class ActivationResult
{
  private String displayCode;
  private byte[] nonce;
  private int checksum;
  private byte[] mac;
  
  public String getDisplayCode()
  {
    return this.displayCode;
  }
  
  public void setChecksum(int checksum)
  {
    this.checksum = checksum;
  }
  
  public void setDisplayCode(String displayCode)
  {
    this.displayCode = displayCode;
  }
  
  public void setNonce(byte[] nonce)
  {
    this.nonce = nonce;
  }
  
  public void setMac(byte[] mac)
  {
    this.mac = mac;
  }
  
  public byte[] getMac()
  {
    return this.mac;
  }
}
