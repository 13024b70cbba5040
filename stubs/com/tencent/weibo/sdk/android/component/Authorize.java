/*
 * Stand-in for the Tencent Weibo SDK (web sign-in screen). See component/sso/AuthHelper.java.
 */
package com.tencent.weibo.sdk.android.component;

import android.app.Activity;

public class Authorize extends Activity {
}
