/*
 * Sets up the app list screen by building its model-view from a new model and a view tied to this
 * activity. On each resume, a non-empty package name in the launching intent's extra is passed to
 * the model-view.
 */
package com.bririvan.appstore.business.applist;

import android.content.Intent;
import android.text.TextUtils;

import com.bririvan.appstore.business.applist.mvvm.AppListModel;
import com.bririvan.appstore.business.applist.mvvm.AppListModelView;
import com.bririvan.appstore.business.applist.mvvm.AppListView;

import app.ui.BaseActivity;

public class AppListActivity extends BaseActivity<AppListModelView> {
    public static final String EXTRA_APP_PACKAGE_NAME = "app_package_name";

    @Override
    protected void onResume() {
        Intent intent = this.getIntent();
        if(intent != null && intent.hasExtra(EXTRA_APP_PACKAGE_NAME)){
            String packageName = intent.getStringExtra(EXTRA_APP_PACKAGE_NAME);
            if(!TextUtils.isEmpty(packageName)){
                mModelView.setExternalAppPackageName(packageName);
            }
        }
        // The base resume runs after the package name is handed over, so the model-view already
        // holds it when the base class resumes.
        super.onResume();
    }

    @Override
    public AppListModelView initModelView() {
        return new AppListModelView(new AppListModel(), new AppListView(this));
    }
}
