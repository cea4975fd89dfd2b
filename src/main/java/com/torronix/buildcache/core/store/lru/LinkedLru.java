/*
 * Orders cache keys by recency in a doubly linked list from oldest to newest, with a hash map from
 * key to node so touch and remove find a node without walking the list. touch moves or appends a
 * key at the newest end, removeOldest pops the oldest end, and keysOldestToNewest walks forward.
 * Neither the map nor the list is synchronized; ThrottledLruCache serializes access to them.
 */
package com.torronix.buildcache.core.store.lru;

import com.torronix.buildcache.core.store.model.CacheKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class LinkedLru {
    private final Map<CacheKey, Node> nodesByKey;
    private Node oldest;
    private Node newest;

    /**
     * Links keys in the given order so the first becomes oldest, with map capacity sized to the
     * input. Duplicate keys trip the assertion when assertions are enabled.
     */
    public LinkedLru(Collection<CacheKey> keysOldestToNewest) {
        nodesByKey = new HashMap<>(keysOldestToNewest.size());
        if (keysOldestToNewest.isEmpty()) {
            return;
        }
        Iterator<CacheKey> iterator = keysOldestToNewest.iterator();
        CacheKey key = iterator.next();
        Node first = new Node(key);
        newest = oldest = first;
        nodesByKey.put(key, first);
        while (iterator.hasNext()) {
            key = iterator.next();
            Node node = new Node(key);
            node.prev = newest;
            node.prev.next = node;
            newest = node;

            Node previous = nodesByKey.put(key, newest);
            assert previous == null;
        }
    }

    private static final class Node {
        private final CacheKey key;
        private Node prev;
        private Node next;

        private Node(CacheKey key) {
            this.key = key;
        }

        /**
         * Bypasses this node in its neighbours but leaves its own prev and next set; callers fix
         * oldest and newest and reassign the node's pointers.
         */
        private void unlink() {
            if (prev != null) {
                prev.next = next;
            }
            if (next != null) {
                next.prev = prev;
            }
        }
    }

    void touch(CacheKey key) {
        if (oldest == null) {
            Node first = new Node(key);
            newest = oldest = first;
            nodesByKey.put(key, first);
            return;
        }
        Node node = nodesByKey.get(key);
        if (node == null) {
            nodesByKey.put(key, node = new Node(key));
        } else {
            // Already newest means there is nothing to move, and the early return keeps
            // newest.next from pointing at itself.
            if (node == newest) {
                return;
            } else {
                node.unlink();
            }
        }
        // This must run after unlink but before next is overwritten. Example: with A,B,C, touching
        // A sets oldest to B and links C to A, giving B,C,A.
        if (node == oldest) {
            oldest = node.next;
        }
        node.prev = newest;
        node.next = null;
        newest.next = node;
        newest = node;
    }

    void remove(CacheKey key) {
        if (oldest == null) {
            return;
        }
        Node node = nodesByKey.remove(key);
        if (node != null) {
            node.unlink();
            if (oldest == node) {
                oldest = node.next;
            }
            if (newest == node) {
                newest = node.prev;
            }
        }
    }

    CacheKey removeOldest() {
        if (oldest == null) {
            return null;
        }
        CacheKey key = oldest.key;
        remove(key);
        return key;
    }

    List<CacheKey> keysOldestToNewest() {
        List<CacheKey> list = new ArrayList<>(nodesByKey.size());
        Node node = oldest;
        while (node != null) {
            list.add(node.key);
            node = node.next;
        }
        return list;
    }
}
