package app.collect;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Insertion-ordered map on a doubly linked list with linear lookups. Removal during iteration is
 * allowed because every live iterator is told about a removed node first. Iterators are held
 * weakly, so abandoned ones drop out.
 */
public class SafeIterableMap implements Iterable {

    Entry head;
    // Live iterators, notified on removal so they can step past the removed entry
    private final WeakHashMap iterators = new WeakHashMap();
    private int count = 0;
    private Entry tail;

    public Map.Entry eldest() {
        return head;
    }

    /**
     * Linear scan from head using equals on the stored keys. Returns null when the key is absent.
     */
    protected Entry findNode(Object obj) {
        Entry entry = head;
        while (true) {
            if (entry == null) {
                return entry;
            }
            if (entry.key.equals(obj)) {
                break;
            }
            entry = entry.next;
        }
        return entry;
    }

    public IteratorWithAdditions iteratorWithAdditions() {
        IteratorWithAdditions iteratorWithAdditions = new IteratorWithAdditions();
        this.iterators.put(iteratorWithAdditions, Boolean.FALSE);
        return iteratorWithAdditions;
    }

    public java.util.Iterator descendingIterator() {
        DescendingIterator descendingIterator = new DescendingIterator(this.tail, this.head);
        this.iterators.put(descendingIterator, Boolean.FALSE);
        return descendingIterator;
    }

    public Map.Entry newest() {
        return this.tail;
    }


    /**
     * Order-sensitive: the same pairs inserted in a different order are not equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SafeIterableMap)) {
            return false;
        }
        SafeIterableMap safeIterableMap = (SafeIterableMap) obj;
        if (size() != safeIterableMap.size()) {
            return false;
        }
        Iterator it = iterator();
        Iterator it2 = safeIterableMap.iterator();
        while (it.hasNext() && it2.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Object next = it2.next();
            if ((entry == null && next != null) || (entry != null && !entry.equals(next))) {
                return false;
            }
        }
        return (it.hasNext() || it2.hasNext()) ? false : true;
    }

    /**
     * Appends at the tail without checking for an existing key. putIfAbsent is what keeps keys
     * unique.
     */
    Entry addNode(Object obj, Object obj2) {
        Entry entry = new Entry(obj, obj2);
        this.count++;
        Entry entry2 = this.tail;
        if (entry2 == null) {
            this.head = entry;
            this.tail = entry;
        } else {
            entry2.next = entry;
            entry.previous = entry2;
            this.tail = entry;
        }
        return entry;
    }

    /**
     * An existing value is kept and returned. Returns null when the pair was added.
     */
    public Object putIfAbsent(Object obj, Object obj2) {
        Entry findNode = findNode(obj);
        if (findNode != null) {
            return findNode.value;
        }
        addNode(obj, obj2);
        return null;
    }

    /**
     * Iterators are notified before unlinking so they can still follow the node's neighbours. The
     * node's links are cleared afterwards.
     */
    public Object removeNode(Object obj) {
        Entry findNode = findNode(obj);
        if (findNode == null) {
            return null;
        }
        this.count--;
        if (!this.iterators.isEmpty()) {
            Iterator it = this.iterators.keySet().iterator();
            while (it.hasNext()) {
                ((SupportRemove) it.next()).supportRemove(findNode);
            }
        }
        Entry entry = findNode.previous;
        if (entry != null) {
            entry.next = findNode.next;
        } else {
            this.head = findNode.next;
        }
        Entry entry2 = findNode.next;
        if (entry2 != null) {
            entry2.previous = entry;
        } else {
            this.tail = entry;
        }
        findNode.next = null;
        findNode.previous = null;
        return findNode.value;
    }


    /**
     * Sum of entry hashes. Order-independent, which stays consistent with the order-sensitive
     * equals.
     */
    @Override
    public int hashCode() {
        Iterator it = iterator();
        int i = 0;
        while (it.hasNext()) {
            i += ((Map.Entry) it.next()).hashCode();
        }
        return i;
    }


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

    public abstract static class SupportRemove {
        abstract void supportRemove(Entry entry);
    }

    /**
     * Immutable pair. setValue always throws.
     */
    static class Entry implements Map.Entry {
        final Object key;
        final Object value;
        Entry next;
        Entry previous;

        Entry(Object obj, Object obj2) {
            this.key = obj;
            this.value = obj2;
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
            // Requires a non-null key and value, as does equals.
            return this.key.hashCode() ^ this.value.hashCode();
        }

        @Override
        public Object setValue(Object obj) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString() {
            return this.key + "=" + this.value;
        }
    }

    // Walks from one node towards an end node; subclasses choose the direction
    private abstract static class NodeIterator extends SupportRemove implements java.util.Iterator {
        Entry end;
        Entry next;

        /**
         * Walks from the start node to the end node, both inclusive. advance returns null once
         * next has reached end.
         */
        NodeIterator(Entry entry, Entry entry2) {
            this.end = entry2;
            this.next = entry;
        }

        private Entry advance() {
            Entry entry = this.next;
            Entry entry2 = this.end;
            // A null end means removals emptied the remaining range.
            if (entry == entry2 || entry2 == null) {
                return null;
            }
            return forward(entry);
        }

        abstract Entry backward(Entry entry);

        abstract Entry forward(Entry entry);

        @Override
        public void supportRemove(Entry entry) {
            if (this.end == entry && entry == this.next) {
                this.end = null;
                this.next = null;
            }
            Entry entry2 = this.end;
            if (entry2 == entry) {
                this.end = backward(entry2);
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
        private Entry cursor;

        private boolean beforeStart = true;

        IteratorWithAdditions() {
        }

        @Override
        void supportRemove(Entry entry) {
            Entry entry2 = this.cursor;
            if (entry == entry2) {
                Entry entry3 = entry2.previous;
                this.cursor = entry3;
                this.beforeStart = entry3 == null;
            }
        }

        @Override
        public Map.Entry next() {
            if (this.beforeStart) {
                this.beforeStart = false;
                this.cursor = SafeIterableMap.this.head;
            } else {
                Entry entry = this.cursor;
                // Past the end, next() returns null rather than throwing.
                this.cursor = entry != null ? entry.next : null;
            }
            return this.cursor;
        }

        @Override
        public boolean hasNext() {
            if (this.beforeStart) {
                return SafeIterableMap.this.head != null;
            }
            Entry entry = this.cursor;
            return (entry == null || entry.next == null) ? false : true;
        }
    }

    static class AscendingIterator extends NodeIterator {
        AscendingIterator(Entry entry, Entry entry2) {
            super(entry, entry2);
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

    private static class DescendingIterator extends NodeIterator {
        DescendingIterator(Entry entry, Entry entry2) {
            super(entry, entry2);
        }

        /**
         * Descending order swaps the directions: forward follows previous links.
         */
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
