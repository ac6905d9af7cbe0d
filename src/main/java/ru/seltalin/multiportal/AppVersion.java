/*
 * Holds one release parsed from the update XML; absent tags keep these defaults, so beta and
 * critical start true.
 */
package ru.seltalin.multiportal;

public class AppVersion {
    public String  name ="";
    public String url = "";
    public boolean beta = true;
    public boolean critical = true;
    public String md5 = "";
    public int size = 0;
}
