// Stand-in for the Alimama ad SDK ad-slot record (the ad service cannot be had).
package com.alimama.mobile.csdk.umupdate.models;

public class MMEntity implements Cloneable {
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
