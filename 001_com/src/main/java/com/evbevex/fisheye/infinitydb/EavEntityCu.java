/*
 * Reads and writes the attribute values of one entity, identified by an entity class and a primary
 * key, in an _ItemSpace. The constructor builds a single _Cu holding the entity class followed by
 * the key, and records that length in cuPkLen. Each method appends an attribute, and possibly a
 * value, calls the item space, then resets the length to cuPkLen in a finally block so the next
 * call starts from the same prefix even after an exception. Every call mutates that one shared
 * object, so calls on one instance must not overlap. Index and inversion updates pass pkVal, a
 * separately allocated _Cu built from the key.
 */
package com.evbevex.fisheye.infinitydb;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.MinMaxLongRange;
import com.evbevex.obfuscate.idbkexg52._Attribute;
import com.evbevex.obfuscate.idbkexg52._Cu;
import com.evbevex.obfuscate.idbkexg52._EntityClass;
import com.evbevex.obfuscate.idbkexg52._Inversion;
import com.evbevex.obfuscate.idbkexg52._ItemSpace;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class EavEntityCu {

  private final _ItemSpace db;
  private final _Cu cu;
  private final _Cu pkVal;
  /**
   * Length of the entity-class-plus-key prefix; every method truncates back to it.
   */
  private final int cuPkLen;

  public EavEntityCu(_ItemSpace db, _EntityClass entity, _Cu pk) {
    this.db = db;
    this.cu = _Cu.alloc().append(entity).append(pk);
    this.pkVal = _Cu.alloc(pk);
    cuPkLen = cu.length();
  }

  /**
   * Wraps a numeric key in a new _Cu holding just that long.
   */
  public EavEntityCu(_ItemSpace db, _EntityClass entity, long pk) {
    this(db, entity, _Cu.alloc().append(pk));
  }

  public _Cu getPk() {
    return _Cu.alloc(pkVal); // TODO: return pkval directly?
  }

  /**
   * Inserts the bare entity-plus-key item only when it is not already present, so repeated calls
   * leave one copy.
   */
  public void createPK() throws IOException {
    try {
      if (!db.exists(cu)) {
        db.insert(cu);
      }

    } finally {
      cu.setLength(cuPkLen);
    }
  }

  /**
   * pl is the length ending right after the attribute; db.update receives it together with the
   * full attribute-plus-value item. The typed update methods below follow the same pattern.
   */
  public void updateValue(_Attribute attr, _Cu val) throws IOException {
    try {
      cu.append(attr);
      int pl = cu.length();
      cu.append(val);
      db.update(cu, pl);
    } finally {
      cu.setLength(cuPkLen);
    }
  }

  public void updateBoolean(_Attribute attr, boolean val) throws IOException {
    try {
      cu.append(attr);
      int pl = cu.length();
      cu.append(val);
      db.update(cu, pl);
    } finally {
      cu.setLength(cuPkLen);
    }
  }

  /**
   * Ints are stored as longs; getInt narrows them back.
   */
  public void updateInt(_Attribute attr, int val) throws IOException {
    updateLong(attr, val);
  }

  public void updateLong(_Attribute attr, long val) throws IOException {
    try {
      cu.append(attr);
      int pl = cu.length();
      cu.append(val);
      db.update(cu, pl);
    } finally {
      cu.setLength(cuPkLen);
    }
  }

  /**
   * A null string deletes every value of the attribute instead of storing anything.
   */
  public void updateString(_Attribute attr, String val) throws IOException {
    try {
      if (val == null) {
        deleteValues(attr);
      } else {
        cu.append(attr);
        int pl = cu.length();
        cu.append(val);
        db.update(cu, pl);
      }
    } finally {
      cu.setLength(cuPkLen);
    }
  }


  /**
   * Unlike the update methods, no prefix length is given; the whole attribute-plus-value item goes
   * to db.insert.
   */
  public void addString(_Attribute attr, String val) throws IOException {
    try {
      cu.append(attr);
      cu.append(val);
      db.insert(cu);
    } finally {
      cu.setLength(cuPkLen);
    }
  }

  public void addLong(_Attribute attr, long val) throws IOException {
    // do another insert
    try {
      cu.append(attr);
      cu.append(val);
      db.insert(cu);
    } finally {
      cu.setLength(cuPkLen);
    }
  }

  /**
   * Checks for the exact attribute-plus-value item first, so adding the same long twice inserts it
   * only once.
   */
  public void addNoDupLong(_Attribute attr, long val) throws IOException {
    try {
      cu.append(attr);
      cu.append(val);
      if (!db.exists(cu))
        db.insert(cu);
    } finally {
      cu.setLength(cuPkLen);
    }
  }

  /**
   * null clears the attribute; otherwise MinMaxLongRange writes its own encoding after the
   * attribute.
   */
  public void updateMinMaxLongRange(_Attribute attr, MinMaxLongRange val) throws IOException {
    try {
      if (val == null) {
        deleteValues(attr);
      } else {
        cu.append(attr);
        int pl = cu.length();
        val.writeToCursor(cu);
        db.update(cu, pl);
      }
    } finally {
      cu.setLength(cuPkLen);
    }
  }

  /**
   * Narrowing cast: a stored 4294967297 comes back as 1, since only the low 32 bits are kept.
   */
  public int getInt(_Attribute attr, int defaultValue) throws IOException {
    return (int) getLong(attr, defaultValue);
  }

  /**
   * db.next is given the offset just past the attribute. When it finds an item, the long at that
   * offset is returned, otherwise defaultValue; only the one value found is read.
   */
  public long getLong(_Attribute attr, long defaultValue) throws IOException {

    try {
      cu.append(attr);
      int valueOffset = cu.length();
      return db.next(cu, valueOffset) ? cu.longAt(valueOffset) : defaultValue;
    } finally {
      cu.setLength(cuPkLen);
    }
  }

  /**
   * Calls db.next repeatedly from the attribute prefix and collects the long at the value offset
   * each time until next returns false; an attribute with no values gives an empty list.
   */
  public LongList getLongs(_Attribute attr) throws IOException {
    try {
      LongList result = new LongArrayList();
      cu.append(attr);
      int valueOffset = cu.length();
      while (db.next(cu, valueOffset)) {
        result.add(cu.longAt(valueOffset));
      }
      return result;
    } finally {
      cu.setLength(cuPkLen);
    }
  }

  public boolean getBoolean(_Attribute attr, boolean defaultValue) throws IOException {
    try {
      cu.append(attr);
      int valueOffset = cu.length();
      return db.next(cu, valueOffset) ? cu.booleanAt(valueOffset) : defaultValue;
    } finally {
      cu.setLength(cuPkLen);
    }
  }


  public String getString(_Attribute attr, String defaultValue) throws IOException {

    try {

      cu.append(attr);
      int valueOffset = cu.length();
      return db.next(cu, valueOffset) ? cu.stringAt(valueOffset) : defaultValue;
    } finally {
      cu.setLength(cuPkLen);
    }
  }

  public List<String> getStrings(_Attribute attr) throws IOException {
    try {
      List<String> result = new LinkedList<String>();
      cu.append(attr);
      int valueOffset = cu.length();
      while (db.next(cu, valueOffset)) {
        result.add(cu.stringAt(valueOffset));
      }
      return result;
    } finally {
      cu.setLength(cuPkLen);
    }
  }

  /**
   * Stored values here are long ids, each resolved to a string through UniqueStringTable.get
   * against stringTable.
   */
  public List<String> getStrings(_EntityClass stringTable, _Attribute attr) throws IOException, DbException {
    try {
      List<String> result = new LinkedList<String>();
      cu.append(attr);
      int valueOffset = cu.length();
      while (db.next(cu, valueOffset)) {
        long strid = cu.longAt(valueOffset);
        result.add(UniqueStringTable.get(db, stringTable, strid));
      }
      return result;
    } finally {
      cu.setLength(cuPkLen);
    }
  }

  public List<Integer> getInts(_Attribute attr) throws IOException {
    try {
      List<Integer> result = new LinkedList<Integer>();
      cu.append(attr);
      int valueOffset = cu.length();
      while (db.next(cu, valueOffset)) {
        result.add((int) cu.longAt(valueOffset));
      }
      return result;
    } finally {
      cu.setLength(cuPkLen);
    }
  }


  /**
   * The range is decoded from the found item starting right after the attribute.
   */
  public MinMaxLongRange getMinMaxLongRange(_Attribute attr, MinMaxLongRange defaultValue) throws IOException {
    try {
      cu.append(attr);
      int off = cu.length();
      if (!db.next(cu, off))
        return defaultValue;

      MinMaxLongRange val = new MinMaxLongRange();
      val.readFromCursor(cu, off);
      return val;
    } finally {
      cu.setLength(cuPkLen);
    }
  }

  /**
   * Appends the found item's content from the value offset onto result. result is added to, not
   * cleared, and is left untouched when false is returned.
   */
  public boolean getValue(_Attribute att, _Cu result) throws IOException {
    try {
      cu.append(att);
      int offsetOfValue = cu.length();
      if (!db.next(cu, offsetOfValue)) {
        return false;
      }

      result.append(cu, offsetOfValue);
      return true;
    } finally {
      cu.setLength(cuPkLen);
    }
  }


  /**
   * Passes the bare prefix length, so any item under this entity, whatever its attribute, counts
   * as existing.
   */
  public boolean exists() throws IOException {
    try {
      int offsetOfValue = cu.length();
      return db.first(cu, offsetOfValue);
    } finally {
      cu.setLength(cuPkLen);
    }
  }

  /**
   * Repeatedly fetches the first item under the attribute prefix and deletes it until none
   * remains, removing every value of the attribute.
   */
  public void deleteValues(_Attribute attr) throws IOException {
    try {
      cu.append(attr);
      int p1 = cu.length();
      while (db.first(cu, p1)) {
        db.delete(cu);
      }
    } finally {
      cu.setLength(cuPkLen);
    }
  }

  /**
   * Same loop over the entity-plus-key prefix, removing every item found under it.
   */
  public void deleteEntity() throws IOException {
    try {
      int p1 = this.cu.length();
      while (db.first(this.cu, p1)) {
        db.delete(this.cu);
      }
    } finally {
      this.cu.setLength(cuPkLen);
    }
  }

  /**
   * Inversions are keyed by pkVal rather than the shared prefix; a null string calls clear with
   * the key instead of update.
   */
  public void updateStringInversion(_Inversion inversion, String str) throws IOException {
    try {
      if (str == null) {
        inversion.clear(db, pkVal);
      } else {
        _Cu val = _Cu.alloc();
        val.append(str);
        inversion.update(db, pkVal, val);
      }
    } finally {
      cu.setLength(cuPkLen);
    }

  }

  public void updateValueIndex(SimpleIndex index, _Cu val) throws IOException {
    try {
        index.update(db, pkVal, val);
    } finally {
      cu.setLength(cuPkLen);
    }
  }

  /**
   * Same null handling as updateStringInversion, applied to a SimpleIndex.
   */
  public void updateStringIndex(SimpleIndex index, String str) throws IOException {
    try {
      if (str == null) {
        index.clear(db, pkVal);
      } else {
        _Cu val = _Cu.alloc();
        val.append(str);
        index.update(db, pkVal, val);
      }
    } finally {
      cu.setLength(cuPkLen);
    }

  }

  /**
   * The value is wrapped in a fresh _Cu holding just the long before being passed along with
   * pkVal.
   */
  public void updateLongInversion(_Inversion inversion, long l) throws IOException {
    try {
      _Cu val = _Cu.alloc();
      val.append(l);
      inversion.update(db, pkVal, val);
    } finally {
      cu.setLength(cuPkLen);
    }
  }

  public void updateLongIndex(SimpleIndex inversion, long l) throws IOException {
    try {
      _Cu val = _Cu.alloc();
      val.append(l);
      inversion.update(db, pkVal, val);
    } finally {
      cu.setLength(cuPkLen);
    }
  }

  public void updateBooleanInversion(_Inversion inversion, boolean v) throws IOException {
    try {
      _Cu val = _Cu.alloc();
      val.append(v);
      inversion.update(db, pkVal, val);
    } finally {
      cu.setLength(cuPkLen);
    }
  }

  public void deleteInversion(_Inversion inversion) throws IOException {
    try {
      inversion.clear(db, pkVal);
    } finally {
      cu.setLength(cuPkLen);
    }
  }

}
