/*
 * Reads major, minor, patch and build numbers from a properties resource on the context class
 * loader and joins them into a dotted version. On any failure it falls back to fixed defaults.
 */
package com.solrator.identityGuard.mobile.version;

import java.io.InputStream;
import java.util.Properties;

public class VersionInfo
{
  private int major = 0;
  private int minor = 0;
  private int patch = 0;
  private String build = "";
  private String version = "";
  
  public VersionInfo()
  {
    // A missing resource gives a null stream, and loading that throws, so it lands in the catch
    // block just as a bad number does.
    try (InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream("com/solrator/identityGuard/mobile/version/version.properties"))
    {
      Properties props = new Properties();
      props.load(stream);
      this.version = props.getProperty("major");
      if (this.version == null) {
        this.version = "";
      } else {
        this.major = Integer.parseInt(this.version);
      }
      String minVer = props.getProperty("minor");
      if (minVer != null)
      {
        this.version = (this.version + "." + minVer);
        this.minor = Integer.parseInt(minVer);
      }
      String patchVer = props.getProperty("patch");
      if (patchVer != null)
      {
        this.version = (this.version + "." + patchVer);
        this.patch = Integer.parseInt(patchVer);
      }
      
      // If the property is absent, build stays null and getBuild reports "0".
      this.build = props.getProperty("build");
    }
    catch (Exception e)
    {
      // Null marks failure; the getters replace it with "3.5.0" and "0".
      this.version = null;
      this.build = null;
    }
  }
  
  public String getVersion()
  {
    if (this.version == null) {
      return "3.5.0";
    }
    return this.version;
  }
  
  public String getFullVersion()
  {
    // For example, major 3, minor 5, patch 1 and build 42 give "3.5.1(42)".
    return getVersion() == null ? "3.5.0.0" : getVersion() + "(" + getBuild() + ")";
  }
  
  public String getBuild()
  {
    if (this.build == null) {
      return "0";
    }
    return this.build;
  }
}
