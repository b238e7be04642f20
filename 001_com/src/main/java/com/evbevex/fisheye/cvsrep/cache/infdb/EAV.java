/*
 * Declares the entity classes, numbered 1300 to 1307, and the A_KEY attribute under which the CVS
 * cache stores its records. DirInfoEAV and FileHistEAV key their entities by these, and
 * RepositoryIndex walks CHANGESET_ID_DB.
 */
package com.evbevex.fisheye.cvsrep.cache.infdb;

import com.evbevex.obfuscate.idbkexg52._Attribute;
import com.evbevex.obfuscate.idbkexg52._EntityClass;

/**
 * Entity classes and attributes of the CVS revision-info cache.
 */
public class EAV {
    public static final _EntityClass SCHEMA = new _EntityClass(1300);
    public static final _EntityClass PROP_STORE = new _EntityClass(1301);
    public static final _EntityClass CHANGESET_ID_DB = new _EntityClass(1302);
    public static final _EntityClass E_CSID_TO_REVID = new _EntityClass(1303);
    public static final _EntityClass E_ISCSMARKER_TO_REVID = new _EntityClass(1304);
    public static final _EntityClass E_CSTODO_TO_REVID = new _EntityClass(1305);
    public static final _EntityClass DIR_INFO = new _EntityClass(1306);
    public static final _EntityClass FILE_HIST = new _EntityClass(1307);
    public static final _Attribute A_KEY = new _Attribute(0x3F0L);
}
