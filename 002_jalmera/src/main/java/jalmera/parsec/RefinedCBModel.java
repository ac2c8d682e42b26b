/*
 * Mutable combo box model that stores elements in an ArrayList subclass and keeps the selection
 * separately, so the selected object need not be in the list. Each list change fires the matching
 * interval event from AbstractListModel so attached views update.
 */
package jalmera.parsec;

import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.MutableComboBoxModel;

public class RefinedCBModel<E> extends AbstractListModel<E> implements MutableComboBoxModel<E> {

    /**
     * ArrayList.removeRange is protected; these subclasses make it public so the model can drop a
     * range in one call.
     */
    @SuppressWarnings("serial")
    public static class ElementList<E> extends ArrayList<E> {

        public void removeRange(int fromIndex, int toIndex) {
            super.removeRange(fromIndex, toIndex);
        }
    }

    @SuppressWarnings("serial")
    public static class ObjectList<E> extends ArrayList<E> {

        public void removeRange(int fromIndex, int toIndex) {
            super.removeRange(fromIndex, toIndex);
        }
    }
;

    private ObjectList<E> objects;
    private Object selectedObject;

    public RefinedCBModel() {
        objects = new ObjectList<E>();
    }

    /**
     * Fires no events because no listener can be attached yet; a null array gives an empty model.
     */
    public RefinedCBModel(E[] items) {
        objects = new ObjectList<E>();
        int elemCount = items != null ? items.length : 0;
        for (int i = 0; i < elemCount; i++) {
            objects.add(items[i]);
        }
    }

    /**
     * Fires one interval for the whole batch: with 3 existing items and 2 added, the event covers
     * indices 3 to 4.
     */
    public void addAll(E[] items) {
        if (items == null || items.length == 0) {
            return;
        }
        int firstAddIndex = objects.size();
        int elemCount = items.length;
        for (int i = 0; i < elemCount; i++) {
            objects.add(items[i]);
        }
        int lastAddIndex = objects.size() - 1;
        fireIntervalAdded(this, firstAddIndex, lastAddIndex);
    }

    /**
     * Removes from the list, then notifies listeners of the removed interval. toIndex is
     * exclusive, so the interval ends at toIndex - 1.
     */
    public void removeRange(int fromIndex, int toIndex) {
        objects.removeRange(fromIndex, toIndex);
        fireIntervalRemoved(this, fromIndex, toIndex - 1);
    }

    /**
     * Replaces the first element equal to oldElement in place, or appends newElement when none
     * matches, firing a change or an add event to match.
     */
    public void replaceElement(E oldElement, E newElement) {
        int index = objects.indexOf(oldElement);
        if (index >= 0) {
            objects.set(index, newElement);
            fireContentsChanged(this, index, index);
        } else {
            objects.add(newElement);
            fireIntervalAdded(this, objects.size() - 1, objects.size() - 1);
        }
    }

    @Override
    public int getSize() {
        return objects.size();
    }

    @Override
    public E getElementAt(int index) {
        // Out-of-range indices return null instead of throwing.
        if (index >= 0 && index < objects.size()) {
            return objects.get(index);
        } else {
            return null;
        }
    }

    @Override
    public Object getSelectedItem() {
        return selectedObject;
    }

    @Override
    public void setSelectedItem(Object anObject) {
        // Compares by identity, so setting an equal but distinct object still fires. The -1,-1
        // range signals a selection change rather than a list change.
        if (selectedObject != anObject) {
            selectedObject = anObject;
            fireContentsChanged(this, -1, -1);
        }
    }

    @Override
    public void addElement(E anObject) {
        objects.add(anObject);
        fireIntervalAdded(this, objects.size() - 1, objects.size() - 1);
    }

    @Override
    public void insertElementAt(E anObject, int index) {
        // An index outside 0..size makes ArrayList.add throw IndexOutOfBoundsException before any
        // event fires.
        objects.add(index, anObject);
        fireIntervalAdded(this, index, index);
    }

    @Override
    public void removeElement(Object anObject) {
        // An absent object gives index -1, which removeElementAt ignores.
        removeElementAt(objects.indexOf(anObject));
    }

    @Override
    public void removeElementAt(int index) {
        // Removing an element leaves selectedObject unchanged, even when the selected object is
        // the one removed.
        if (index >= 0 && index < objects.size()) {
            objects.remove(index);
            fireIntervalRemoved(this, index, index);
        }
    }
}
