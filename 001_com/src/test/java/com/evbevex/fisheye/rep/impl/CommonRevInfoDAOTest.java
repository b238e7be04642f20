/*
 * Writes revisions through CommonRevInfoDAO into a new database for each test, then reads them
 * back by key and by revid, through the CommonSchema index entries, and through directory tree
 * visits. insert fills a CommonFileRevision with a fixed author, branch and line counts and links
 * it to an ancestor revid. revids walks every item under a prefix and collects the long that
 * follows the prefix.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.InfinityDbUtil;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.obfuscate.idbkexg52._Cu;
import com.evbevex.obfuscate.idbkexg52._ItemSpace;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class CommonRevInfoDAOTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private InfinityDbHandle dbh;
    private CommonRevInfoDAO dao;

    @Before
    public void setUp() throws Exception {
        File file = new File(tmp.getRoot(), "data.bin");
        InfinityDbUtil.createIfNeccessary(file);
        dbh = new InfinityDbHandle(file, 0);
        dao = new CommonRevInfoDAO(dbh, new CommonStringTables(dbh), true, true);
    }

    @After
    public void tearDown() throws Exception {
        dbh.close();
    }

    private int insert(String path, long rev, long date, int ancestor, boolean dead) throws Exception {
        CommonFileRevision r = new CommonFileRevision("rep") {};
        r.setPath(new Path(path));
        r.setRevision(Long.toString(rev));
        r.setAuthor("Joe");
        r.setComment("change " + rev);
        r.setBranch("trunk");
        r.setDate(date);
        // A dead revision is stored with no lines.
        r.setLineCount(dead ? 0 : 10);
        r.setLinesAdded(3);
        // An ancestor of -1 means the revision is added and has no link. Any other value becomes a
        // DIRECT link to that revid.
        r.setAdded(ancestor == -1);
        r.setDead(dead);
        return dao.insertNew(r, ancestor == -1 ? null : new AncestorLink(ancestor, AncestorLink.DIRECT), false);
    }

    private List<Integer> revids(_Cu prefix) throws Exception {
        _ItemSpace db = dbh.get();
        List<Integer> result = new ArrayList<Integer>();
        int pl = prefix.length();
        // Each item found under the prefix holds a revision id at position pl, just after the
        // prefix, which is what gets collected.
        while (db.next(prefix, pl)) {
            result.add((int) prefix.longAt(pl));
        }
        return result;
    }

    @Test
    public void storesLoadsAndFindsRevisions() throws Exception {
        int r1 = insert("a/b.txt", 1, 1000, -1, false);
        int r2 = insert("a/b.txt", 2, 2000, r1, false);
        dao.updateTagData(r2, Arrays.asList("REL_1"));

        assertEquals(r2, dao.getRevId(new RevInfoKey(new Path("a/b.txt"), "2")));
        // No revision 3 was stored for this path, so the lookup gives -1.
        assertEquals(-1, dao.getRevId(new RevInfoKey(new Path("a/b.txt"), "3")));
        assertEquals(new RevInfoKey(new Path("a/b.txt"), "1"), dao.getKey(r1));

        CommonFileRevision loaded = new CommonFileRevision("rep") {};
        dao.load(r2, loaded);
        assertEquals("Joe", loaded.getAuthor());
        assertEquals("change 2", loaded.getComment());
        assertEquals(2000, loaded.getDate());
        assertEquals(10, loaded.getLineCount());
        assertEquals(r1, loaded.getAncestorLink().getRevid());
        // The diff revision is the key of the ancestor revid, a/b.txt at 1.
        assertEquals(new RevInfoKey(new Path("a/b.txt"), "1"), loaded.getDiffRevision());
        assertEquals(Arrays.asList("REL_1"), loaded.getTags());
        assertFalse(loaded.isAdded());

        // The author was stored as "Joe", and the index is searched as "joe", while load still
        // returns "Joe".
        assertEquals(Arrays.asList(r1, r2), revids(_Cu.alloc().append(CommonSchema.E_AUTHOR_TO_REVID).append("joe")));
        // Only r1 was inserted with no ancestor, so only it is marked added.
        assertEquals(Arrays.asList(r1), revids(_Cu.alloc().append(CommonSchema.E_ISADDED_TO_REVID)));
        // An empty directory name under the under-dir index matches both revisions of a/b.txt.
        assertEquals(Arrays.asList(r1, r2), revids(_Cu.alloc().append(CommonSchema.E_UNDER_DIR_TO_REVID).append("")));
        // only the newest revision of a path on its branch is its head
        assertEquals(Arrays.asList(r2), revids(_Cu.alloc().append(CommonSchema.E_HEAD_IN_ANY_BRANCH_REVIDS)));

        // A second DAO on the same handle reads directory a, whose date range spans both
        // revisions, 1000 to 2000.
        CommonDirInfo dir = new CommonDirInfoDAO(dbh, new CommonStringTables(dbh), true).load(new Path("a"));
        assertEquals(1000, dir.getSubTreeDateRange().getMin());
        assertEquals(2000, dir.getSubTreeDateRange().getMax());
    }

    @Test
    public void directoryTreeShowsTheFilesAliveAtARevision() throws Exception {
        int b1 = insert("a/b.txt", 1, 1000, -1, false);
        insert("a/d/c.txt", 2, 2000, -1, false);
        insert("a/b.txt", 3, 3000, b1, true);
        insert("x.txt", 3, 3000, -1, false);

        final List<String> seen = new ArrayList<String>();
        CommonRevInfoDAO.DirectoryTreeVisitor visitor = new CommonRevInfoDAO.DirectoryTreeVisitor() {
            public void visit(long pathId, long changeSetId) throws com.evbevex.fisheye.rep.DbException {
                seen.add(dao.getPath(pathId) + "@" + changeSetId);
            }
        };
        // At change set 2 both files under a are alive, and each is reported with the change set
        // that created it.
        dao.visitDirectoryTree(new Path("a"), 2, visitor);
        assertEquals(Arrays.asList("a/b.txt@1", "a/d/c.txt@2"), seen);
        seen.clear();
        // At change set 3 b.txt is dead, so only c.txt remains. x.txt lies outside a and never
        // appears.
        dao.visitDirectoryTree(new Path("a"), 3, visitor);
        assertEquals(Arrays.asList("a/d/c.txt@2"), seen);
        // No revision with revid 99 was ever inserted.
        assertFalse(dao.exists(99));
    }
}
