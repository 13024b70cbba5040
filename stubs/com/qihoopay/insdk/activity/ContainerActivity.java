/*
 * Stand-in for the 360 game SDK's screen (see com.qihoopay.insdk.matrix.Matrix): a plain activity
 * that the stand-in starts where the SDK would show its own screen.
 */
package com.qihoopay.insdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
