/*
 * Keeps key/value entries in insertion order as a doubly linked list with linear key lookup, and
 * hands out iterators that stay usable while entries are removed. Each iterator is registered in a
 * weak map when it is created. removeNode calls supportRemove on every registered iterator before
 * unlinking the node, so each iterator can move its cursor or end bound while the node's links are
 * still intact. Ascending and descending iterators walk a fixed range between two nodes captured
 * at creation, while IteratorWithAdditions follows live links and so also reaches entries appended
 * later. Entries are immutable, and putIfAbsent never replaces a value.
 */
package app.collect;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class SafeIterableMap implements Iterable {

    /**
     * First (oldest) node, or null when the map is empty; addNode and removeNode keep it in step
     * with tail.
     */
    Entry head;
    // Live iterators, notified on removal so they can step past the removed entry
    private final WeakHashMap iterators = new WeakHashMap();
    /**
     * Number of linked nodes; addNode increments it, and removeNode decrements it only when it
     * finds its key.
     */
    private int count = 0;
    /**
     * Last (newest) node; addNode tests it for null to detect an empty list.
     */
    private Entry tail;

    /**
     * Returns the first-inserted entry, or null when empty.
     */
    public Map.Entry eldest() {
        return head;
    }

    /**
     * Scans from head, comparing with each stored key's equals, and returns the first match or
     * null once the list ends, so lookup cost grows with size.
     */
    protected Entry findNode(Object key) {
        Entry entry = head;
        while (true) {
            if (entry == null) {
                return entry;
            }
            if (entry.key.equals(key)) {
                break;
            }
            entry = entry.next;
        }
        return entry;
    }

    /**
     * Registers the iterator so removals can adjust it; the Boolean value is unused, and the weak
     * key lets the registration disappear once the iterator is no longer referenced.
     */
    public IteratorWithAdditions iteratorWithAdditions() {
        IteratorWithAdditions iteratorWithAdditions = new IteratorWithAdditions();
        this.iterators.put(iteratorWithAdditions, Boolean.FALSE);
        return iteratorWithAdditions;
    }

    /**
     * Walks from tail back to head over a range fixed at this call, so entries added afterwards
     * are not visited.
     */
    public java.util.Iterator descendingIterator() {
        DescendingIterator descendingIterator = new DescendingIterator(this.tail, this.head);
        this.iterators.put(descendingIterator, Boolean.FALSE);
        return descendingIterator;
    }

    /**
     * Returns the last-inserted entry, or null when empty.
     */
    public Map.Entry newest() {
        return this.tail;
    }


    /**
     * Two maps are equal only when they hold equal entries in the same order; sizes are compared
     * first, then the entries pairwise. Each call registers an iterator with each map.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SafeIterableMap)) {
            return false;
        }
        SafeIterableMap other = (SafeIterableMap) obj;
        if (size() != other.size()) {
            return false;
        }
        Iterator it = iterator();
        Iterator otherIt = other.iterator();
        while (it.hasNext() && otherIt.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Object next = otherIt.next();
            if ((entry == null && next != null) || (entry != null && !entry.equals(next))) {
                return false;
            }
        }
        return !it.hasNext() && !otherIt.hasNext();
    }

    /**
     * Appends at the tail without checking for an existing key, so callers must search first, as
     * putIfAbsent does. Example: in an empty list the new node becomes both head and tail; in
     * A<->B, C becomes B.next with previous B and becomes the tail.
     */
    Entry addNode(Object key, Object value) {
        Entry entry = new Entry(key, value);
        this.count++;
        if (this.tail == null) {
            this.head = entry;
            this.tail = entry;
        } else {
            this.tail.next = entry;
            entry.previous = this.tail;
            this.tail = entry;
        }
        return entry;
    }

    /**
     * Returns the existing value and leaves the map unchanged, or appends and returns null.
     */
    public Object putIfAbsent(Object key, Object value) {
        Entry existing = findNode(key);
        if (existing != null) {
            return existing.value;
        }
        addNode(key, value);
        return null;
    }

    /**
     * Returns the removed value, or null when the key is absent. Iterators are notified before
     * unlinking because their adjustments read the node's next and previous links, which are
     * cleared at the end.
     */
    public Object removeNode(Object key) {
        Entry toRemove = findNode(key);
        if (toRemove == null) {
            return null;
        }
        this.count--;
        if (!this.iterators.isEmpty()) {
            Iterator it = this.iterators.keySet().iterator();
            while (it.hasNext()) {
                ((SupportRemove) it.next()).supportRemove(toRemove);
            }
        }
        // A missing previous means the node was head, and a missing next means it was tail;
        // removing B from A<->B<->C links A.next to C and C.previous to A, leaving head and tail
        // unchanged.
        Entry previous = toRemove.previous;
        Entry next = toRemove.next;
        if (previous != null) {
            previous.next = next;
        } else {
            this.head = next;
        }
        if (next != null) {
            next.previous = previous;
        } else {
            this.tail = previous;
        }
        toRemove.next = null;
        toRemove.previous = null;
        return toRemove.value;
    }


    /**
     * Sums the entry hashes, which makes the result independent of order; maps equal under equals
     * therefore always get equal hashes.
     */
    @Override
    public int hashCode() {
        Iterator it = iterator();
        int hash = 0;
        while (it.hasNext()) {
            hash += ((Map.Entry) it.next()).hashCode();
        }
        return hash;
    }


    /**
     * The ascending range runs from head to tail as they stand at this call.
     */
    @Override
    public Iterator iterator() {
        AscendingIterator ascendingIterator = new AscendingIterator(this.head, this.tail);
        this.iterators.put(ascendingIterator, Boolean.FALSE);
        return ascendingIterator;
    }

    public int size() {
        return this.count;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        Iterator it = iterator();
        while (it.hasNext()) {
            sb.append(((Map.Entry) it.next()).toString());
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Hook that removeNode calls on every live iterator, passing the node about to be unlinked.
     */
    public abstract static class SupportRemove {
        abstract void supportRemove(Entry entry);
    }

    /**
     * Node of the list. Equality compares both key and value, and the hash is the key hash XOR the
     * value hash.
     */
    static class Entry implements Map.Entry {
        final Object key;
        final Object value;
        Entry next;
        Entry previous;

        Entry(Object key, Object value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Entry)) {
                return false;
            }
            Entry entry = (Entry) obj;
            return this.key.equals(entry.key) && this.value.equals(entry.value);
        }

        @Override
        public Object getKey() {
            return this.key;
        }

        @Override
        public Object getValue() {
            return this.value;
        }

        @Override
        public int hashCode() {
            return this.key.hashCode() ^ this.value.hashCode();
        }

        /**
         * Always throws; entries cannot be changed in place.
         */
        @Override
        public Object setValue(Object value) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString() {
            return this.key + "=" + this.value;
        }
    }

    // Walks from one node towards an end node; subclasses choose the direction
    private abstract static class NodeIterator extends SupportRemove implements java.util.Iterator {
        /**
         * Last node to visit; null marks the range as exhausted.
         */
        Entry end;
        /**
         * Node that next() returns; null means iteration is finished.
         */
        Entry next;

        NodeIterator(Entry start, Entry end) {
            this.end = end;
            this.next = start;
        }

        /**
         * Gives the node after next in this iterator's direction, or null once next has reached
         * end. Example: ascending over A,B,C with next=B and end=C gives C; with next=C it gives
         * null.
         */
        private Entry advance() {
            if (this.next == this.end || this.end == null) {
                return null;
            }
            return forward(this.next);
        }

        abstract Entry backward(Entry entry);

        abstract Entry forward(Entry entry);

        /**
         * Order matters here: end is moved back before advance runs, so advance compares against
         * the new end. Example over A,B,C with next=B and end=C: removing C sets end to B, and
         * next() then returns B and stops; removing B moves next to C. Removing a node that is
         * both next and end clears both, so hasNext turns false.
         */
        @Override
        public void supportRemove(Entry entry) {
            if (this.end == entry && entry == this.next) {
                this.end = null;
                this.next = null;
            }
            if (this.end == entry) {
                this.end = backward(entry);
            }
            if (this.next == entry) {
                this.next = advance();
            }
        }

        @Override
        public Map.Entry next() {
            Entry entry = this.next;
            this.next = advance();
            return entry;
        }

        @Override
        public boolean hasNext() {
            return this.next != null;
        }
    }

    // Iterator that also sees entries added after it was created
    public class IteratorWithAdditions extends SupportRemove implements Iterator {
        /**
         * Last node returned; null before the first call or after running past the tail.
         */
        private Entry cursor;

        /**
         * True until the first next(), and true again when the cursor's node is removed with
         * nothing before it, so the next call restarts at head.
         */
        private boolean beforeStart = true;

        IteratorWithAdditions() {
        }

        /**
         * Moves the cursor to the removed node's predecessor, read before removeNode clears the
         * links, so the following next() returns the node after the removed one. Example: after
         * returning B in A,B,C, removing B puts the cursor on A, and next() yields C.
         */
        @Override
        void supportRemove(Entry entry) {
            if (entry == this.cursor) {
                this.cursor = entry.previous;
                this.beforeStart = this.cursor == null;
            }
        }

        /**
         * Follows live links, so a node appended after the cursor reached the tail is returned on
         * the following call.
         */
        @Override
        public Map.Entry next() {
            if (this.beforeStart) {
                this.beforeStart = false;
                this.cursor = SafeIterableMap.this.head;
            } else {
                this.cursor = this.cursor != null ? this.cursor.next : null;
            }
            return this.cursor;
        }

        /**
         * Reads head or cursor.next at call time, so hasNext can turn true again after an append.
         */
        @Override
        public boolean hasNext() {
            if (this.beforeStart) {
                return SafeIterableMap.this.head != null;
            }
            return this.cursor != null && this.cursor.next != null;
        }
    }

    /**
     * Forward follows next and backward follows previous; iterator() builds it with start head and
     * end tail.
     */
    static class AscendingIterator extends NodeIterator {
        AscendingIterator(Entry start, Entry end) {
            super(start, end);
        }

        @Override
        Entry forward(Entry entry) {
            return entry.next;
        }

        @Override
        Entry backward(Entry entry) {
            return entry.previous;
        }
    }

    /**
     * Reverses both directions, walking previous links from tail to head.
     */
    private static class DescendingIterator extends NodeIterator {
        DescendingIterator(Entry start, Entry end) {
            super(start, end);
        }

        @Override
        Entry forward(Entry entry) {
            return entry.previous;
        }

        @Override
        Entry backward(Entry entry) {
            return entry.next;
        }
    }
}
