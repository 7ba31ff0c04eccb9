/*
 * Two constants naming where a file is stored: this device or the remote one.
 */
package me.kacper.barszczewski.pcac;

enum Storage
{
	DEVICE, REMOTE_DEVICE
}
