package jalmera.parsec.pplx;

/**
 * Popup event
 */
class TablePopupEvent extends PopupEvent {

	/** Choosen entry row */
	private int row;

	/**
	 * The row is stored as given, without a range check.
	 */
	public TablePopupEvent(Object src, int x, int y, int row) {
		super(src, x, y);
		this.row = row;
	}

	/**
	 * Get row
	 * @return Row index
	 */
	public int getRow() {
		return row;
	}
}
