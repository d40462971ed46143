/*
 * Callback that ColorPickerView calls each time the finger lifts on its preview box.
 */
package com.aldebex.sol3dtabpro;

/**
 * Receives a colour picked in ColorPickerView, with the brightness (0..100) chosen beside it.
 */
public interface ColorListener {
	void onColorChanged(int color, int alpha);
}
