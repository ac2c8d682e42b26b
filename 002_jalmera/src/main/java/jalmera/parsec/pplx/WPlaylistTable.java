/*
 * A single-selection Swing table over a PlaylistModel that shows marked rows in bold, right-aligns
 * the fourth column, reports right-clicks to popup listeners and lets a row be dragged to a new
 * position. One renderer object draws both the header cells and the String body cells, so both
 * share the same padding and fonts. A mouse listener turns right-button presses into
 * TablePopupEvents, which firePopup hands to the listeners registered through addPopupListener. On
 * drag, the transfer handler wraps the selected row index in a RowTransfer. On drop, it calls
 * PlaylistModel.reorder, flags the enclosing WPPLXRootPane as holding unsaved work and selects the
 * moved row again.
 */
package jalmera.parsec.pplx;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.EventListenerList;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

class WPlaylistTable extends JTable {

    // Carries the index of a dragged row.

    static class RowTransfer implements Transferable {

        Integer         row;
        DataFlavor      dataFlavor;
        /**
         * A one-element array holding dataFlavor, returned as is by getTransferDataFlavors.
         */
        DataFlavor[]    dataFlavors;

        public RowTransfer(Integer row, DataFlavor dataFlavor) {

            this.row = row;
            this.dataFlavor = dataFlavor;
            this.dataFlavors = new DataFlavor[] { dataFlavor };
            
        }

        public Object getTransferData(DataFlavor flavor) {

            // Flavors are compared by reference, so only the DataFlavor instance given to the
            // constructor yields the row. Any other flavor gets null rather than an
            // UnsupportedFlavorException.
            if(flavor == this.dataFlavor) {
                return this.row;
            }

            return null;
            
        }

        public DataFlavor[] getTransferDataFlavors() {
            return this.dataFlavors;
        }

        /**
         * Uses the same reference comparison as getTransferData, so an equal but separate
         * DataFlavor object is reported as unsupported.
         */
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return (flavor == this.dataFlavor);
        }
        

    }

    
    /**
     * This private list is separate from the listenerList that JComponent provides, and it holds
     * only the PopupListener registrations made through addPopupListener.
     */
    private EventListenerList listenerList = new EventListenerList();


    private void firePopup(PopupEvent popupEvent) {

        Object[] listeners = this.listenerList.getListenerList();

        // EventListenerList's array alternates listener class and listener instance, so stepping
        // back by two from the last pair visits each registration, the most recently added first.
        for(int index = listeners.length - 2; index >= 0; index -= 2) {
            if (listeners[index] == PopupListener.class) {
                ((PopupListener) listeners[index + 1]).popupInvoked(popupEvent);
            }
        }
        
    }


    public WPlaylistTable(PlaylistModel model) {

        super(model);


        // Set up appearance

        setFillsViewportHeight(true);
        setShowHorizontalLines(false);
        setShowVerticalLines(false);

        // Only one row can be selected at a time, which is what createTransferable and the
        // right-click handling expect when they work with getSelectedRow.
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        setIntercellSpacing(new Dimension(0, 0));
        setRowHeight(20);

        
        // init stores the header's current default renderer before this object replaces it as the
        // header default, so header cells can still be drawn by that original renderer and then
        // adjusted here.
        TableCellRenderer cellRenderer = new DefaultTableCellRenderer() {

                TableCellRenderer headerRenderer;
                Font              plainFont;
                Font              boldFont;
                HeaderBorder      headerBorder;
                EmptyBorder       cellBorder;

                // Exposes CompoundBorder's protected inside and outside borders so that one
                // instance can be rewired instead of building a new compound border for each
                // header cell.
                class HeaderBorder extends CompoundBorder {

                    public void setInsideBorder(Border insideBorder) {
                        this.insideBorder = insideBorder;
                    }

                    public void setOutsideBorder(Border outsideBorder) {
                        this.outsideBorder = outsideBorder;
                    }
                    
                }
                
                
                public TableCellRenderer init(TableCellRenderer headerRenderer) {

                    this.headerRenderer = headerRenderer;

                    this.plainFont = new Font("Helvetica", Font.PLAIN, 12);
                    this.boldFont = new Font("Helvetica", Font.BOLD, 12);

                    // Body cells get 3 pixels of padding at top and bottom and 7 at left and
                    // right; these are also the target insets for header cells.
                    this.cellBorder = new EmptyBorder(3, 7, 3, 7);

                    return this;
                    
                }

                @Override
                public Component getTableCellRendererComponent(
                    JTable table,
                    Object value,
                    boolean isSelected,
                    boolean hasFocus,
                    int row,
                    int column) {

                    Component cellComponent;
                    int       alignX;
                    
                    // JTableHeader calls its renderer with row -1, which is how header cells are
                    // told apart from body cells here.
                    if(row == -1) {

                        // Header row

                        cellComponent = this.headerRenderer
                            .getTableCellRendererComponent(
                                table,
                                value,
                                isSelected,
                                hasFocus,
                                row,
                                column);

                        // Override insets for cell contents. Note: This applies if the
                        // header renderer is an instance of DefaultTableCellRenderer.

                        if(this.headerBorder == null) {

                            // This is built once, on the first header cell. The inner EmptyBorder
                            // keeps cellBorder's top and bottom of 3 but subtracts the header
                            // border's own left and right insets, so header text lines up with the
                            // body padding; a header border with a left inset of 2 gives an inner
                            // left of 5, 7 in total. The casts require the header renderer to
                            // return a JLabel.
                            Insets initialInsets = ((JLabel) cellComponent)
                                .getBorder()
                                .getBorderInsets((JLabel) cellComponent);
                            
                            Insets preferredInsets = this.cellBorder.getBorderInsets();

                            this.headerBorder = new HeaderBorder();
                            this.headerBorder.setInsideBorder(
                                new EmptyBorder(
                                    preferredInsets.top,
                                    preferredInsets.left - initialInsets.left,
                                    preferredInsets.bottom,
                                    preferredInsets.right - initialInsets.right
                                    )
                                );

                        }

                        Border cellComponentBorder = ((JLabel) cellComponent).getBorder();
                        
                        // When the header renderer hands back its own border, that border becomes
                        // the outside part and headerBorder is installed around it. If the
                        // component already carries headerBorder, it is left alone, since making
                        // headerBorder its own outside border would nest it inside itself.
                        if(cellComponentBorder != this.headerBorder) {
                            this.headerBorder.setOutsideBorder(cellComponentBorder);
                            ((JLabel) cellComponent).setBorder(this.headerBorder);
                        }
                        
                        
                    }

                    else {

                        // Table cell
                        
                        cellComponent = super.getTableCellRendererComponent(
                            table,
                            value,
                            isSelected,
                            hasFocus,
                            row,
                            column
                            );

                        ((JLabel) cellComponent).setBorder(this.cellBorder);

                    }

                    
                    // The font and the alignment are set on every call because
                    // DefaultTableCellRenderer returns the same label for every cell, so a setting
                    // left over from one cell would otherwise carry into the next. Header cells
                    // reach this point with row -1 as well.
                    if(
                        ((PlaylistModel) table.getModel())
                        .isMarked(row)
                        ) {

                        ((JLabel) cellComponent)
                            .setFont(this.boldFont);
                    }

                    else {
                        
                        ((JLabel) cellComponent)
                            .setFont(this.plainFont);
                        
                    }
                    

                    // The fourth column is right-aligned
                    
                    if(column == 3) {
                        // Column is the view index, and it stays fixed because header reordering
                        // is disabled below.
                        alignX = SwingConstants.RIGHT;
                    }
                    
                    else {
                        alignX = SwingConstants.LEFT;
                    }
                    
                    ((JLabel) cellComponent).setHorizontalAlignment(alignX);
                    

                    return cellComponent;
                    
                }
                
            }.init(getTableHeader().getDefaultRenderer());

        // Only columns whose class the model reports as String use this renderer, while the header
        // uses it for every column.
        setDefaultRenderer(String.class, cellRenderer);
        getTableHeader().setDefaultRenderer(cellRenderer);

        // With column dragging turned off, the view column indexes that the renderer tests, such
        // as 3 for right alignment, keep pointing at the same columns.
        getTableHeader().setReorderingAllowed(false);
        
        addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent mouseEvent) {

                    // Pass through if the event's source is not of type JTable
                    
                    if(!(mouseEvent.getSource() instanceof JTable)) {
                        return;
                    }

                    JTable table = (JTable) mouseEvent.getSource();

                    // Find row location at mouse event point
                    
                    int row = table.rowAtPoint(mouseEvent.getPoint());

                    // Reset selection if mouse is not over any rows (row location
                    // is -1 then)
                
                    if(row < 0) {
                        // A press outside all rows clears the selection, whichever button was
                        // used.
                        table.clearSelection();
                    }

                    // A right-click first selects the row under the pointer, so popup listeners
                    // can act on the selection. Over empty space the popup still fires, with row
                    // -1 and no selection.
                    if(SwingUtilities.isRightMouseButton(mouseEvent)) {

                        if(row >= 0) {
                            table.setRowSelectionInterval(row, row);
                        }

                        // The event carries the table, the pointer position in table coordinates
                        // and the row, which may be -1.
                        firePopup(
                            new TablePopupEvent(
                                table,
                                mouseEvent.getX(),
                                mouseEvent.getY(),
                                row
                                )
                            );

                    }

                }

            }
            
            );

        
        // Drag & Drop reordering

        setDragEnabled(true);
        // INSERT_ROWS makes the drop location a gap between rows, so its row runs from 0 to
        // rowCount, where rowCount means after the last row.
        setDropMode(DropMode.INSERT_ROWS);
        
        setTransferHandler(new TransferHandler() {

                // The same instance is used by createTransferable and by handleImport, because
                // RowTransfer matches flavors by reference.
                private final DataFlavor transferFlavor = new DataFlavor(Integer.class, "");

                // canImport passes checkOnly true, which runs every validation without changing
                // anything. importData passes false and also performs the move.
                private boolean handleImport(
                    TransferHandler.TransferSupport transferSupport,
                    boolean checkOnly
                    ) {

                    // Only drops onto this table itself are accepted, so the handler serves
                    // reordering within the table and nothing else.
                    if(
                        transferSupport.getComponent() != WPlaylistTable.this
                        ||
                        !transferSupport.isDrop()
                        ||
                        !transferSupport.isDataFlavorSupported(this.transferFlavor)
                        ) {
                        return false;
                    }

                    int dragRow;

                    try {
                        // A transferable without this flavor, or one whose data comes back null
                        // and so fails the Integer unboxing, ends up in the catch and rejects the
                        // drop.
                        dragRow = (Integer) transferSupport.getTransferable().getTransferData(this.transferFlavor);
                    }

                    catch(Exception e) {
                        return false;
                    }

                    int dropRow = ((JTable.DropLocation) transferSupport.getDropLocation()).getRow();

                    int rowCount = WPlaylistTable.this.getModel().getRowCount();

                    // The dragged row must be an existing row, whereas the drop row may equal
                    // rowCount, meaning the row is moved to the end.
                    if(dragRow < 0 || dragRow >= rowCount) {
                        return false;
                    }

                    if(dropRow < 0 || dropRow > rowCount) {
                        return false;
                    }


                    TableModel tableModel = WPlaylistTable.this.getModel();

                    if(!(tableModel instanceof PlaylistModel)) {
                        return false;
                    }
                    
                    PlaylistModel playlistModel = (PlaylistModel) tableModel;

                    // canImport stops here, so nothing is moved and the selection is not changed.
                    if(checkOnly) {
                        return true;
                    }

                    
                    playlistModel.reorder(dragRow, dropRow);

                    // The move is flagged as unsaved work on the enclosing WPPLXRootPane. If the
                    // table sits inside no such pane, a message is printed and the move still
                    // stands.
                    Container rootPane = SwingUtilities.getAncestorOfClass(
                        WPPLXRootPane.class,
                        WPlaylistTable.this
                        );

                    if(rootPane != null) {
                        ((WPPLXRootPane) rootPane).setUnsavedWork();
                    }

                    else {
                        System.out.println("WPlaylistTable: Can't find root pane");
                    }


                    // Adjust selection
                    //
                    // dropRow > dragRow => No shift (dropRow - 1)
                    // dropRow < dragRow => Shift +1 (dropRow)

                    Integer newSelection;
                    
                    // Worked cases: dragging row 1 to drop row 4 selects row 3, dragging row 4 to
                    // drop row 1 selects row 1, and dropping a row on its own index keeps it
                    // selected.
                    if(dropRow <= dragRow) {
                        newSelection = dropRow;
                    }

                    else {
                        newSelection = dropRow - 1;
                    }

                    
                    WPlaylistTable.this.setRowSelectionInterval(newSelection, newSelection);
                    
                    return true;
                    
                }

                @Override
                public int getSourceActions(JComponent component) {

                    // Only this table offers a drag, and only as MOVE, so other components give no
                    // export.
                    if(component != WPlaylistTable.this) {
                        return TransferHandler.NONE;
                    }
                    
                    return TransferHandler.MOVE;
                    
                }

                @Override
                protected Transferable createTransferable(JComponent component) {

                    if(component != WPlaylistTable.this) {
                        return null;
                    }

                    int selectedRow = WPlaylistTable.this.getSelectedRow();

                    // With no row selected, no transferable is created, so Swing starts no drag.
                    if(selectedRow < 0) {
                        return null;
                    }

                    return new RowTransfer(selectedRow, this.transferFlavor);
                    
                }

                @Override
                public boolean canImport(TransferSupport transferSupport) {
                    return handleImport(transferSupport, true);
                }

                @Override
                public boolean importData(TransferSupport transferSupport) {
                    return handleImport(transferSupport, false);
                }

            }
            
            );
        
    }

    /**
     * Registers the listener in the private list that firePopup walks.
     */
    public void addPopupListener(PopupListener listener) {
        listenerList.add(PopupListener.class, listener);
    }

    /**
     * Removes one registration of the listener from that same private list.
     */
    public void removePopupListener(PopupListener listener) {
        listenerList.remove(PopupListener.class, listener);
    }

}
