package com.braneno.goodfonandroid.interfaces;

public interface StateActionModeListener
{
	/**
	 * Called when the selection action mode ends.
	 */
	void onChangeState();
}
