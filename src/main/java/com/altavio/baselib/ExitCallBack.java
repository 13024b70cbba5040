/*
 * Callback pair reporting whether the user confirmed or cancelled an exit.
 */
package com.altavio.baselib;

public interface ExitCallBack {

	public void onConfirmExit();
	public void onCancelExit();
}
