/*
 * Declares two setup hooks, one for finding views and one for loading data.
 */
package com.valritro.yooo.interfaces;

public interface BaseInit {
    void initViews();
    void initData();
}
