/*
 * Serializable record of one share-circle client: icon index, name, IP address and a uid drawn at
 * random for each new instance. getCopy duplicates all four fields and keeps the uid instead of
 * drawing a new one.
 */
package com.dalbemex.dankeshare.data;

import java.io.Serializable;
import java.util.UUID;

public class ClientInfo implements Serializable {
    private static final long serialVersionUID = 2019222536772760899L;

    // 头型图标索引
    public int headIconIndex;
    // 客户端唯一ID
    public String uid = UUID.randomUUID().toString();
	// 客户端名称
	public String name;
	// 连接的IP地址
	public String ip;

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o != null && o instanceof ClientInfo) {
			ClientInfo other = (ClientInfo) o;
			// Identity is by ip alone; a null ip on either side makes them unequal, so such a
			// client equals only itself.
			if (ip != null && other.ip != null) {
				return ip.equals(other.ip);
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * By ip, as equals is; a client with a null ip hashes as itself.
	 */
	@Override
	public int hashCode() {
		return ip != null ? ip.hashCode() : super.hashCode();
	}

	public ClientInfo getCopy() {
		ClientInfo clientInfo = new ClientInfo();
		clientInfo.headIconIndex = this.headIconIndex;
		clientInfo.uid = this.uid;
		clientInfo.name = this.name;
		clientInfo.ip = this.ip;
		return clientInfo;
	}
}
