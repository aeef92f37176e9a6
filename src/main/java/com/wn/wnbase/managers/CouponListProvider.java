/*
 * Returns the signed-in user's saved addresses from CommonAddressDao, first making sure a home
 * address entry exists, or returns null when AppSession holds no account info.
 */
package com.wn.wnbase.managers;

import com.wn.wnbase.application.WNBaseApplication;
import customer.account.AppSession;
import customer.account.CommonAddress;
import customer.database.CommonAddressDao;

import java.util.ArrayList;

public class CouponListProvider {
    public static ArrayList<CommonAddress> getCouponList() {
        ArrayList<CommonAddress> urls = null;
        if (AppSession.getInstance().getAccountInfo() != null) {
            CommonAddressDao.getInstance().ensureHomeAddress(WNBaseApplication.getInstance());
            urls = CommonAddressDao.getInstance().getAllAddresses();
        }

        return urls;
    }
}
