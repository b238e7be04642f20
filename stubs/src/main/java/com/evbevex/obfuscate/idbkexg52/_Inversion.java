/*
 * Stand-in for the inversion (reverse index) of the embedded ordered item store under
 * com.evbevex.obfuscate.idbkexg52. Not the original library. An inversion keeps each value of an
 * entity attribute, (entity, pk, attribute, value), together with its reverse item
 * (inverse entity, value, inverse attribute, pk), so the pks can be found by value. The schema
 * argument names the group the definition belongs to; nothing is stored under it.
 */
package com.evbevex.obfuscate.idbkexg52;

import java.io.IOException;

public class _Inversion {
    private final _EntityClass entity;
    private final _Attribute attribute;
    private final _EntityClass inverseEntity;
    private final _Attribute inverseAttribute;

    public _Inversion(_EntityClass schema, _EntityClass entity, _Attribute attribute,
                      _EntityClass inverseEntity, _Attribute inverseAttribute) {
        this.entity = entity;
        this.attribute = attribute;
        this.inverseEntity = inverseEntity;
        this.inverseAttribute = inverseAttribute;
    }

    private _Cu inverse(_Cu cu, int valueOff, _Cu pk) {
        _Cu inv = _Cu.alloc().append(inverseEntity).append(cu, valueOff);
        if (inverseAttribute != null) inv.append(inverseAttribute);
        return inv.append(pk);
    }

    /**
     * The value replaces every earlier value of the attribute for pk, in both directions.
     */
    public void update(_ItemSpace db, _Cu pk, _Cu value) throws IOException {
        clear(db, pk);
        _Cu cu = _Cu.alloc().append(entity).append(pk).append(attribute);
        int valueOff = cu.length();
        cu.append(value);
        _Cu inv = inverse(cu, valueOff, pk);
        db.insert(cu);
        db.insert(inv);
        cu.dispose();
        inv.dispose();
    }

    public void clear(_ItemSpace db, _Cu pk) throws IOException {
        _Cu cu = _Cu.alloc().append(entity).append(pk).append(attribute);
        int valueOff = cu.length();
        while (db.first(cu, valueOff)) {
            _Cu inv = inverse(cu, valueOff, pk);
            db.delete(inv);
            inv.dispose();
            db.delete(cu);
        }
        cu.dispose();
    }
}
