/*
 * Serializable record of one share circle: name, connection type, owning app, client counts, SSID
 * and server IP. Equality and hashing look only at serverIP and the exact class, so two records of
 * a circle match once both carry the same server address.
 */
package com.dalbemex.dankeshare.data;

import com.dalbemex.dankeshare.data.enums.ShareCircleType;

import java.io.Serializable;

public class ShareCircleInfo implements Serializable {
    private static final long serialVersionUID = -4165982552125395033L;

    // 共享圈名称
    public String name;
    // 共享圈类型
    public ShareCircleType type;
    // 共享圈所属的应用程序
    public ShareCircleAppInfo appInfo;
    // 已经连接到共享圈内的客户端的数量
    public int acceptedClients;
    // 允许的最大客户端数量
    public int maxClients;
    //共享圈的SSID
    public String ssid;
    // 共享圈的Server IP
    public String serverIP;

    public ShareCircleInfo(String name, ShareCircleType type, ShareCircleAppInfo appInfo) {
        this.name = name;
        this.type = type;
        this.appInfo = appInfo;
        this.acceptedClients = 0;
        this.maxClients = 0;
    }

    public boolean isFull() {
        // Both counts start at 0, so a new circle is full until maxClients is raised; with
        // maxClients 4 it becomes full at 4 accepted clients.
        return acceptedClients >= maxClients;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match: a Wi-Fi AP circle never equals a Wi-Fi Direct one, even with the same
        // serverIP.
        if (getClass() != obj.getClass()) {
            return false;
        }
        if (obj instanceof ShareCircleInfo) {
            ShareCircleInfo other = (ShareCircleInfo) obj;
            if (serverIP == null || other.serverIP == null) {
                return false;
            } else {
                return serverIP.equals(other.serverIP);
            }
        } else {
            return false;
        }
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null serverIP hashes to 31; equals treats such circles as equal only to themselves.
		result = prime * result + ((serverIP == null) ? 0 : serverIP.hashCode());
		return result;
	}
}
