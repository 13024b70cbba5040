/*
 * Callback for a share circle search, receiving each batch of circles found or a failure to start.
 */
package com.dalbemex.dankeshare;

import com.dalbemex.dankeshare.data.ShareCircleInfo;

import java.util.Collection;

public interface SearchShareCircleCallback {
    public void onFoundShareCircle(Collection<ShareCircleInfo> shareCircles);

    public void onStartSearchingFailed();
}
