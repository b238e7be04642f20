package com.evbevex.fisheye.cvsrep;

import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.io.BufferedRandomAccessInputStream;
import com.evbevex.fisheye.io.FilePointerStream;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.io.LineReader;
import com.evbevex.fisheye.io.StreamLineReader;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.AbstractMultiMap;
import com.evbevex.fisheye.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;

/**
 * Represents all the revisions of a file.
 * The points are revisions, the edges represent the transition from one revision to the next.
 * Each edge stores the additions and removals required to migrate from the from node to the to node.
 */
public class ChangeTree {
    /**
     * Revision-Edge mapping.
     */
    private final Map<RevisionEdge, ChunkList> mEdgeMap = new HashMap<RevisionEdge, ChunkList>();

    /**
     * Outgoing edge key map.
     */
    private final AbstractMultiMap<Revision, RevisionEdge, Set<RevisionEdge>> mFromEdgeMap =

            new AbstractMultiMap<Revision, RevisionEdge, Set<RevisionEdge>>() {
                protected Map<Revision, Set<RevisionEdge>> getMapInstance() {
                    return new HashMap<Revision, Set<RevisionEdge>>();
                }

                @Override
                protected Set<RevisionEdge> getCollectionInstance() {
                    return new HashSet<RevisionEdge>();
                }
            };

    /**
     * Line count as at the head revision.
     */
    private int mHeadLines = 0;
    /**
     * Number of bytes in all lines as at the head revision.
     */
    private int mHeadBytes = 0;

    /**
     * Revision that will be the basis for the change tree.
     * This is the last revision in the revision tree.
     */
    private Revision mHeadRev;

    private final List<FileChunk> headText = new ArrayList<FileChunk>();
    
    private final File fileSystemFile;
    private final Charset charSet;
    private BufferedRandomAccessInputStream fileStream;

    /**
     * Extends Throwable directly, so a catch of Exception does not catch it; callers must catch it
     * by name.
     */
    public class DiffTextException extends Throwable {

        public DiffTextException(String message) {
            super(message);
        }
    }

    /**
     * Per-revision results of postProcess. Equality and hash use only the revision, so two nodes
     * for one revision are equal whatever their counts.
     */
    public static class Node {
        private final Revision mRevision;
        private int mLineCount;
        private int mLinesAdded;
        private int mLinesRemoved;
        private Revision mAncestor;
        private List<Hunk> hunks;

        public Node(Revision aRevision) {
            mRevision = aRevision;
        }

        public Revision getRevision() {
            return mRevision;
        }

        public int getLineCount() {
            return mLineCount;
        }

        void setLineCount(int aLineCount) {
            mLineCount = aLineCount;
        }

        void setLineCounts(int added, int removed) {
            mLinesAdded = added;
            mLinesRemoved = removed;
        }

        public int getLinesAdded() {
            return mLinesAdded;
        }

        public int getLinesRemoved() {
            return mLinesRemoved;
        }

        public Revision getAncestor() {
            return mAncestor;
        }

        void setAncestor(Revision aAncestor) {
            mAncestor = aAncestor;
        }

        @Override
        public int hashCode() {
            return mRevision.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Node)) return false;

            Node node = (Node) o;

            if (!mRevision.equals(node.mRevision)) return false;

            return true;
        }

        public void setHunks(List<Hunk> hunks) {
            this.hunks = hunks;
        }

        public List<Hunk> getHunks() {
            return hunks;
        }

        /**
         * For debugging
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("Revision ").append(mRevision == null ? "null" : mRevision);
            sb.append(", ancestor ").append(mAncestor == null ? "null" : mAncestor);
            sb.append(", linecount ").append(mLineCount);
            sb.append(", added ").append(mLinesAdded);
            sb.append(", removed ").append(mLinesRemoved);
            sb.append(", diff hunks ").append(hunks == null ? "null" : hunks);
            return sb.toString();
        }
    }

    /**
     * Map of Node objects for every node in the tree.
     */
    private final Map<Revision, Node> mNodes = new HashMap<Revision, Node>();

    public ChangeTree(File fileSystemFile, Charset charSet) {
        this.fileSystemFile = fileSystemFile;
        this.charSet = charSet;
    }

    /**
     * Returns the chain from the root down to aRev, oldest first. Every ancestor reached must have
     * been registered with addRevision, or getNode returns null and this fails.
     */
    public List<Revision> getAncestors(Revision aRev) {
        List<Revision> ancestors = new LinkedList<Revision>();
        {
            Revision rev = aRev;
            while (rev != null) {
                ancestors.add(0, rev);
                Node nd = getNode(rev);
                rev = nd.getAncestor();
            }
        }
        return ancestors;
    }

    void addRevision(Revision aRev) {
        Node node = new Node(aRev);
        mNodes.put(aRev, node);
    }

    void setupAncestor(Revision aDescendant, Revision aAncestor) {
        Node node = getNode(aDescendant);
        node.setAncestor(aAncestor);
    }

    /**
     * The edge is recorded even when in is null, so path finding can still cross it; it then
     * carries an empty chunk list and changes nothing.
     */
    void setDeltaText(Revision aFrom, Revision aTo, FilePointerStream in) throws IOException {
        final RevisionEdge edge = new RevisionEdge(aFrom, aTo);
        final ChunkList chunks = new ChunkList();
        mEdgeMap.put(edge, chunks);
        mFromEdgeMap.add(aFrom, edge);

        if (in != null) {
            DiffParser diffParser = new DiffParser(in);
            diffParser.parseHunks(new DiffParser.DiffListener() {
                public void delete(int line, int count) {
                    chunks.addDelete(line, count);
                }

                public void startAdd(int line, int count) {
                    chunks.addAdd(line, count);
                }

                public void addLine(StringFileChunk line, int lineNumber) {
                    chunks.addLine(line.getFileChunk());
                }
            });
        }
    }

    /**
     * Counts are reset only when text is given. With a null stream the head revision is still set
     * but stays at zero lines.
     */
    void setHeadText(Revision aRevision, FilePointerStream aIn) throws IOException {
        mHeadRev = aRevision;
        if (aIn != null) {
            StreamLineReader lr = new StreamLineReader(LineReader.Mode.MODE_UNIX, aIn);
            mHeadLines = 0;
            mHeadBytes = 0;
            StringFileChunk ln;
            while ((ln = lr.readLineWithOffsets()) != null) {
                headText.add(ln.getFileChunk());
                mHeadLines++;
                // Adds the length of the line text, not of its file chunk.
                mHeadBytes += ln.getText().length();
            }
        }
    }

    public Node getNode(Revision aRev) {
        return mNodes.get(aRev);
    }

    public ChunkList getChange(RevisionEdge edge) {
        return mEdgeMap.get(edge);
    }

    public int getHeadBytes() {
        return mHeadBytes;
    }

    /**
     * @param revMap - Map of cvs revisions to fisheye revisions
     */
    void postProcess(Map<Revision, RcsRevisionInfo> revMap) {
        // postProcess leaves every node at its defaults in this case, so RcsRevisionInfo values
        // stay untouched.
        if (mHeadRev == null) {
            //no head text means that file is dead
            return;
        }

        // Line counts must be known for every node before the loop below reads them.
        computeLines(mHeadRev, mHeadLines);

        //compute lines for each revision
        for (Map.Entry<Revision, RcsRevisionInfo> entry : revMap.entrySet()) {
            Revision rev = entry.getKey();
            RcsRevisionInfo revInfo = entry.getValue();
            final Node node = getNode(rev);
            revInfo.setLineCount(node.getLineCount());
            Revision ancestorRev = node.getAncestor();
            if (ancestorRev != null) {
                RevisionEdge edge = new RevisionEdge(ancestorRev, rev);
                // Only one direction of each edge is stored. If it runs from rev to its ancestor,
                // processEdge put the stats on the ancestor's node, so added and removed are
                // swapped and the hunks reversed.
                if (!mEdgeMap.containsKey(edge)) { //reverse the edge..
                    final Node ancNode = getNode(ancestorRev);
                    revInfo.setLinesChanged(ancNode.getLinesRemoved(), ancNode.getLinesAdded(), reverseHunks(ancNode.getHunks()));
                } else {
                    revInfo.setLinesChanged(node.getLinesAdded(), node.getLinesRemoved(), node.getHunks());
                }
            } else {
                // A root revision counts its whole text as one add hunk from line 1.
                List<Hunk> hunks = new ArrayList<Hunk>();
                hunks.add(Hunk.createAddHunk(1, 1, node.getLineCount()));
                revInfo.setLinesChanged(node.getLineCount(), 0, hunks);
            }
        }

        //compute added/removed for each revision
        for (RcsRevisionInfo revisionInfo : revMap.values()) {
            RcsRevisionInfo ancestor = revisionInfo.getAncestor();
            if (revisionInfo.isDead()) {
                //setup dead revision
                int oldLineCount = revisionInfo.getLineCount();
                revisionInfo.setLineCount(0);
                if (ancestor == null) {
                    revisionInfo.setLinesChanged(0, 0, Hunk.emptyList());
                } else {
                    List<Hunk> hunks = new ArrayList<Hunk>();
                    hunks.add(Hunk.createDeleteHunk(1, 1, oldLineCount));
                    revisionInfo.setLinesChanged(0, oldLineCount, hunks);
                }
            } else if (ancestor != null && ancestor.isDead()) {
                //if revision is being created over a dead one..
                List<Hunk> hunks = new ArrayList<Hunk>();
                hunks.add(Hunk.createAddHunk(1, 1, revisionInfo.getLineCount()));
                revisionInfo.setLinesChanged(revisionInfo.getLineCount(), 0, hunks);
            }
        }
    }

    private List<Hunk> reverseHunks(List<Hunk> hunks) {
        List<Hunk> revHunks = new ArrayList<Hunk>();
        for (Hunk hunk : hunks) {
            revHunks.add(hunk.getReverse());
        }
        return revHunks;
    }

    /**
     * Breadth-first walk from the head along stored edges. Each target's line count comes from its
     * source's, so a node must be dequeued only after its source is done.
     */
    private void computeLines(Revision aStartRevision, int aStartLines) {
        LinkedList<Node> nodesToProcess = new LinkedList<Node>();
        Node startNode = getNode(aStartRevision);
        startNode.setLineCount(aStartLines);
        nodesToProcess.addFirst(startNode);
        while (!nodesToProcess.isEmpty()) {
            Node fromNode = nodesToProcess.removeFirst();
            //compute line count for descendant nodes from outgoing edges
            Revision fromRev = fromNode.getRevision();
            final Set<RevisionEdge> edges = mFromEdgeMap.get(fromRev);
            if (edges != null) {
                for (RevisionEdge edge : edges) {
                    Node toNode = processEdge(edge, fromNode);
                    nodesToProcess.addLast(toNode);
                }
            }
        }
    }

    /**
     * Calculate next edge in tree of hunks.
     *
     * @param edge     RevisionEdge to process
     * @param fromNode Node the edge is from
     * @return Node that was calculated.
     */
    public Node processEdge(RevisionEdge edge, Node fromNode) {
        final List<Hunk> hunks = new ArrayList<Hunk>();
        //need to join hunks and account for changing offsets
        final Chunk[] listAry = mEdgeMap.get(edge).asArray();
        final Chunk[] chunks = listAry;
        Arrays.sort(chunks, new Chunk.ChunkComparer());
        boolean skip = false;
        int addShift = 0;
        int remShift = 0;
        for (int i = 0; i < chunks.length; i++) {
            if (skip) {
                skip = false;
                continue;
            }
            final Chunk chunk = chunks[i];
            int line = chunk.getLine();
            // Chunk lines are in source-revision numbering; the shifts convert them to target
            // numbering. Example: after deleting 2 lines and adding 3 earlier, source line 10
            // becomes 11.
            int origLine = line + addShift - remShift;
            int count = chunk.getCount();
            // A delete and add at the same line form one change hunk, and the add is skipped on
            // the next pass.
            if (i < chunks.length - 1
                    && chunks[i + 1].getLine() == line) //current is remove & next is add
            {
                final Chunk next = chunks[i + 1];
                skip = true;
                hunks.add(new Hunk(line, origLine, count, next.getCount()));
                remShift += count;
                addShift += next.getCount();
            } else if (chunk.isDelete() && i < chunks.length - 1
                    && (chunks[i + 1].getLine() >= line && chunks[i + 1].getLine() < line + count)) //current is delete & part of next is add
            {
                final Chunk next = chunks[i + 1];
                skip = true;
                hunks.add(new Hunk(line, origLine, count, next.getCount()));
                remShift += count;
                addShift += next.getCount();
            } else if (chunk.isAdd()) {
                // An add chunk's line is the line after which text goes in, so the hunk starts one
                // line later.
                hunks.add(Hunk.createAddHunk(line + 1, origLine + 1, count));
                addShift += count;
            } else if (chunk.isDelete()) {
                hunks.add(Hunk.createDeleteHunk(line, origLine, count));
                remShift += count;
            }
        }

        // Example: 10 lines, delete 2 at line 3 and add 3 there gives 10 + 3 - 2 = 11.
        int nextCount = fromNode.getLineCount() + addShift - remShift;

        // The edge target must already have a node from addRevision.
        Node toNode = getNode(edge.getTo());
        toNode.setLineCounts(addShift, remShift);
        toNode.setLineCount(nextCount);
        toNode.setHunks(hunks);
        return toNode;
    }

    /**
     * Counts edges that lead away from rev in revision order: stored from rev to a greater
     * revision, or from a greater revision back to rev.
     */
    public int getNumberOfChildren(Revision rev) {
        int count = 0;
        for (RevisionEdge key : mEdgeMap.keySet()) {
            Revision from = key.getFrom();
            Revision to = key.getTo();
            int deltaRevComp = to.compareTo(from);
            if ((rev.equals(from) && deltaRevComp > 0) || (rev.equals(to) && deltaRevComp < 0)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Pulls text of a revision back out of the tree.
     *
     * @param targetRev cvs Revision to retrieve complete text for
     * @return List<Strings>
     * @throws DiffTextException copying from the head revision to the specified revision failed.
     */
    public List<FileChunk> getRevisionText(Revision targetRev) throws DiffTextException {
        // Works on a copy so headText is never changed. Requires setHeadText to have been called,
        // since mHeadRev is dereferenced.
        final List<FileChunk> lines = new ArrayList<FileChunk>(headText);
        if (!mHeadRev.equals(targetRev)) {
            //work from head up to targetRev
            List<RevisionEdge> edgeList = getEdgeList(targetRev, mHeadRev);
            for (RevisionEdge key : edgeList) {
                applyChunklist(lines, key);
            }
        }
        return lines;
    }

    /**
     * Applies one edge's chunks to lines in place and returns the removed lines in removal order.
     */
    private List<FileChunk> applyChunklist(final List<FileChunk> lines, RevisionEdge key) {
        final ChunkList chunkList = mEdgeMap.get(key);
        final List<FileChunk> deletedLines = new ArrayList<FileChunk>();
        chunkList.applyHunksToSpans(new LineInfoListener() {

            public void addLines(int offset, Chunk chunk) {
                // Inserts after source line chunk.getLine(); offset already includes the +1 for
                // adds and the net shift from earlier chunks. Example: after deleting 2 lines,
                // offset is -2 + 1, so an add at line 5 goes in at index 3.
                lines.addAll(offset + chunk.getLine() - 1, chunk.getText());
            }

            public void removeLines(int offset, Chunk chunk) {
                // Converts the 1-based line to a 0-based index shifted by earlier chunks.
                final int line = chunk.getLine() + offset - 1;
                final List<FileChunk> sublist = lines.subList(line, line + chunk.getCount());
                deletedLines.addAll(sublist);
                sublist.clear();
            }
        }, false);
        return deletedLines;
    }

    /**
     * Calculates the text added in and removed from a specific revision.
     *
     * @param rev RcsRevisionInfo - Revision in question.
     * @return Set{added} - Set added to by this revision,
     *         Set{removed} - Set removed from by this revision
     */
    @SuppressWarnings({"CollectionWithoutInitialCapacity"})
    public Pair<Set<FileChunk>, Set<FileChunk>> getDiffText(RcsRevisionInfo rev) throws DiffTextException {
        // TreeSets need FileChunk to be Comparable and merge chunks that compare equal.
        final SortedSet<FileChunk> added = new TreeSet<FileChunk>();
        final SortedSet<FileChunk> removed = new TreeSet<FileChunk>();

        if (rev.getAncestor() == null) {
            //if this is first revision then the added lines are those in the revision
            final List<FileChunk> co = getRevisionText(rev.getCvsRevision()); //lines now
            added.addAll(co);
        } else {
            RevisionEdge edgeKey = new RevisionEdge(rev.getAncestor().getCvsRevision(), rev.getCvsRevision());
            final RevisionEdge reverseKey = edgeKey.getReverse();
            RevisionEdge useKey;
            final boolean reverse;
            if (mEdgeMap.containsKey(edgeKey)) {
                //edge exists so we just need to apply chunks to ancestor to get revision
                useKey = edgeKey;
                reverse = false;
            } else if (mEdgeMap.containsKey(reverseKey)) {
                //edge doesn't exists so we need to apply reverse chunks
                useKey = reverseKey;
                reverse = true;
            } else {
                //edge is non existent so return empty sets
                return new Pair<Set<FileChunk>, Set<FileChunk>>(added, removed);
            }

            // Rebuilds the edge's source text, then replays the edge to find the deleted lines.
            // For a reversed edge the source is this revision, so its deletions are this
            // revision's additions.
            final List<FileChunk> co = getRevisionText(useKey.getFrom());
            final List<FileChunk> deletedLines = applyChunklist(co, useKey);
            if (reverse) {
                added.addAll(deletedLines);
                removed.addAll(mEdgeMap.get(useKey).getAddedLines());
            } else {
                removed.addAll(deletedLines);
                added.addAll(mEdgeMap.get(useKey).getAddedLines());
            }
        }
        return new Pair<Set<FileChunk>, Set<FileChunk>>(added, removed);
    }

    /**
     * Calculate the outgoing edges to get from startRev to targetRev.
     *
     * @param targetRev cvs Revision to move to
     * @param startRev  the revision to start from
     * @return the list of outgoing edges to move to the target revision
     * @throws DiffTextException when there is a problem getting an edge to move to
     */
    protected List<RevisionEdge> getEdgeList(Revision targetRev, Revision startRev)
            throws DiffTextException {
        //done if the target is the current rev
        if (targetRev.equals(startRev)) {
            return Collections.emptyList();
        }
        // Edges are collected in the order they must be applied, starting at startRev.
        Stack<RevisionEdge> ret = new Stack<RevisionEdge>();

        //move up to a common branchpoint
        List<RevisionEdge> branchEdges = getBranchEdges(targetRev);
        Revision commonEnd = startRev;

        // For each branch from the lowest up, walk along the current branch to the branch point,
        // then take the edge onto the next branch.
        for (RevisionEdge branchEdge : branchEdges) {
            Revision edgeStart = branchEdge.getFrom();
            ret.addAll(getEdgesListOnSameBranch(edgeStart, commonEnd));
            ret.add(branchEdge);
            commonEnd = branchEdge.getTo();
        }
        //we now have a commonEnd that is on the same branch as the target rev so just walk up the branch
        ret.addAll(getEdgesListOnSameBranch(targetRev, commonEnd));

        return ret;
    }

    /**
     * Gets a list of edges to move from the startRev to the target rev. The edges are assumed to be on the same branch,
     * i.e. minor num must be the same between the two revs.
     *
     * @param targetRev Revision to move to
     * @param startRev  Start Revision to move from
     * @return List of edges in order from startRev to targetRev
     * @throws DiffTextException when a edge can't be found.
     */
    private List<RevisionEdge> getEdgesListOnSameBranch(Revision targetRev, Revision startRev)
            throws DiffTextException {
        Stack<RevisionEdge> ret = new Stack<RevisionEdge>();
        Revision currentRevision = startRev;
        while (currentRevision != null && !currentRevision.equals(targetRev)) {
            RevisionEdge toEdge = null;
            Set<RevisionEdge> fromRev = mFromEdgeMap.get(currentRevision);
            for (RevisionEdge outgoingEdge : fromRev) {
                // Stays on the current branch by taking an edge whose target has the same number
                // count; if several match, the last in set iteration order wins.
                if (currentRevision.getNumCount() == outgoingEdge.getTo().getNumCount()) {
                    toEdge = outgoingEdge;
                }
            }
            if (toEdge == null) {
                throw new DiffTextException("Failed to find path from " + startRev + " to " + targetRev);
            }
            ret.add(toEdge);
            currentRevision = toEdge.getTo();
        }

        return ret;
    }

    /**
     * Iterates up the numbered revisions getting the branch edges used to get to the target rev.
     *
     * @param targetRev Revision to get branch edges for
     * @return List of edges in order from lowest branch up
     * @throws DiffTextException there is an error
     */
    private List<RevisionEdge> getBranchEdges(Revision targetRev)
            throws DiffTextException {
        List<RevisionEdge> ret = new LinkedList<RevisionEdge>();
        Revision to = targetRev;
        Revision from = to.getBranchPointRevision();
        // Climbs through branch points until a revision is its own branch point or its branch
        // point has a number count of one or less.
        while (!to.equals(from) && from.getNumCount() > 1) {
            final RevisionEdge branchEdge = getBranchEdge(from, to);
            if (branchEdge == null) {
                throw new DiffTextException(
                        "Error getting branch edges for " + targetRev
                                + " in file " + fileSystemFile + ", partial list: " + ret);
            }
            // Prepending keeps the edges ordered from the lowest branch up.
            ret.add(0, branchEdge);
            to = from;
            from = to.getBranchPointRevision();
        }
        return ret;
    }

    public RevisionEdge getBranchEdge(Revision fromRev, Revision toRev) throws DiffTextException {
        Set<RevisionEdge> outgoingEdges = mFromEdgeMap.get(fromRev);
        for (RevisionEdge outgoingEdge : outgoingEdges) {
            final Revision to = outgoingEdge.getTo();
            final int commonPrefixCount = to.commonPrefixCount(toRev);
            // Picks the edge whose target shares more leading numbers with toRev than fromRev has
            // in all, which is the edge into toRev's branch.
            if (commonPrefixCount >= fromRev.getNumCount() + 1) {
                return outgoingEdge;
            }
        }
        throw new DiffTextException(
                "Count not find path to " + toRev + " from branchpoint " + fromRev + " in file " + fileSystemFile
                        + ": " + mFromEdgeMap.get(fromRev));
    }

    /**
     * Opens the file once; later calls reuse the open stream. On failure it returns false and
     * leaves the stream null, so getReader then returns null.
     */
    public boolean initFileStream() {
        try {
            if (fileStream == null) fileStream = new BufferedRandomAccessInputStream(fileSystemFile);
            return true;
        } catch (Exception ex) {
            Logs.APP_LOG.debug("Error creating ChangetTree BufferedRandomAccessInputStream", ex);
            fileStream = null;
            return false;
        }
    }

    public void closeFileStream() {
        IOHelper.close(fileStream);
    }

    public Reader getRevisionReader(Revision cvsRevision) throws DiffTextException {
        List<FileChunk> linesList = getRevisionText(cvsRevision);
        return getReader(linesList);
    }

    public Reader getHeadTextReader() {
        return getReader(headText);
    }

    /**
     * Used when viewing all diffs for a file.
     *
     * @param revisions RcsRevisionInfo list for which to constuct readers
     * @return List - List of constructed DiffTextReaders
     */
    public List<DiffTextReaders> getNewDiffTextReaders(Collection<RcsRevisionInfo> revisions) {
        final List<DiffTextReaders> readers = new ArrayList<DiffTextReaders>();
        // Only newly added revisions are processed. A failure is logged and that revision skipped,
        // so one bad revision does not stop the rest.
        for (RcsRevisionInfo rev : revisions) {
            //get diff between revision info
            if (rev.isNewlyAdded()) {
                try {
                    final Pair<Set<FileChunk>, Set<FileChunk>> addRem = getDiffText(rev);
                    final DiffTextReaders diffTextReaders = new DiffTextReaders(rev);
                    readers.add(diffTextReaders);
                    diffTextReaders.setAdded(getReader(addRem.getFirst()));
                    diffTextReaders.setRemoved(getReader(addRem.getSecond()));
                } catch (DiffTextException ex) {
                    Logs.APP_LOG.error("Error calculating diff text for " + rev + " in file " + fileSystemFile, ex);
                }
            }
        }

        return readers;
    }

    /**
     * Returns null for a null or empty list or when no stream is open; callers must allow null
     * readers.
     */
    private RevisionTextReader getReader(Collection<FileChunk> linesList) {
        if (linesList != null && !linesList.isEmpty()) {
            if (fileStream != null) {
                return new RevisionTextReader(linesList, fileStream, charSet);
            }
        }
        return null;
    }

    public static class DiffTextReaders {
        private Reader added;
        private Reader removed;
        private final RcsRevisionInfo rev;

        public DiffTextReaders(RcsRevisionInfo rev) {
            this.rev = rev;
        }

        public void setAdded(RevisionTextReader added) {
            this.added = added;
        }

        public void setRemoved(RevisionTextReader removed) {
            this.removed = removed;
        }

        public Reader getAdded() {
            return added;
        }

        public Reader getRemoved() {
            return removed;
        }

        public RcsRevisionInfo getRev() {
            return rev;
        }
    }
}
