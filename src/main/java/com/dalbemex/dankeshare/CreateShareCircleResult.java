/*
 * Callback for creating a share circle, delivering the new circle's information on success.
 */
package com.dalbemex.dankeshare;

import com.dalbemex.dankeshare.data.ShareCircleInfo;

public interface CreateShareCircleResult {
    public void onSucceed(ShareCircleInfo shareCircleInfo);

    public void onFailed();
}
