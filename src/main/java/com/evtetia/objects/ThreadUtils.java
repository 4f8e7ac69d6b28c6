/*
 * Sleeps the calling thread. An interrupt ends the sleep early and is only printed.
 */
package com.evtetia.objects;

public class ThreadUtils {

    public static void sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
    	
            e.printStackTrace();
        }
    }
}
