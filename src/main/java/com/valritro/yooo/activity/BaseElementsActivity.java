/*
 * Activity that only defers to BaseActivity's onCreate and adds nothing of its own.
 */
package com.valritro.yooo.activity;

import android.os.Bundle;

public class BaseElementsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
