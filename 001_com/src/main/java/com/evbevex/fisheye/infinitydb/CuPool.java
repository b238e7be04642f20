/*
 * Keeps one shared static pool of _Cu objects made by _Cu.alloc, borrowed through alloc and handed
 * back through free.
 */
package com.evbevex.fisheye.infinitydb;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.obfuscate.idbkexg52._Cu;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

public class CuPool {
  private static GenericObjectPool pool = new GenericObjectPool();

  static {
    // With WHEN_EXHAUSTED_GROW, borrowing past 100 active objects creates another one instead of
    // waiting, and up to 30 returned objects are kept idle.
    pool.setMaxActive(100);
    pool.setMaxIdle(30);
    pool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_GROW);
    pool.setFactory(new BasePoolableObjectFactory() {
      public Object makeObject() throws Exception {
        return _Cu.alloc();
      }
      // Each object is cleared as it returns to the pool, so the next borrower does not see the
      // previous contents.
      public void passivateObject(Object object) throws Exception {
        _Cu cu = (_Cu)object;
        cu.clear();
      }
    });
  }

  public static _Cu alloc() {
    try {
    return (_Cu)pool.borrowObject();
    } catch (Exception e) {
      // Borrow failures become unchecked, so callers need no throws clause.
      throw new RuntimeException("Unable to allocate a databse cursor", e);
    }
  }

  public static void free(_Cu cu)  {
    try {
      // null is ignored and a failed return is only logged, so free never throws.
      if (cu != null)
        pool.returnObject(cu);
    } catch (Exception e) {
      Logs.APP_LOG.warn("Unable to deallocate database cursor");      
    }
  }
}
