/*
 * Callback for one outcome: onSuccess receives the typed result, onFailure receives the exception.
 */
package br.com.b2.b2gaming.business;

public interface OnEventListener<T> {

    void onSuccess(T object);

    void onFailure(Exception e);
}
