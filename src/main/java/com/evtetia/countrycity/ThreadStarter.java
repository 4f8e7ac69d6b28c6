/*
 * Posted to the UI thread, it starts ButtonAnimLoop on a new thread so the loop's sleeps stay off
 * the UI thread.
 */
package com.evtetia.countrycity;

class ThreadStarter implements Runnable{
	final MenuActivity activity;

	ThreadStarter(MenuActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run()
	{
		new Thread(new ButtonAnimLoop(this)).start();
	}}
