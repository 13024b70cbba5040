/*
 * Serializable record of the application a share circle belongs to, compared by appId.
 */
package com.dalbemex.dankeshare.data;

import java.io.Serializable;

public class ShareCircleAppInfo implements Serializable {
    private static final long serialVersionUID = 5119222006605989190L;

	// 应用ID
	public int appId;
	// 应用名称
	public String name;
	// 应用版本号
    public String version;
    //额外信息
    public String extraInfo;

    @Override
	public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && o instanceof ShareCircleAppInfo) {
        	ShareCircleAppInfo other = (ShareCircleAppInfo) o;
            // An appId of 0 counts as unset: two infos that both have appId 0 are unequal unless
            // they are the same object.
            if (appId != 0 && other.appId != 0) {
                return appId == other.appId;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
