/*
 * Mutable boolean holder, so one flag can be shared and changed by reference.
 */
package com.evtetia.objects;

public class Flag {
    public Boolean value = false;
    public Flag(boolean x) { value = x; };
}
