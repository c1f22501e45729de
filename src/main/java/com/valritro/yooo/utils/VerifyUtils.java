/*
 * Input checks for the account forms: a silent phone check and a password check that toasts its
 * first failing reason.
 */
package com.valritro.yooo.utils;

import android.text.TextUtils;

public class VerifyUtils {

    /**
     * 11 digits.
     */
    public static boolean isPhone(String phone) {
        // matches needs the whole string, so ten digits or a leading space fail.
        return phone != null && phone.matches("\\d{11}");
    }

    /**
     * 6-16 characters. Shows the reason itself, because the callers show none.
     */
    public static boolean isPasswordRight(String password) {
        if (TextUtils.isEmpty(password)) {
            T.show("请输入密码");
            return false;
        }
        if (password.length() < 6 || password.length() > 16) {
            T.show("密码长度为6-16位");
            return false;
        }
        return true;
    }
}
