/*
 * Single-method callback interface that receives a changed name string.
 */
package com.ixbenix.rock95.android;

interface ProfileNameListener {
	public void nameChanged(String name);
}
