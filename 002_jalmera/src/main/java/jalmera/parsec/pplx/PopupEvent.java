package jalmera.parsec.pplx;

import java.util.EventObject;

/**
 * Popup event
 */
@SuppressWarnings("serial")
class PopupEvent extends EventObject {

	/** Popup location in the source's coordinates */
	private int x, y;

	public PopupEvent(Object src, int x, int y) {
		super(src);
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
