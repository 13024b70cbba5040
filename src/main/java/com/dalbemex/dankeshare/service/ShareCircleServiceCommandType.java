/*
 * Kinds of service commands, each reported by commandType().
 */
package com.dalbemex.dankeshare.service;

enum ShareCircleServiceCommandType {
	CREATE_SHARE_CIRCLE,
	CREATE_SHARE_CIRCLE_CLIENT,
	SEARCH_SHARE_CIRCLE
}
