/*
 * Stand-in for the attachment of the embedded ordered item store under
 * com.evbevex.obfuscate.idbkexg52. Not the original library. An attachment files values under a
 * key as items (entity class, key, attribute, value). The schema argument names the group the
 * definition belongs to; nothing is stored under it.
 */
package com.evbevex.obfuscate.idbkexg52;

import java.io.IOException;

public class _Attachment {
    private final _EntityClass entity;
    private final _Attribute attribute;

    public _Attachment(_EntityClass schema, _EntityClass entity, _Attribute attribute) {
        this.entity = entity;
        this.attribute = attribute;
    }

    private _Cu item(_Cu key, _Cu value) {
        return _Cu.alloc().append(entity).append(key).append(attribute).append(value);
    }

    public void insert(_ItemSpace db, _Cu key, _Cu value) throws IOException {
        _Cu cu = item(key, value);
        db.insert(cu);
        cu.dispose();
    }

    public void delete(_ItemSpace db, _Cu key, _Cu value) throws IOException {
        _Cu cu = item(key, value);
        db.delete(cu);
        cu.dispose();
    }
}
