/*
 * Stand-in for the retired Google Maps add-on: the type a MapView's overlay list holds.
 */
package com.google.android.maps;

public abstract class Overlay {
}
