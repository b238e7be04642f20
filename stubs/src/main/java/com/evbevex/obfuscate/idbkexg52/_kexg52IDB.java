/*
 * Stand-in for the file-backed database of the embedded ordered item store under
 * com.evbevex.obfuscate.idbkexg52. Not the original library: the items are held in a sorted set in
 * memory; commit() writes them all to the file (through a temporary file that then replaces it),
 * opening reads them back, and rollback() returns to what the file holds.
 */
package com.evbevex.obfuscate.idbkexg52;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.TreeSet;

public class _kexg52IDB extends _ItemSpace {
    private static final int MAGIC = 0x1DB0C001;

    private static final Comparator<char[]> ORDER = new Comparator<char[]>() {
        public int compare(char[] a, char[] b) {
            return _Cu.compare(a, a.length, b, b.length);
        }
    };

    private final File file;
    private TreeSet<char[]> items = new TreeSet<char[]>(ORDER);
    private boolean dirty;
    private boolean open = true;

    private _kexg52IDB(File file) {
        this.file = file;
    }

    /**
     * Makes a new, empty database file; an existing file is kept unless overwrite is set.
     */
    public static _kexg52IDB create(String fileName, boolean overwrite) throws IOException {
        File f = new File(fileName);
        if (f.exists() && !overwrite) {
            throw new IOException("database file already exists: " + f);
        }
        _kexg52IDB db = new _kexg52IDB(f);
        db.dirty = true;
        db.commit();
        return db;
    }

    public static _kexg52IDB open(String fileName, boolean writable) throws IOException {
        _kexg52IDB db = new _kexg52IDB(new File(fileName));
        db.load();
        return db;
    }

    private void load() throws IOException {
        TreeSet<char[]> set = new TreeSet<char[]>(ORDER);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            if (in.readInt() != MAGIC) {
                throw new IOException("not a database file: " + file);
            }
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                char[] item = new char[in.readUnsignedShort()];
                for (int j = 0; j < item.length; j++) {
                    item[j] = in.readChar();
                }
                set.add(item);
            }
        } finally {
            in.close();
        }
        items = set;
        dirty = false;
    }

    public synchronized void commit() throws IOException {
        checkOpen();
        if (!dirty) return;
        File tmp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
        try {
            out.writeInt(MAGIC);
            out.writeInt(items.size());
            for (char[] item : items) {
                out.writeShort(item.length);
                for (char c : item) {
                    out.writeChar(c);
                }
            }
        } finally {
            out.close();
        }
        if (file.exists() && !file.delete() || !tmp.renameTo(file)) {
            throw new IOException("unable to replace " + file);
        }
        dirty = false;
    }

    /**
     * Drops every change since the last commit.
     */
    public synchronized void rollback() throws IOException {
        checkOpen();
        if (dirty) load();
    }

    /**
     * Uncommitted changes are lost.
     */
    public synchronized void close() {
        open = false;
        items = new TreeSet<char[]>(ORDER);
    }

    public synchronized boolean isOpen() {
        return open;
    }

    private void checkOpen() throws IOException {
        if (!open) throw new IOException("database closed: " + file);
    }

    public synchronized int move(_Cu cu, int pl, boolean isFirst, boolean isForwards, boolean isLazy) throws IOException {
        checkOpen();
        char[] key = cu.toChars();
        boolean fromEnd = key.length == pl && (isFirst || pl == 0);
        char[] found;
        if (isForwards) {
            found = isFirst ? items.ceiling(key) : items.higher(key);
        } else if (fromEnd) {
            _Cu end = _Cu.alloc(cu).appendInfinity();
            found = items.lower(end.toChars());
            end.dispose();
        } else {
            found = isFirst ? items.floor(key) : items.lower(key);
        }
        if (found == null || !cu.startsWith(found, pl)) {
            return -1;
        }
        int same = pl;
        while (same < key.length && same < found.length && key[same] == found[same]) same++;
        cu.set(found);
        return same;
    }

    public synchronized boolean exists(_Cu cu) throws IOException {
        checkOpen();
        return items.contains(cu.toChars());
    }

    public synchronized void insert(_Cu cu) throws IOException {
        checkOpen();
        if (cu.length() > MAX_ITEM_LENGTH) {
            throw new IOException("item too long: " + cu.length());
        }
        dirty |= items.add(cu.toChars());
    }

    public synchronized void delete(_Cu cu) throws IOException {
        checkOpen();
        dirty |= items.remove(cu.toChars());
    }
}
