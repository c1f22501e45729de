/*
 * Declares three setup hooks an activity implements: title bar, views and data.
 */
package com.valritro.yooo.interfaces;

public interface BaseActivityInit {
    void initTitleBar();

    void initViews();

    void initData();
}
