/*
 * Stand-in for the cursor (item buffer) of the embedded ordered item store that the code reaches
 * under com.evbevex.obfuscate.idbkexg52. Not the original library: a plain, working replacement
 * written from its callers.
 *
 * An item is a sequence of typed components held as chars. Each component starts with its type
 * code; the encoding is chosen so that comparing two items char by char (unsigned) orders them
 * component by component: first by type code, then by value (longs signed, strings by chars,
 * shorter before longer). Offsets and lengths are counted in chars.
 */
package com.evbevex.obfuscate.idbkexg52;

import java.util.ArrayList;
import java.util.List;

public final class _Cu implements Comparable<_Cu> {
    static final char T_FALSE = 2;
    static final char T_TRUE = 3;
    static final char T_LONG = 7;
    static final char T_STRING = 9;
    static final char T_ENTITY = 20;
    static final char T_ATTRIBUTE = 21;
    static final char T_INFINITY = 0xFFFF;

    private static int poolSize = 50;
    private static final List<_Cu> pool = new ArrayList<_Cu>();

    char[] buf;
    int len;

    private _Cu() {
        buf = new char[32];
    }

    public static _Cu alloc() {
        synchronized (pool) {
            if (!pool.isEmpty()) {
                return pool.remove(pool.size() - 1);
            }
        }
        return new _Cu();
    }

    public static _Cu alloc(_Cu cu) {
        return alloc().append(cu);
    }

    public static _Cu alloc(long l) {
        return alloc().append(l);
    }

    /**
     * Most cursors kept for reuse after dispose(); 0 keeps none.
     */
    public static void setPoolSize(int size) {
        synchronized (pool) {
            poolSize = size;
            while (pool.size() > poolSize) {
                pool.remove(pool.size() - 1);
            }
        }
    }

    public void dispose() {
        len = 0;
        synchronized (pool) {
            if (pool.size() < poolSize) {
                pool.add(this);
            }
        }
    }

    static _Cu wrap(char[] item) {
        _Cu cu = new _Cu();
        cu.buf = item.clone();
        cu.len = item.length;
        return cu;
    }

    char[] toChars() {
        char[] c = new char[len];
        System.arraycopy(buf, 0, c, 0, len);
        return c;
    }

    void set(char[] item) {
        len = 0;
        put(item, 0, item.length);
    }

    private void ensure(int n) {
        if (len + n > buf.length) {
            char[] nb = new char[Math.max(buf.length * 2, len + n)];
            System.arraycopy(buf, 0, nb, 0, len);
            buf = nb;
        }
    }

    private void put(char c) {
        ensure(1);
        buf[len++] = c;
    }

    private void put(char[] c, int off, int n) {
        ensure(n);
        System.arraycopy(c, off, buf, len, n);
        len += n;
    }

    private void putLong(char type, long v) {
        put(type);
        v ^= Long.MIN_VALUE;
        put((char) (v >>> 48));
        put((char) (v >>> 32));
        put((char) (v >>> 16));
        put((char) v);
    }

    private long getLong(char type, int off) {
        if (off + 5 > len || buf[off] != type) {
            throw new IllegalStateException("no component of type " + (int) type + " at " + off);
        }
        long v = ((long) buf[off + 1] << 48) | ((long) buf[off + 2] << 32) | ((long) buf[off + 3] << 16) | buf[off + 4];
        return v ^ Long.MIN_VALUE;
    }

    public int length() {
        return len;
    }

    public void setLength(int length) {
        if (length < 0 || length > len) {
            throw new IllegalArgumentException("length " + length + " outside 0.." + len);
        }
        len = length;
    }

    public _Cu clear() {
        len = 0;
        return this;
    }

    public _Cu append(long l) {
        putLong(T_LONG, l);
        return this;
    }

    public _Cu append(boolean b) {
        put(b ? T_TRUE : T_FALSE);
        return this;
    }

    /**
     * Chars 0 and 1 are escaped so that the terminating 0 sorts a string before its extensions.
     */
    public _Cu append(String s) {
        put(T_STRING);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 2) {
                put((char) 1);
                put((char) (c + 1));
            } else {
                put(c);
            }
        }
        put((char) 0);
        return this;
    }


    public _Cu append(_EntityClass e) {
        putLong(T_ENTITY, e.getId());
        return this;
    }

    public _Cu append(_Attribute a) {
        putLong(T_ATTRIBUTE, a.getId());
        return this;
    }

    public _Cu append(_Cu cu) {
        return append(cu, 0);
    }

    /**
     * Appends the components of cu from offset off to its end.
     */
    public _Cu append(_Cu cu, int off) {
        put(cu.buf, off, cu.len - off);
        return this;
    }

    /**
     * A component that sorts after every other component.
     */
    public _Cu appendInfinity() {
        put(T_INFINITY);
        return this;
    }

    public int typeAt(int off) {
        return buf[off];
    }

    public long longAt(int off) {
        return getLong(T_LONG, off);
    }

    public boolean booleanAt(int off) {
        if (buf[off] == T_TRUE) return true;
        if (buf[off] == T_FALSE) return false;
        throw new IllegalStateException("no boolean at " + off);
    }

    public String stringAt(int off) {
        if (buf[off] != T_STRING) {
            throw new IllegalStateException("no string at " + off);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = off + 1; buf[i] != 0; i++) {
            char c = buf[i];
            if (c == 1) {
                c = (char) (buf[++i] - 1);
            }
            sb.append(c);
        }
        return sb.toString();
    }




    public int skipLong(int off) {
        getLong(T_LONG, off);
        return off + 5;
    }

    public int skipBoolean(int off) {
        booleanAt(off);
        return off + 1;
    }

    public int skipAttribute(int off) {
        getLong(T_ATTRIBUTE, off);
        return off + 5;
    }


    /**
     * Offset just past the component that starts at off, whatever its type.
     */
    private int skipComponent(int off) {
        switch (buf[off]) {
            case T_FALSE:
            case T_TRUE:
            case T_INFINITY:
                return off + 1;
            case T_LONG:
            case T_ENTITY:
            case T_ATTRIBUTE:
                return off + 5;
            case T_STRING:
                int i = off + 1;
                while (buf[i] != 0) {
                    i += buf[i] == 1 ? 2 : 1;
                }
                return i + 1;
            default:
                throw new IllegalStateException("unknown component type " + (int) buf[off] + " at " + off);
        }
    }

    /**
     * Moves cu past every item that starts with its first pl chars plus its current suffix, so a
     * forward search from here lands on the next larger suffix.
     */
    public void incrementSuffix(int pl) {
        if (pl > len) throw new IllegalArgumentException("pl " + pl + " > length " + len);
        appendInfinity();
    }

    /**
     * Backward counterpart of incrementSuffix. Every item that starts with cu already sorts at or
     * after cu, so a backward search that excludes cu itself lands on the next smaller suffix and cu
     * stays as it is.
     */
    public void decrementSuffix(int pl) {
        if (pl > len) throw new IllegalArgumentException("pl " + pl + " > length " + len);
    }

    boolean startsWith(char[] item, int pl) {
        if (item.length < pl) return false;
        for (int i = 0; i < pl; i++) {
            if (item[i] != buf[i]) return false;
        }
        return true;
    }

    static int compare(char[] a, int alen, char[] b, int blen) {
        int n = Math.min(alen, blen);
        for (int i = 0; i < n; i++) {
            if (a[i] != b[i]) return a[i] < b[i] ? -1 : 1;
        }
        return alen - blen;
    }

    public int compareTo(_Cu o) {
        return compare(buf, len, o.buf, o.len);
    }

    public boolean equals(Object o) {
        return o instanceof _Cu && compareTo((_Cu) o) == 0;
    }

    public int hashCode() {
        int h = 1;
        for (int i = 0; i < len; i++) h = 31 * h + buf[i];
        return h;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        int off = 0;
        while (off < len) {
            if (off > 0) sb.append(' ');
            switch (buf[off]) {
                case T_FALSE: case T_TRUE: sb.append(booleanAt(off)); break;
                case T_LONG: sb.append(longAt(off)); break;
                case T_STRING: sb.append('"').append(stringAt(off)).append('"'); break;
                case T_ENTITY: sb.append("E").append(getLong(T_ENTITY, off)); break;
                case T_ATTRIBUTE: sb.append("A").append(getLong(T_ATTRIBUTE, off)); break;
                case T_INFINITY: sb.append("Infinity"); break;
                default: sb.append('?'); return sb.append(']').toString();
            }
            off = skipComponent(off);
        }
        return sb.append(']').toString();
    }
}
