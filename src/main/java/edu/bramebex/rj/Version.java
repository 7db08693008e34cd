/*
 * Holds fixed build-identification strings, returning each one alone or all three joined into one
 * display string.
 */
package edu.bramebex.rj;

public class Version
{
  private String versionNumber = "001.01";
  private String versionInfo = "RAO build";
  private String versionDate = "2017-05-10.12:44:00";
    
  public String getVersionNumber()
  { return this.versionNumber; }

  public String getVersionDate()
  { return this.versionDate; }

  public String getVersionInfo()
  { return this.versionInfo; }
  
  /**
   * Joins them as number, then date in parentheses, then info, separated by single spaces.
   */
  public String getVersion()
  { return this.versionNumber+" ("+this.versionDate+") "+this.versionInfo; }
}
