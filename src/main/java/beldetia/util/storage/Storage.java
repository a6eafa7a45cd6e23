/*
 * Keeps key-to-record pairs in one HashMap and guards every read and write with a lock on that
 * map, so several threads can share it. Entry pairs a key with its record, for subclasses that
 * produce records in batches.
 */
package beldetia.util.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public abstract class Storage<K, V> {
  private HashMap<K, V> storage = new HashMap<K, V>();

  public V getRecord(K key) {
    synchronized (storage) {
      return storage.get(key);
    }
  }

  public void putRecord(K key, V record) {
    synchronized (storage) {
      storage.put(key, record);
    }
  }

  public void putAllRecord(Storage<K, V> other) {
    HashMap<K, V> copy;
    synchronized (other.storage) {
      // Copies the other storage under its own lock, then adds the copy under this one.
      copy = new HashMap<K, V>(other.storage);
    }
    // Only one lock is held at a time, so two storages merging into each other at once cannot
    // deadlock.
    synchronized (storage) {
      storage.putAll(copy);
    }
  }

  public int getSize() {
    synchronized (storage) {
      return storage.size();
    }
  }

  public boolean isEmpty() {
    synchronized (storage) {
      return storage.isEmpty(); 
    }
  }

  public void clear() {
    synchronized (storage) {
      storage.clear();
    }
  }

  public void remove(K key) {
    synchronized (storage) {
      storage.remove(key);
    }
  }

  public boolean containsKey(K key) {
    synchronized (storage) {
      return storage.containsKey(key);
    }
  }

  public Collection<V> getRecords() {
    synchronized (storage) {
      // Returns a snapshot copy, so later puts or removals do not show in it and callers cannot
      // change the map through it.
      return Collections.unmodifiableCollection(new ArrayList<V>(storage.values()));
    }
  }

  public Set<K> getKeys() {
    synchronized (storage) {
      return Collections.unmodifiableSet(new HashSet<K>(storage.keySet()));
    }
  }

  public String toString() {
    synchronized (storage) {
      return storage.toString();
    }
  }

  /**
   * Holds one loaded key and record; PreloadTask.runImpl returns a list of these, and each one is
   * stored with putRecord.
   */
  protected class Entry {
    private K key;
    private V record;

    public Entry(K key, V record) {
      this.key = key;
      this.record = record;
    }

    public K getKey() {
      return key;
    }

    public V getRecord() {
      return record;
    }

    public String toString() {
      return key.toString();
    }
  }
}
