/*
 * Callbacks for letter filtering: each changed letter string, plus start and end notices.
 */
package com.sydara.dgwq.listener;

public interface OnLetterFilterListener {
	public void letterChanged(String s);
	public void start();
	public void end();
}
