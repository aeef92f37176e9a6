// Stand-in for the UnionPay plugin's audio card-reader event bridge (the card reader cannot be
// had): the card manager hands device events to the page's navigator; with no device none come.
package com.unionpay.mobile.android.pro.vipos.colorful;

import android.content.Context;

import customer.cw.PageNavigator;

public class a {
    final Context context;
    final PageNavigator navigator;

    public a(Context context, PageNavigator navigator) {
        this.context = context;
        this.navigator = navigator;
    }
}
