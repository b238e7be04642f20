/*
 * Keeps per-repository long values in the handle's item space under a key of E_PROPERTIES followed
 * by the property's infdbString. Each method builds that key in a _Cu from _Cu.alloc(), makes one
 * database call, turns an IOException into a DbException and disposes the _Cu in finally, on
 * success or failure.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.CommonProperties;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idbkexg52._Cu;
import com.evbevex.obfuscate.idbkexg52._ItemSpace;

import java.io.IOException;

/**
 * The per-repository properties (scan progress, flags), stored as (E_PROPERTIES, name, value).
 */
public class CommonUtilDAO {

    private final InfinityDbHandle dbh;
    private final CommonStringTables stringTables;

    public CommonUtilDAO(InfinityDbHandle dbh, CommonStringTables stringTables) {
        this.dbh = dbh;
        this.stringTables = stringTables;
    }

    public boolean hasProperty(CommonProperties property) throws DbException {
        _Cu cu = _Cu.alloc().append(CommonSchema.E_PROPERTIES).append(property.infdbString);
        try {
            // The key's full length is passed as the prefix length, so only an item stored under
            // this property's name counts, whatever value follows it.
            return dbh.get().first(cu, cu.length());
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    public long getLongProperty(CommonProperties property, long defaultValue) throws DbException {
        _Cu cu = _Cu.alloc().append(CommonSchema.E_PROPERTIES).append(property.infdbString);
        try {
            int pl = cu.length();
            // When an item is found, its long is read from cu at offset pl, just past the key; a
            // property never set gives back defaultValue unchanged.
            return dbh.get().first(cu, pl) ? cu.longAt(pl) : defaultValue;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    public void setLongProperty(CommonProperties property, long value) throws DbException {
        _Cu cu = _Cu.alloc().append(CommonSchema.E_PROPERTIES).append(property.infdbString);
        try {
            _ItemSpace db = dbh.get();
            int pl = cu.length();
            db.update(cu.append(value), pl);
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }
}
