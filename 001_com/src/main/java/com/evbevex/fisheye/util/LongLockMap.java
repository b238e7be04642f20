package com.evbevex.fisheye.util;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Thread safe mapping from longs to locks.
 */
public class LongLockMap {

  /**
   * Thread safe long-keyed map containing Locks that can be acquired and released.
   * Maintains a reference count on each entry to determine when to release
   * the entry.
   */

  public static interface SyncFactory {
    public Lock newInstance();
  }

  /**
   * The count is the number of callers that have grabbed this id and not yet released it. The node
   * leaves the map when the count drops to zero.
   */
  private static class Node {
    final Lock sync;
    int count = 0;
    public Node(Lock sync) { this.sync=sync; }
  }

  private final SyncFactory syncFactory;

  /**
   * Every read and write of this map happens while holding its own monitor.
   */
  private final Long2ObjectMap<Node> locks = new Long2ObjectOpenHashMap<Node>();
  public LongLockMap(SyncFactory syncFactory) {
    this.syncFactory = syncFactory;
  }

  public LongLockMap() {
    this(new SyncFactory() {
      public Lock newInstance() { return new ReentrantLock(); }
    });
  }

  /**
   * Acquire the given lock, waiting as long as necessary.
   */
  public void acquire(long id) throws InterruptedException {
    Node node = grab(id);
    node.sync.lock();
  }

  /**
   * Try to acquire the given lock within the specified time.
   * @param id The lock
   * @param msecs number of millis to wait
   * @return true if lock acquired, false otherwise
   */
  public boolean attempt(long id, final long msecs) throws InterruptedException {
    boolean needsRelease = false;
    try {
        Node node = grab(id);
        needsRelease = true;
        boolean success = node.sync.tryLock(msecs, TimeUnit.MILLISECONDS);
        needsRelease = !success;
        return success;
    } finally {
        if (needsRelease)
          ungrab(id);
    } 
  }

  /**
   * Release the given lock.
   */
  public void release(long id) {
    synchronized (locks) {
        Node node = locks.get(id);
        if (node == null) return;
        node.sync.unlock();
        node.count--;
        // Removing the node at zero keeps the map limited to ids in use. A later grab of the same
        // id builds a fresh lock from the factory.
        if (node.count == 0) locks.remove(id);
    }
  }

  /**
   * This registers interest before the caller blocks on the lock. A release by another thread
   * therefore cannot drop the node, and with it the lock being waited on.
   */
  private Node grab(long id) {
    synchronized (locks) {
        Node node = locks.get(id);
        if (node == null) {
            node = new Node(syncFactory.newInstance());
            locks.put(id, node);
        }
        node.count++;
        return node;
    }
  }

  /**
   * Drops interest registered by grab without unlocking, for a caller that never got the lock.
   */
  private void ungrab(long id) {
    synchronized (locks) {
        Node node = locks.get(id);
        if (node != null && --node.count == 0) locks.remove(id);
    }
  }
}
