package com.dalbemex.dankeshare.data.enums;

/**
 * Service states; READY means no create or search is in progress.
 */
public enum ShareCircleServiceStatus {
	IS_CREATING_SHARE_CIRCLE, 		// 正在创建共享圈, 即创建共享圈但未完成创建时的状态
	IS_CREATING_SHARE_CIRCLE_CLIENT, 	// 正在连接共享圈, 即连接共享圈但未完成连接时的状态
	IS_SEARCHING_SHARE_CIRCLE, 		// 正在搜索共享圈, 即搜索共享圈但未完成搜索时的状态
	READY 							// 处于Ready状态
}
