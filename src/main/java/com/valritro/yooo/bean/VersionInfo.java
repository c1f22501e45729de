package com.valritro.yooo.bean;

/**
 * The reply of version/android. No member of it is read yet.
 */
public class VersionInfo {
}
