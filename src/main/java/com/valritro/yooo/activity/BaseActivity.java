/*
 * Gives every screen a common base. It registers the screen with ActivityManagerUtil on creation
 * and removes it on destruction, hides the toolbar's built-in title, and turns the home arrow into
 * finish(). It also owns at most one loading dialog at a time. showLoading and dismissLoading both
 * post to the UI thread, so they take effect in the order they were called, and mLoadingDialog is
 * only read and written there.
 */
package com.valritro.yooo.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.valritro.yooo.dialog.LoadingDialog;
import com.valritro.yooo.interfaces.BaseActivityInit;
import com.valritro.yooo.utils.ActivityManagerUtil;

/**
 * Base of every screen. The init hooks do nothing here and are called by the screens themselves.
 * The loading dialog may be shown and dismissed from any thread, and dismissed more than once.
 */
public class BaseActivity extends AppCompatActivity implements BaseActivityInit {

    /**
     * The single loading dialog; null means none is showing, which is how repeated showLoading
     * calls collapse into one.
     */
    private LoadingDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logout and "请先登录" finish every registered screen.
        ActivityManagerUtil.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Pairs with addActivity in onCreate, so the registry holds only screens that have not
        // been destroyed.
        ActivityManagerUtil.removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        // Every screen writes its own title into the toolbar's tv_title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public void initTitleBar() {
    }

    @Override
    public void initViews() {
    }

    @Override
    public void initData() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home; it closes this screen rather than
        // opening a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showLoading() {
        showLoading(null);
    }

    /**
     * A call while a dialog is already up is ignored, so the first message stays; message may be
     * null, as showLoading() passes.
     */
    public void showLoading(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoadingDialog == null) {
                    mLoadingDialog = LoadingDialog.newInstance(message);
                    // commit() would throw once the activity's state has been saved; this variant
                    // adds the dialog anyway.
                    getFragmentManager().beginTransaction().add(mLoadingDialog, "LoadingDialog").commitAllowingStateLoss();
                }
            }
        });
    }

    public void dismissLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A dialog whose screen is already gone has no manager left to remove it.
                if (mLoadingDialog != null && mLoadingDialog.getFragmentManager() != null) {
                    mLoadingDialog.dismissAllowingStateLoss();
                }
                // Cleared in every case, so the next showLoading builds a fresh dialog.
                mLoadingDialog = null;
            }
        });
    }
}
