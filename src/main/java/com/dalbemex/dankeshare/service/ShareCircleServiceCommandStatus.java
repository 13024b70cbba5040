/*
 * WAIT until perform, RUNNING while tasks run, STOPPED once all end.
 */
package com.dalbemex.dankeshare.service;

enum ShareCircleServiceCommandStatus {
	WAIT,
	RUNNING,
	STOPPED
}
