package jalmera.parsec.pplx;

import jalmera.parsec.ParsecTools;

import java.util.ArrayList;
import java.util.ListIterator;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for playlist
 */
class PlaylistModel extends AbstractTableModel {

	private String[] columnNames = {"File", "Title", "Artist",
			"Length"};

	/** Entry list */
	private ArrayList<MediaEntry> mediaList = null;

	/** Optional entry that is marked (demanded to midi view) */
	private MediaEntry markedEntry = null;


	/**
	 * Create new model
	 */
	public PlaylistModel() {
		super();
		mediaList = new ArrayList<MediaEntry>();
	}

	/**
	 * Get entry iterable
	 *
	 * @return Entry list iterator
	 */
	public Iterable<MediaEntry> getEntryIterable() {
		return mediaList;
	}

	public MediaEntry getMediaEntry(int index) {
		if ((index < 0) || (index >= mediaList.size()))
			return null;
		return mediaList.get(index);
	}

	/**
	 * Get row index of specified entry
	 * @param me Media entry
	 * @return Absolute index. -1 if entry not not found or argument is null
	 */
	public int getEntryRow(MediaEntry me) {
		if (me == null)
			return -1;
		return mediaList.indexOf(me);
	}

	public long getDurationMS() {
		long dms = 0;
		for (MediaEntry mi : mediaList) {
			dms = ParsecTools.addDuration(dms, mi.getDurationMS());
		}
		return dms;
	}

	/**
	 * Sum of file durations after a specified entry (and itself).
	 * If entry is not found, -1 is returned.
	 *
	 * @param me MediaEntry
	 * @return Remaining duration in milliseconds, -1 if not found
	 */
	public long getRemainingMS(MediaEntry me) {
		// The sum includes the given entry itself. For example, with durations 1000, 2000 and 3000
		// and the entry at row 1, the result is 5000.
		int row = mediaList.indexOf(me);
		if (row < 0)
			return -1;
		long dms = 0;
		ListIterator<MediaEntry> li = mediaList.listIterator(row);
		while (li.hasNext()) {
			dms = ParsecTools.addDuration(dms, li.next().getDurationMS());
		}
		return dms;
	}

	/**
	 * Append a media entry
	 *
	 * @param me MediaEntry
	 */
	public void addMedia(MediaEntry me) {

		if (me == null)
			return;

		// Install change listener
		WFeedPanel rfwp = me.feedPanel;
		if (rfwp != null) {
			// The listener keeps the entry rather than its row, because rows shift on reorder and
			// removal. It looks up the current row on each event.
			rfwp.addSetupListener(new FeedSetupListener() {
				MediaEntry mediaEntry;

				/**
				 * Initialize object
				 * @param fme MediaEntry
				 * @return This
				 */
				public FeedSetupListener init(MediaEntry fme) {
					mediaEntry = fme;
					return this;
				}

				public void mediaSourceChanged(FeedSetupEvent feb)  {
					if (!(feb.getSource() instanceof WFeedPanel))
						return;
					WFeedPanel wfp = (WFeedPanel) feb.getSource();
					int row = mediaList.indexOf(mediaEntry);
					// Invoke update
					if (row >= 0) {
						// Column -1 is TableModelEvent.ALL_COLUMNS, so the whole row is refreshed.
						fireTableCellUpdated(row, -1);
					}
				}
			}.init(me));
		}


		// Do append and notify listeners
		int row = mediaList.size();
		// Apply
		mediaList.add(me);
		// Notify
		fireTableRowsInserted(row, row);
	}

	/**
	 * Remove file entry from list
	 *
	 * @param me MediaEntry
	 */
	public void removeFile(MediaEntry me) {
		if (me == null)
			return;
		// The entry must be in the list. The row is read before removal so the deletion event
		// names its former position.
		int row = mediaList.indexOf(me);
		// Identity comparison clears the mark, so the marked entry never refers to a removed row.
		if (mediaList.remove(row) == markedEntry) {
			System.out.println("PlaylistModel: Removal of marked enty");
			markedEntry = null;
		}
		// Invoke destroy at panel
		WFeedPanel rfwp = me.feedPanel;
		if (rfwp != null) {
			rfwp.discard();
		}

		// Notify about row deletion
		fireTableRowsDeleted(row, row);
	}

	/**
	 * Reorder serial
	 *
	 * @param oldIndex Old position
	 * @param newIndex New position
	 */
	public void reorder(int oldIndex, int newIndex) {

		// newIndex is a gap in the original order, from 0 to size. When moving down, removal
		// shifts later rows up by one, so the index is decremented. For example, moving row 1 to
		// gap 4 ends at index 3. A newIndex equal to oldIndex or oldIndex + 1 leaves the order
		// unchanged and fires nothing.
		if (newIndex < oldIndex) {
			// Remove item
			MediaEntry oi = mediaList.remove(oldIndex);
			fireTableRowsDeleted(oldIndex, oldIndex);
			// Reinsert
			mediaList.add(newIndex, oi);
			fireTableRowsInserted(newIndex, newIndex);
		} else if (newIndex > oldIndex + 1) {
			// Remove item
			MediaEntry oi = mediaList.remove(oldIndex);
			fireTableRowsDeleted(oldIndex, oldIndex);
			// Reinsert
			newIndex--; // Compensate the index change
			mediaList.add(newIndex, oi);
			fireTableRowsInserted(newIndex, newIndex);
		}
	}

	public boolean isMarked(int index) {
		MediaEntry me = getMediaEntry(index);
		if (me == null)
			return false;
		return me == markedEntry;
	}

	/**
	 * Set optional marked media entry
	 *
	 * @param me MediaEntry
	 */
	public void setMarked(MediaEntry me) {
		int row = -1;

		// Reset prior state
		if (markedEntry != null) {
			// The previously marked row is repainted before the new one is marked.
			row = mediaList.indexOf(markedEntry);
			markedEntry = null;
			if (row >= 0) {
				fireTableCellUpdated(row, -1);
			}
		}

		// Set new state
		if (me != null) {
			row = mediaList.indexOf(me);
			if (row >= 0) {
				// Apply
				markedEntry = me;
				// Update
				fireTableCellUpdated(row, -1);
			}
		}
	}

	/**
	 * Get optional marked media entry
	 * @return MediaEntry or null
	 */
	public MediaEntry getMarked() {
		return markedEntry;
	}

	@Override
	public Class<?> getColumnClass(int arg0) {
		// Ensure all columns have string type
		return String.class;
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public String getColumnName(int arg0) {
		return columnNames[arg0];
	}

	@Override
	public int getRowCount() {
		return mediaList.size();
	}

	/**
	 * Returns null for rows out of range. Columns 1 and 2 always yield an empty string.
	 */
	@Override
	public Object getValueAt(int arg0, int arg1) {

		MediaEntry mi = getMediaEntry(arg0);
		if (mi == null)
			return null;
		// Column
		if (arg1 == 0) {
			return mi.displayName;
		} else if (arg1 == 3) {
			return ParsecTools.durationToString(mi.getDurationMS());
		}

		// Unused
		return "";
	}
}
