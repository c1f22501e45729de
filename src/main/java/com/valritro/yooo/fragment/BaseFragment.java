/*
 * Shared fragment base that keeps the attaching context in mContext and supplies empty BaseInit
 * hooks.
 */
package com.valritro.yooo.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.valritro.yooo.interfaces.BaseInit;

/**
 * Base of every fragment. mContext is set once the fragment is attached, so it can be used from
 * onCreateView on. The hooks do nothing here and are called by the fragments themselves.
 */
public class BaseFragment extends Fragment implements BaseInit {

    protected Context mContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Not cleared on detach, so it still holds the last context after the fragment leaves its
        // activity.
        mContext = context;
    }

    @Override
    public void initViews() {
    }

    @Override
    public void initData() {
    }
}
