/*
 * Builds one quick-search result (a changeset, filerevision, path, branch or tag) from a Lucene
 * document, a FileRevision or another match, keeping each field's raw text beside an HTML version
 * in which search terms are wrapped in highlight spans. Constructors fill rawFields through addRaw
 * and formattedFields through addKeywordField or matchStoredText. For filerevision documents,
 * unstored text fields are rebuilt from term position vectors and up to three highlighted
 * fragments per field go into formattedMultiFields. A changeset collects filerevision children
 * keyed by revid through addFileRevision, and duplicates are merged field by field. Getters fall
 * back to "" for a missing raw value and to the HTML-encoded raw value when nothing was
 * highlighted.
 */
package com.evbevex.fisheye.search.quicksearch2;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.util.MultiMap;
import com.evbevex.fisheye.web.tags.ExpressionUtil;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermFreqVector;
import org.apache.lucene.index.TermPositionVector;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.Formatter;
import org.apache.lucene.search.highlight.Highlighter2;
import org.apache.lucene.search.highlight.NullFragmenter2;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleFragmenter2;
import org.apache.lucene.search.highlight.SimpleHTMLEncoder2;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter2;
import org.apache.lucene.search.highlight.StoredTokenStream;
import org.apache.lucene.search.highlight.TokenSources2;
import org.apache.lucene.search.highlight.WeightedTerm;

/**
 * Contains formatted and unformatted value strings for a single search result match.
 * Also stores a list of hits to individual files found within another search match,
 * as well as a list of all paths in this match.
 */
public final class QuickSearchMatch {

    // Map from field to raw (untouched) match text.
    private final Map<Fields, String> rawFields = new EnumMap<Fields, String>(Fields.class);

    // Map from field to formatted (HTMLified, with tags around keywords.) text.
    private final Map<Fields, String> formattedFields = new EnumMap<Fields, String>(Fields.class);

    // Map from multivalued field to formatted text.
    private final Map<Fields, String[]> formattedMultiFields = new EnumMap<Fields, String[]>(Fields.class);

    // FileRevision matches, keyed by revid.
    private final Map<String, QuickSearchMatch> children = new HashMap<String, QuickSearchMatch>(5);

    // Path matches.
    private final List<QuickSearchMatch> paths = new LinkedList<QuickSearchMatch>();

    /**
     * SimpleDateFormat is not thread-safe, so this shared static instance is only used inside a
     * synchronized (dateFormat) block.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Highlight markers used both here and by the Lucene formatter; a CLOSE_TAG directly followed
     * by OPEN_TAG is later deleted so that neighbouring highlights merge into one span.
     */
    private static final String OPEN_TAG = "<span class=\"quicksearch-highlight\">";
    private static final String CLOSE_TAG = "</span>";

    private final String doctype;
    private final RevisionCache cache;

    /**
     * Identifier fields are copied raw by the document constructor and are never highlighted.
     */
    private static final Fields ID_FIELDS[] = {Fields.REVID, Fields.CVSFILEREVISION};
    /**
     * Keyword fields are highlighted either as a whole value (exact terms) or by substring
     * (default terms) in matchKeywordField.
     */
    private static final Fields KEYWORD_FIELDS[] = {Fields.BRANCH, Fields.DATE, Fields.AUTHOR, Fields.TAG, Fields.FILENAME, Fields.CSID};

    // Hold text which appears as stored field.
    private static final Fields STORED_TEXT_FIELDS[] = {Fields.COMMENT};

    // Hold text fields which appear as unstored fields.
    private static final Fields UNSTORED_TEXT_FIELDS[] = {Fields.ADDED, Fields.REMOVED, Fields.CONTENT};

    /**
     * Creates a changeset match from a file revision.
     * @throws DbException
     */
    public QuickSearchMatch(final FileRevision fileRevision,
                            final QuickSearchParams params,
                            RevisionCache cache)
            throws DbException {
        this.cache = cache;
        doctype = "changeset";
        // Stores the revision path after trimLast with a leading "/"; formatPath strips leading
        // slashes again when the full path is built.
        addRaw(Fields.PATH, "/" + fileRevision.getPath().trimLast());
        addKeywordField(fileRevision.getComment(), Fields.COMMENT, params);
        addKeywordField(fileRevision.getAuthor(), Fields.AUTHOR, params);
        addKeywordField(fileRevision.getChangeSetId(), Fields.CSID, params);
        final String date;
        // Guards the shared formatter, since several threads may build matches at once.
        synchronized (dateFormat) {
            date = dateFormat.format(fileRevision.getDateValue());
        }
        addKeywordField(date, Fields.DATE, params);
        addKeywordField(fileRevision.getPath().getName(), Fields.FILENAME, params);
    }

    /**
     * Returns a List of this match's child filerevision matches.
     */
    public List<QuickSearchMatch> getChildren() {
        // Returns a copy so callers cannot alter the children map; order follows HashMap
        // iteration, not insertion order.
        return new ArrayList<QuickSearchMatch>(children.values());
    }

    public boolean getHasChildren() {
        return !children.isEmpty();
    }

    /**
     * Returns the formatted value for cvsfilerevision field in cvs repository,
     * the formatted value for csid field in other repository types.
     */
    public String getFileRevisionAnchor() {
        // CVS revisions are identified per file, so the file revision field is used there; other
        // repository types use the changeset id.
        if (cache.getRepositoryType().equals("cvs")) {
            return getFormatted(Fields.CVSFILEREVISION);
        } else {
            return getFormatted(Fields.CSID);
        }
    }

    /**
     * Returns the raw value for cvsfilerevision field in cvs repository,
     * the raw value for csid field in other repository types.
     * Returns "" if field not found.
     */
    public String getFileRevisionAnchorRaw() {
        if (cache.getRepositoryType().equals("cvs")) {
            return getRaw(Fields.CVSFILEREVISION);
        } else {
            return getRaw(Fields.CSID);
        }
    }

    /**
     * The doctype is either set by a constructor or taken from the document's doctype prefix
     * before the first underscore.
     */
    public boolean isFileRevision() {
        return doctype.equals("filerevision");
    }

    public boolean isChangeSet() {
        return doctype.equals("changeset");
    }

    public boolean isPath() {
        return doctype.equals("path");
    }

    public boolean isBranch() {
        return doctype.equals("branch");
    }

    public boolean isTag() {
        return doctype.equals("tag");
    }

    public String getDocType() {
        return doctype;
    }

    public String getBranchRaw() {
        return getRaw(Fields.BRANCH);
    }

    public String getBranchFormatted() {
        return getFormatted(Fields.BRANCH);
    }

    public String getTagRaw() {
        return getRaw(Fields.TAG);
    }

    public String getTagFormatted() {
        return getFormatted(Fields.TAG);
    }
    
    public String getRevid() {
        return getRaw(Fields.REVID);
    }

     /**
      * Joins with "/" only when the parent is non-empty, then strips every leading and trailing
      * slash; inner doubled slashes stay. Example: ("/src/", "A.java") gives "/src//A.java", then
      * "src//A.java"; ("", "/dir/") gives "dir".
      */
     public static String formatPath(String parentPath, String filename) {
         StringBuilder path = new StringBuilder(parentPath);
         if (path.length() != 0) {
             path.append("/");
         }
         path.append(filename);
         while (path.length() > 0 && path.charAt(0) == '/') {
             path.deleteCharAt(0);
         }
         while (path.length() > 0 && path.charAt(path.length() - 1) == '/') {
             path.deleteCharAt(path.length() - 1);
         }
         return path.toString();
     }

    public String getPathRaw() {
        return formatPath(getRaw(Fields.PATH), getRaw(Fields.FILENAME));
    }

    /**
     * Joins the already HTML-formatted path and filename, so highlight spans may appear on either
     * side of the "/".
     */
    public String getPathFormatted() {
        return formatPath(getFormatted(Fields.PATH), getFormatted(Fields.FILENAME));
    }

    public String getCsid() {
        return getRaw(Fields.CSID);
    }

    public String getCsidFormatted() {
        return getFormatted(Fields.CSID);
    }

    public String getAuthorRaw() {
        return getRaw(Fields.AUTHOR);
    }

    public String getAuthorFormatted() {
        return getFormatted(Fields.AUTHOR);
    }

    public String getDateRaw() {
        return getRaw(Fields.DATE);
    }

    public String getDateFormatted() {
        return getFormatted(Fields.DATE);
    }

    public String getCommentRaw() {
        return getRaw(Fields.COMMENT);
    }

    public String getCommentFormatted() {
        return getFormatted(Fields.COMMENT);
    }

    /**
     * Returns null when no fragment was highlighted; isDiffText relies on that null.
     */
    public String[] getAddedTextFormatted() {
        return formattedMultiFields.get(Fields.ADDED);
    }

    public String[] getRemovedTextFormatted() {
        return formattedMultiFields.get(Fields.REMOVED);
    }

    public String[] getContentsFormatted() {
        return formattedMultiFields.get(Fields.CONTENT);
    }

    /**
     * A missing field reads as "" rather than null, so the path and anchor getters never see null.
     */
    private String getRaw(final Fields field) {
        final String result = rawFields.get(field);
        if (result == null) {
            return "";
        } else {
            return result;
        }
    }

    /**
     * If a formatted result can be found this is returned. If not, the
     * raw value is html-escaped and returned.
     */
    private String getFormatted(final Fields field) {
        // An empty highlighted string counts as absent, so the escaped raw value is shown instead.
        final String result = formattedFields.get(field);
        if (result == null || result.length() == 0) {
            return SimpleHTMLEncoder2.htmlEncode(rawFields.get(field));
        } else {
            return result;
        }
    }

    /** Returns the number of file paths in this quick search match. */
    public int getPathCount() {
        return paths.size();
    }

    /** True if any added, removed or content text has been highlighted. */
    public boolean isDiffText() {
        // Each multi-field entry is only stored when at least one fragment came back, so a
        // non-null array means highlighted text exists.
        return getAddedTextFormatted() != null
                || getRemovedTextFormatted() != null
                || getContentsFormatted() != null;
    }


    /**
     * Returns formatted fields and values, separated by HTML line breaks.
     */
    public String getFormatted() {
        final StringBuilder result = new StringBuilder();
        // EnumMap iterates in the enum's declaration order, so fields print in a fixed order; keys
        // use name(0), the same name the constructors read documents by.
        for (Map.Entry<Fields, String> entry : formattedFields.entrySet()) {
            result.append(entry.getKey().name(0))
                    .append(": ")
                    .append(entry.getValue())
                    .append("<br>");
        }
        return result.toString();
    }

    /**
     * Reconstitute a QuickSearchMatch from a lucene Document.
     * @throws IOException
     * @throws DbException
     */
    public QuickSearchMatch(Document doc, RevisionCache cache) throws IOException, DbException {
        this.cache = cache;
        // A document without a doctype is treated as a filerevision; otherwise only the text
        // before the first underscore is kept, so "changeset_x" yields "changeset".
        String type = doc.get("doctype");
        if (type == null) {
            doctype = "filerevision";
        } else {
            doctype = type.substring(0, type.indexOf("_"));
        }
        // Copies the first stored value of every field; nothing is highlighted, so formatted
        // getters fall back to the escaped raw text.
        for (Fields field : Fields.values()) {
            addRaw(field, doc.get(field.name(0)));
        }
    }

    /**
     * Create a QuickSearchMatch from matched Document (tfv)
     * @throws IOException
     * @throws DbException
     */
    public QuickSearchMatch(final int docId,
                            final Document doc,
                            final Map<Fields, MultiMap<String, Query>> queries,
                            final IndexReader reader,
                            final QuickSearchParams params,
                            final RevisionCache cache,
                            final boolean addPaths)
            throws IOException, DbException {

        this.cache = cache;
        String type = doc.get("doctype");
        if (type == null) {
            doctype = "filerevision";
        } else {
            doctype = type.substring(0, type.indexOf("_"));
        }
        // One formatter is shared by the stored-text and unstored-text highlighting so both use
        // the same span tags.
        final Formatter formatter = new SimpleHTMLFormatter2(OPEN_TAG, CLOSE_TAG);

        // Id matches are not highlighted.
        for (Fields field : ID_FIELDS) {
            addRaw(field, doc.get(field.name(0)));
        }

        for (Fields field : KEYWORD_FIELDS) {
            addKeywordField(doc.get(field.name(0)), field, params);
        }

        // Do keyword matches on tokens created from text.
        for (Fields field : STORED_TEXT_FIELDS) {
            // matchStoredText records each value as raw and formatted; with several values the
            // last one overwrites the earlier ones.
            matchStoredText(doc.getValues(field.name(0)), field, params, formatter);
        }

        // Do match on unstored term vectors only for filerevisions.
        if (isFileRevision()) {
            for (Fields field : UNSTORED_TEXT_FIELDS) {
                // Sum of the lengths of all terms across this field's queries, used to size
                // fragments. Example: terms "foo" and "barbaz" give 9, so fragments are 39
                // characters.
                int totalTermLen = 0;
                BooleanQuery bq2 = new BooleanQuery();
                // Include every query for this field.
                for (Map.Entry<String, List<Query>> entry : queries.get(field).entrySet()) {
                    for (Query q : entry.getValue()) {
                        // SHOULD clauses let any one query score a fragment without requiring all
                        // of them to match.
                        bq2.add(q, BooleanClause.Occur.SHOULD);
                        final Set<Term> terms = new HashSet<Term>();
                        q.extractTerms(terms);
                        for (Term t : terms) {
                            totalTermLen += t.text().length();
                        }
                    }
                }
                final Highlighter2 highlighter = new Highlighter2(formatter, new QueryScorer(bq2));
                highlighter.setTextFragmenter(new SimpleFragmenter2(totalTermLen + 30)); // Fragments 30 characters longer than the search terms, to show more context.
                matchUnstoredText(docId, field, highlighter, reader);
            }
        }

        // PATH is added raw after highlighting; doc.get returns only its first value, while
        // processFilerevisionPaths reads all of them.
        final Fields field = Fields.PATH;
        addRaw(field, doc.get(field.name(0)));
        // Per-file children are built only for changesets and only when the caller asks for paths.
        if (isChangeSet() && addPaths) {
            processFilerevisionPaths(doc, params, cache);
        }
    }

    /**
     * Walks the parallel path, filename and CVS revision arrays by index and adds a filerevision
     * child for each filename that a search term matched, carrying this changeset's id. Nothing is
     * added if paths or filenames are missing or their counts differ; a shorter or absent CVS
     * revision array just leaves cvsRev null for those indexes.
     */
    private void processFilerevisionPaths(final Document doc, final QuickSearchParams params, final RevisionCache cache) throws DbException {
        final String[] parentPaths = doc.getValues(Fields.PATH.name(0));
        final String[] filenames = doc.getValues(Fields.FILENAME.name(0));
        final String[] cvsRevisions = doc.getValues(Fields.CVSFILEREVISION.name(0));
        if (parentPaths != null && filenames != null && parentPaths.length == filenames.length) {
            final String[] results = matchKeywordField(filenames, Fields.FILENAME, params);
            for (int i = 0; i < parentPaths.length; i++) {
                String cvsRev = null;
                if (cvsRevisions != null && i < cvsRevisions.length) {
                    cvsRev = cvsRevisions[i];
                }
                if (results[i] != null) {
                    addFileRevision(new QuickSearchMatch(parentPaths[i], filenames[i], results[i], getCsid(), getCsidFormatted(), cvsRev, cache));
                }
            }
        }
    }

    /**
     * A null value leaves the field unset; when no term matches, the formatted result is null and
     * addFormatted ignores it, so the getter falls back to the escaped raw value.
     */
    private void addKeywordField(final String text, final Fields field, final QuickSearchParams terms) throws DbException {
        if (text != null) {
            addRaw(field, text);
            addFormatted(field, matchKeywordField(new String[]{text}, field, terms)[0]);
        }
    }

    /**
     * Format one or more terms found in a keyword field.
     */
    private String[] matchKeywordField(final String[] text, final Fields field, final QuickSearchParams terms) {
        // Returns one entry per input value: the whole value wrapped in a span if it equals an
        // exact term, else the substring highlighting from default terms, else null when nothing
        // matched.
        final String[] results = new String[text.length];
        final List<WeightedTerm> hitTermsDefault = new ArrayList<WeightedTerm>();
        final List<WeightedTerm> hitTermsExact = new ArrayList<WeightedTerm>();
        terms.sortTerms(field, hitTermsDefault, hitTermsExact);
        for (int i = 0; i < text.length; i++) {
            results[i] = null;
            if (!hitTermsExact.isEmpty() && isExactMatch(text[i], hitTermsExact)) {
                results[i] = OPEN_TAG + ExpressionUtil.escapeString(text[i]) + CLOSE_TAG;
            }
            if (!hitTermsDefault.isEmpty() && results[i] == null) {
                results[i] = getHighlightedKeyword(text[i], hitTermsDefault);
            }
        }
        return results;
    }

    /**
     * Lowercases the text and marks every occurrence of each default term in a BitSet, then walks
     * the bits and opens or closes a span at each change, escaping the text between. Overlapping
     * or touching hits become one span. Example: "FooBar" with term "oba" sets bits 2 to 4 and
     * yields "Fo", OPEN_TAG, "oBa", CLOSE_TAG, "r". Only the text is lowercased, so terms must
     * already be lowercase to match.
     */
    private static String getHighlightedKeyword(final String origText, final List<WeightedTerm> hitTermsDefault) {
        final String text = origText.toLowerCase();
        final int len = origText.length();
        final BitSet matches = new BitSet(len);
        for (WeightedTerm t : hitTermsDefault) {
            final String term = t.getTerm();
            int index = text.indexOf(term);
            while (index >= 0) {
                matches.set(index, index + term.length());
                // Searching from index + 1 rather than past the whole hit also finds overlapping
                // occurrences, as in "aa" inside "aaa".
                index = text.indexOf(term, index + 1);
            }
        }
        if (matches.isEmpty()) {
            return null;
        } else {
            final StringBuilder sb = new StringBuilder();
            boolean state = false;
            int lastChange = 0;
            for (int i = 0; i < len; i++) {
                if (matches.get(i) != state) {
                    sb.append(ExpressionUtil.escapeString(origText.substring(lastChange, i)));
                    if (state) {
                        sb.append(CLOSE_TAG);
                    } else {
                        sb.append(OPEN_TAG);
                    }
                    state = matches.get(i);
                    lastChange = i;
                }
            }
            // Flushes the text after the last change and closes a span still open at the end of
            // the string.
            sb.append(ExpressionUtil.escapeString(origText.substring(lastChange, len)));
            if (state) {
                sb.append(CLOSE_TAG);
            }
            return sb.toString();
        }
    }

    /**
     * Exact matching compares the whole value, case-sensitively.
     */
    private static boolean isExactMatch(final String text, final List<WeightedTerm> hitTermsExact) {
        for (WeightedTerm term : hitTermsExact) {
            if (term.getTerm().equals(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Format fields which are not stored but have TermVectors available.
     * If we have a match, it is added to the appropriate formattedMultiFields entry.
     * @throws IOException
     */
    private void matchUnstoredText(final int docId,
                                   final Fields field,
                                   final Highlighter2 highlighter,
                                   final IndexReader reader) throws IOException {
        // Unstored fields have no text to read back, so the text is rebuilt from the term vector;
        // without positions and offsets the field stays unhighlighted.
        final TermFreqVector tfv = reader.getTermFreqVector(docId, field.name(0));
        if (tfv != null && tfv instanceof TermPositionVector) {
            TermPositionVector tfp = (TermPositionVector) tfv;
            StoredTokenStream ts = TokenSources2.getTokenStream(tfp);
            final CharSequence text = getCharSequence(ts.getTokens());
            // Asks for at most three best fragments; an empty result leaves formattedMultiFields
            // without an entry for this field.
            String[] result = highlighter.getBestFragments(ts, text, 3);
            if (result.length > 0) {
                for (int i = 0; i < result.length; i++) { // Merge adjacent highlights into a single one.
                    // The tag strings contain no regex metacharacters, so replaceAll removes the
                    // literal close-then-open pair.
                    result[i] = result[i].replaceAll(CLOSE_TAG + OPEN_TAG, "");
                }
                formattedMultiFields.put(field, result);
            }
        }
    }

    /**
     * Null or empty input returns an empty array and sets nothing. Otherwise each value is stored
     * raw, and when the field has any search terms it is highlighted with the field's first
     * analyzer; a null highlight is ignored by addFormatted.
     */
    private String[] matchStoredText(final String[] text,
                                     final Fields field,
                                     final QuickSearchParams terms,
                                     final Formatter formatter) throws DbException {
        if (text == null || text.length == 0) {
            return new String[0];
        }
        final String[] results = new String[text.length];
        final List<WeightedTerm> hitTermsAll = new ArrayList<WeightedTerm>();
        terms.sortTerms(field, hitTermsAll);

        for (int i = 0; i < text.length; i++) {
            results[i] = null;
            addRaw(field, text[i]);
            if (!hitTermsAll.isEmpty()) {
                final Analyzer analyzer = field.Analyzers()[0];
                results[i] = getHighlightedText(text[i], field, formatter, hitTermsAll, analyzer);
                addFormatted(field, results[i]);
            }
        }
        return results;
    }

    /**
     * Returns the text with the hit terms highlighted, or null if nothing was highlighted.
     * @throws DbException
     */
    private static String getHighlightedText(final String text,
                                             final Fields field,
                                             final Formatter formatter,
                                             final List<WeightedTerm> hitTermsAll,
                                             final Analyzer analyzer) throws DbException {
        // The scorer is built from the weighted terms directly rather than from a query.
        final Highlighter2 highlighter = new Highlighter2(formatter, new QueryScorer(hitTermsAll.toArray(new WeightedTerm[hitTermsAll.size()])));
        highlighter.setTextFragmenter(new NullFragmenter2());
        String result;
        try {
            result = highlighter.getBestFragment(analyzer, field.name(0), text);
        } catch (IOException e) {
            // IOException is wrapped so callers handle a single DbException type.
            throw new DbException(e);
        }

        // Null and empty results both mean no term was found and become null.
        if (result == null || result.length() == 0) {
            return null;
        } else {
            result = result.replaceAll(CLOSE_TAG + OPEN_TAG, "");
            return result;
        }
    }

    /**
     * Combine a list of tokens into a character sequence. That is:
     * Tokens are lined up according to their start offsets, and spaces are inserted where there is no token.
     */
    private static CharSequence getCharSequence(final Token[] tokens) {
        // Capacity comes from the last token's end offset, so the array must be non-empty and
        // ordered by offset. Gaps between tokens become spaces so that offsets still index the
        // right characters, as the highlighter needs. Example: "foo" at 0 to 3 and "bar" at 4 to 7
        // give "foo bar". The text holds the analysed token text, not the original.
        final StringBuilder sb = new StringBuilder(tokens[tokens.length - 1].endOffset());
        for (Token token : tokens) {
            while (sb.length() < token.startOffset()) { // Fill up missing whitespace
                sb.append(' ');
            }
            if (sb.length() == token.startOffset()) { // Most common case.
                final char[] buffer = token.termBuffer();
                for (int i = 0; i < token.termLength(); i++) { // Append the token
                    sb.append(buffer[i]);
                }
            } else { // We have overlapping tokens.
                final char[] buffer = token.termBuffer();
                for (int i = 0; i < token.termLength(); i++) { // Overwrite or append the token.
                    final int j = i + token.startOffset();
                    if (j == sb.length()) {
                        sb.append(buffer[i]);
                    } else {
                        sb.setCharAt(j, buffer[i]);
                    }
                }
            }
        }
        return sb;
    }

    /**
     * Filerevision matches are grouped by revid and a repeat is merged into the existing child; a
     * changeset match is merged into this one; any other doctype is ignored.
     */
    public void addFileRevision(final QuickSearchMatch newMatch) {
        if (newMatch.isFileRevision()) {
            final QuickSearchMatch child = children.get(newMatch.getRevid());
            if (child != null) {
                child.combineMatches(newMatch);
            } else {
                children.put(newMatch.getRevid(), newMatch);
            }
        } else if (newMatch.isChangeSet()) {
            combineMatches(newMatch);
        }
    }

    /**
     * putAll lets the newer match's values replace existing ones for shared fields; children and
     * paths are not merged.
     */
    private void combineMatches(QuickSearchMatch newMatch) {
        rawFields.putAll(newMatch.rawFields);
        formattedFields.putAll(newMatch.formattedFields);
        formattedMultiFields.putAll(newMatch.formattedMultiFields);
    }

    /**
     * Extract data from a filerevision to create a changeset.
     */
    public QuickSearchMatch(final QuickSearchMatch filerevision, final RevisionCache cache) {
        // Copies only author, comment, changeset id and date, and only values that are present,
        // then adds the filerevision as this changeset's only child.
        this.cache = cache;
        doctype = "changeset";
        for (Fields field : new Fields[]{Fields.AUTHOR, Fields.COMMENT, Fields.CSID, Fields.DATE}) {
            final String raw = filerevision.rawFields.get(field);
            if (raw != null) {
                addRaw(field, raw);
            }
            final String formatted = filerevision.formattedFields.get(field);
            if (formatted != null) {
                addFormatted(field, formatted);
            }
        }
        addFileRevision(filerevision);
    }

    /**
     * Extract data from ChangeSet tfv document to create a filerevision.
     */
    public QuickSearchMatch(final String pathRaw,
                            final String filenameRaw,
                            final String filenameFormatted,
                            final String csIdRaw,
                            final String csIdFormatted,
                            String cvsRev,
                            final RevisionCache cache) {
        // Null values are skipped by addRaw and addFormatted, so a missing CVS revision or
        // changeset id leaves that field absent.
        this.cache = cache;
        doctype = "filerevision";
        addRaw(Fields.FILENAME, filenameRaw);
        addRaw(Fields.PATH, pathRaw);
        addRaw(Fields.CSID, csIdRaw);
        addFormatted(Fields.FILENAME, filenameFormatted);
        if (csIdFormatted != null) {
            addFormatted(Fields.CSID, csIdFormatted);
        }
        addRaw(Fields.CVSFILEREVISION, cvsRev);
    }

    public void addPath(final QuickSearchMatch path) {
        paths.add(path);
    }

    /**
     * Ignores a null field or value, so an absent entry keeps the "" and escaped-raw fallbacks in
     * the getters.
     */
    private void addRaw(final Fields field, final String value) {
        if (field != null && value != null) {
            rawFields.put(field, new String(value));
        }
    }

    private void addFormatted(final Fields field, final String value) {
        if (field != null && value != null) {
            formattedFields.put(field, new String(value));
        }
    }

    /**
     * An empty path or one with no components is never a directory; otherwise the revision cache
     * decides.
     */
    public boolean isDir() throws DbException {
        final String path = getPathRaw();
        if (path != null && path.length() > 0) {
            final Path pathPath = new Path(path);
            if (pathPath.numComponents() > 0) {
                return cache.isDir(pathPath);
            }
        }
        return false;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Prints raw and formatted maps, then multi-fields, children and paths only when
        // non-empty.
        sb.append(doctype).append(": ").append(rawFields).append(" ").append(formattedFields);
        if (!formattedMultiFields.isEmpty()) {
            sb.append(" ").append(toString(formattedMultiFields));
        }

        if (!children.isEmpty()) {
            sb.append(" children: ").append(children);
        }

        if (!paths.isEmpty()) {
            sb.append(" paths: ").append(paths);
        }
        return sb.toString();
    }

    /**
     * Renders each entry as the field and its fragment array, then the whole list as one bracketed
     * string.
     */
    private static String toString(Map<Fields, String[]> fields) {
        if (fields.isEmpty()) {
            return "";
        }
        final String[] results = new String[fields.size()];
        int i = 0;
        for (Map.Entry<Fields, String[]> entry : fields.entrySet()) {
            results[i] = entry.getKey() + " " + Arrays.toString(entry.getValue());
            i++;
        }
        return Arrays.toString(results);
    }

    public boolean isExactChangesetHit() {
        // True only when the changeset id is the sole highlighted field, i.e. no other field
        // matched.
        return isChangeSet() && formattedFields.size() == 1 && formattedFields.containsKey(Fields.CSID);
    }
}
