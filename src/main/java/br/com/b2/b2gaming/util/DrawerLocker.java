/*
 * One-method callback: implementers enable their drawer on true and disable it on false.
 */
package br.com.b2.b2gaming.util;

public interface DrawerLocker {

    void setDrawerEnabled(boolean enabled);
}
