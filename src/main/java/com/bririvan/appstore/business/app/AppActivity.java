/*
 * Supplies this screen's presenter by pairing a new AppModel with an AppView bound to this
 * activity, returned from initModelView.
 */
package com.bririvan.appstore.business.app;

import com.bririvan.appstore.business.app.mvvm.AppModel;
import com.bririvan.appstore.business.app.mvvm.AppModelView;
import com.bririvan.appstore.business.app.mvvm.AppView;

import app.ui.BaseActivity;

public class AppActivity extends BaseActivity<AppModelView> {

    @Override
    public AppModelView initModelView() {
        return new AppModelView(new AppModel(), new AppView(this));
    }
}
