package com.evbevex.fisheye.infinitydb;

import com.evbevex.obfuscate.idbkexg52._Attribute;
import com.evbevex.obfuscate.idbkexg52._Cu;
import com.evbevex.obfuscate.idbkexg52._EntityClass;
import com.evbevex.obfuscate.idbkexg52._ItemSpace;

import java.io.IOException;

/**
 * Finds pks by value. Each pk has at most one value; the index holds (index, value, pk) for the
 * lookup and (index, A_PK, pk, value) to find a pk's old value again.
 */
public class SimpleIndex {
    private static final _Attribute A_PK = new _Attribute(0);

    private final _EntityClass index;

    public SimpleIndex(_EntityClass index) {
        this.index = index;
    }

    public void update(_ItemSpace db, _Cu pk, _Cu val) throws IOException {
        clear(db, pk);
        _Cu cu = _Cu.alloc().append(index).append(val).append(pk);
        db.insert(cu);
        cu.clear().append(index).append(A_PK).append(pk).append(val);
        db.insert(cu);
        cu.dispose();
    }

    public void clear(_ItemSpace db, _Cu pk) throws IOException {
        _Cu cu = _Cu.alloc().append(index).append(A_PK).append(pk);
        int pl = cu.length();
        _Cu fwd = _Cu.alloc();
        while (db.first(cu, pl)) {
            fwd.clear().append(index).append(cu, pl).append(pk);
            db.delete(fwd);
            db.delete(cu);
        }
        fwd.dispose();
        cu.dispose();
    }

    /**
     * Steps through the pks indexed under val: start with an empty pk, and each call puts the next
     * pk into it.
     *
     * @return false when there are no more
     */
    public boolean nextInIndex(_ItemSpace db, _Cu val, _Cu pk) throws IOException {
        _Cu cu = _Cu.alloc().append(index).append(val);
        try {
            int pl = cu.length();
            cu.append(pk);
            if (!db.next(cu, pl)) {
                return false;
            }
            pk.clear().append(cu, pl);
            return true;
        } finally {
            cu.dispose();
        }
    }
}
