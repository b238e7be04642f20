package com.evbevex.fisheye.util;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterators;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A List of objects backed by an array based list sorted in the order defined by the comparator
 */
public class SortedList<T> implements List<T> {
    /**
     * Kept in comparator order at all times. Elements go in only through add and addAll, which
     * pick the position by binary search. Set, positional add and the iterators refuse to modify
     * the list.
     */
    private final ObjectArrayList<T> list;
    private final Comparator<T> comp;

    public SortedList(Comparator<T> comp) {
        this(comp, 10);
    }

    private SortedList(Comparator<T> comp, int minCapacity) {
        this.comp = comp;
        this.list = new ObjectArrayList<T>(minCapacity);
    }

    /**
     * Search for specified value in the list to determine the correct insertion point.
     *
     * @param value to insert in the list
     * @return index at which insertion should occur to keep the list in comparator order
     */
    public int binarySearch(T value) {
        return binarySearch(value, 0, list.size());
    }


    /**
     * Search for specified value in the list to determine the correct insertion point.
     *
     * @param value     to insert in the list
     * @param fromIndex the index of the first element (inclusive) to be searched
     * @param toIndex   the index of the last element (inclusive) to be searched
     * @return index at which insertion should occur to keep the list in comparator order
     */
    public int binarySearch(T value, int fromIndex, int toIndex) {
        if (fromIndex < 0)
            throw new ArrayIndexOutOfBoundsException(fromIndex);
        int size = list.size();
        if (toIndex > size)
            throw new ArrayIndexOutOfBoundsException(toIndex);
        // check bounds, could use range here.
        if (fromIndex < size && comp.compare(value, list.get(fromIndex)) <= 0) {
            return fromIndex;
        }
        if (toIndex < size && comp.compare(value, list.get(toIndex)) >= 0) {
            return toIndex;
        }

        // Example: in [10, 20, 30] searching 25 moves low to 2, then high to 1, so 2 is returned.
        // Searching an empty list returns 0.
        int low = 0;
        int high = size - 1;
        while (low <= high) {
            int mid = (low + high) >> 1;
            T midVal = list.get(mid);
            int cmp = comp.compare(midVal, value);
            if (cmp < 0)
                low = mid + 1;
            else if (cmp > 0)
                high = mid - 1;
            else
                return mid; // key found
        }
        int ip = low;
        return ip;  // key not found.
    }


    public boolean add(T value) {
        addAndReturnIndex(value);
        return true;
    }


    /**
     * Add the element to this list, maintaining sort order, and return the index at which the
     * element was added.
     */
    public int addAndReturnIndex(T value) {
        // A value equal to an existing element is inserted at that element's index, among its
        // equals.
        int idx = binarySearch(value);
        assert idx >= 0;
        assert idx <= list.size();
        // At the end, this appends rather than inserting at a position, so no elements need
        // shifting.
        if (idx == list.size()) {
            list.add(value);
        } else {
            list.add(idx, value);
        }
        return idx;
    }

    public T getLast() {
        if (isEmpty()) throw new NoSuchElementException();
        return get(size() - 1);
    }

    /*Only allow a few mutators for this list e.g. we don't allow 'set' or positional 'add' */
    public T get(int i) {
        return list.get(i);
    }

    public T set(int i, T t) {
        throw new UnsupportedOperationException();
    }

    public void add(int i, T t) {
        throw new UnsupportedOperationException();
    }

    public String toString() {
        return list.toString();
    }

    public int size() {
        return list.size();
    }

    public void clear() {
        list.clear();
    }
    /**
     * Removal is allowed because taking an element out cannot break the sort order.
     */
    public T remove(int i) {
        return list.remove(i);
    }
    //// Use delegates
    public int indexOf(Object o) {
        return list.indexOf(o);
    }

    public int lastIndexOf(Object o) {
        return list.lastIndexOf(o);
    }
    /**
     * The iterator is wrapped so callers cannot add or set through it and break the ordering.
     */
    public ListIterator<T> listIterator() {
        return new ObjectIterators.UnmodifiableListIterator<T>(list.listIterator());
    }

    public ListIterator<T> listIterator(int i) {
        return new ObjectIterators.UnmodifiableListIterator<T>(list.listIterator(i)); 
    }

    public Iterator<T> iterator() {
        return new ObjectIterators.UnmodifiableIterator<T>(list.iterator());
    }

    public Object[] toArray() {
        return list.toArray();
    }

    public <T> T[] toArray(T[] ts) {
        return list.toArray(ts);
    }

    /**
     * The sublist is read-only for the same reason: writes through it would bypass sorted
     * insertion.
     */
    public List<T> subList(int index, int endIndex) {
        return ObjectLists.unmodifiable(list.subList(index, endIndex));
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public boolean contains(Object o) {
        return list.contains(o);
    }

    public boolean remove(Object o) {
        return list.remove(o);
    }

    public boolean containsAll(Collection<?> objects) {
        return list.containsAll(objects);
    }

    /**
     * Each element is placed on its own, so the order of the input collection does not matter.
     * Each insert may shift part of the backing array.
     */
    public boolean addAll(Collection<? extends T> ts) {
        // will ensure order is maintained. if addAll is ever used, will be slower.
        for (T t : ts) add(t);
        return true;
    }

    public boolean addAll(int i, Collection<? extends T> ts) {
        throw new UnsupportedOperationException();
    }

    public boolean removeAll(Collection<?> objects) {
        return list.removeAll(objects);
    }

    public boolean retainAll(Collection<?> objects) {
        return list.retainAll(objects);
    }
}
