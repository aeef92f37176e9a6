// Stand-in for the Alimama ad SDK promotion record (the ad service cannot be had), with the
// short field names the code reads: u app package, s deep link, q web address, h download method.
package com.alimama.mobile.csdk.umupdate.models;

public class Promoter {
    public String u;
    public String s;
    public String q;
    public int h;
}
