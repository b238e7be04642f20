/*
 * Describes the columns a search query returns and how each column's value is read from a
 * FileRevision. Every column is a Field: an abstract base with neutral defaults for the typed
 * accessors, six typed bases (path, string, string array, map array, date, int) that tie asObject
 * to the one accessor matching their Type, and concrete fields that each read one property of the
 * revision. A ReturnClause keeps its Fields in the order they are added, callers can read them
 * back by position to turn each revision into values, and toString writes the list back as query
 * text.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.tags.MaybeReview;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.perforce.db.P4RevInfo;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.util.ISO8601DateHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ReturnClause {
    /**
     * Each typed base class passes exactly one of these values to the Field constructor, and isInt
     * and isDate test against it.
     */
    public enum Type {
        DATE, STRING, INTEGER, STRING_ARRAY, MAP_ARRAY, PATH
    }

    ;

    public static abstract class Field {
        /**
         * The column name can be changed later to give an alias, while field stays the expression
         * it was built from.
         */
        private String columnName;
        private final String field;
        private final Type type;

        protected
        Field(String expr, Type type) {
            // Column name and expression start out equal, so a new field has no alias and
            // toQueryString writes the bare expression.
            this.columnName = expr;
            this.field = expr;
            this.type = type;
        }

        public String getColumnName() {
            return columnName;
        }

        public void setColumnName(String columnName) {
            this.columnName = columnName;
        }

        public String getField() {
            return field;
        }

        public Type getType() {
            return type;
        }

        public boolean isInt() {
            return getType() == Type.INTEGER;
        }

        public boolean isDate() {
            return getType() == Type.DATE;
        }

        /**
         * These defaults give null, 0 or an empty array, so a field answers sensibly only through
         * the accessors that match its Type and each typed base overrides just its own.
         */
        public Path asPath(FileRevision fi) {
            return null;
        }

        /**
         * Falls back on asObject's toString, so an int field holding 42 gives "42" and a path
         * field gives the Path's own text; null stays null.
         */
        public String asString(FileRevision fi) {
            Object o = asObject(fi);
            return o == null ? null : o.toString();
        }

        public long asDate(FileRevision fi) {
            return 0;
        }

        public int asInt(FileRevision fi) {
            return 0;
        }

        public Date asDateValue(FileRevision fi) {
            return null;
        }

        public String[] asStringArray(FileRevision fi) {
            return new String[0];
        }

        public Map[] asMapArray(FileRevision fi) {
            return new HashMap[0];
        }

        public java.util.List asList(FileRevision fi) {
            return Collections.EMPTY_LIST;
        }

        /**
         * Each typed base below routes this to its one typed accessor, so concrete fields
         * implement only that accessor.
         */
        public abstract Object asObject(FileRevision fi);

        /**
         * Writes the expression, then an alias only when the column name was changed: a "path"
         * field renamed to "p" writes path as followed by "p" quoted by Clause.quoteString.
         */
        public void toQueryString(StringBuffer buf) {
            buf.append(field);
            if (!field.equals(columnName)) {
                buf.append(" as ");
                Clause.quoteString(columnName, buf);
            }
        }
    }

    public static abstract class PathTypeField extends Field {
        protected PathTypeField(String columnName) {
            super(columnName, Type.PATH);
        }

        /**
         * Redeclared abstract so every path field must supply a value instead of inheriting the
         * null default.
         */
        public abstract Path asPath(FileRevision fi);

        public Object asObject(FileRevision fi) {
            return asPath(fi);
        }
    }

    public static abstract class StringTypeField extends Field {
        protected StringTypeField(String columnName) {
            super(columnName, Type.STRING);
        }

        /**
         * Redeclared abstract because the inherited asString calls asObject, which here calls
         * asString back; requiring an override breaks that loop.
         */
        public abstract String asString(FileRevision fi);

        public Object asObject(FileRevision fi) {
            return asString(fi);
        }
    }

    public static abstract class StringArrayTypeField extends Field {
        protected StringArrayTypeField(String columnName) {
            super(columnName, Type.STRING_ARRAY);
        }

        public abstract String[] asStringArray(FileRevision fi);

        public Object asObject(FileRevision fi) {
            return asStringArray(fi);
        }
    }

    public static abstract class MapArrayTypeField extends Field {
        protected MapArrayTypeField(String columnName) {
            super(columnName, Type.MAP_ARRAY);
        }

        public abstract Map[] asMapArray(FileRevision fi);

        public Object asObject(FileRevision fi) {
            return asMapArray(fi);
        }
    }

    public static abstract class DateTypeField extends Field {
        protected DateTypeField(String columnName) {
            super(columnName, Type.DATE);
        }

        public abstract long asDate(FileRevision fi);

        /**
         * Date(long) takes milliseconds since the epoch, so asDate implementations must return
         * that unit.
         */
        public Date asDateValue(FileRevision fi) {
            return new Date(asDate(fi));
        }

        /**
         * Text form is ISO 8601 from ISO8601DateHelper rather than the Date's default toString.
         */
        public String asString(FileRevision fi) {
            return ISO8601DateHelper.toIsoDate(asDate(fi));
        }

        public Object asObject(FileRevision fi) {
            return asDateValue(fi);
        }
    }

    public static abstract class IntTypeField extends Field {
        protected IntTypeField(String columnName) {
            super(columnName, Type.INTEGER);
        }

        public abstract int asInt(FileRevision fi);

        /**
         * The int is autoboxed to an Integer.
         */
        public Object asObject(FileRevision fi) {
            return asInt(fi);
        }
    }


//// Now specific field types
//// =============================================================

    public static class PathField extends PathTypeField {
        public PathField() {
            super("path");
        }

        public Path asPath(FileRevision fi) {
            return fi.getPath();
        }
    }

    public static class RevisionField extends StringTypeField {
        public RevisionField() {
            super("revision");
        }

        public String asString(FileRevision fi) {
            return fi.getRevision();
        }
    }

    public static class AncestorField extends StringTypeField {
        public AncestorField() {
            super("ancestor");
        }

        public String asString(FileRevision fi) {
            return fi.getAncestorRevision();
        }
    }

    public static class AuthorField extends StringTypeField {
        public AuthorField() {
            super("author");
        }

        public String asString(FileRevision fi) {
            return fi.getAuthor();
        }
    }

    public static class DateField extends DateTypeField {
        public DateField() {
            super("date");
        }

        public long asDate(FileRevision fi) {
            // Returns the revision's own long date, which feeds both the Date value and the ISO
            // string of DateTypeField.
            return fi.getDate();
        }
    }

    public static class CommentField extends StringTypeField {
        public CommentField() {
            super("comment");
        }

        public String asString(FileRevision fi) {
            return fi.getComment();
        }
    }

    public static class ChangeSetField extends StringTypeField {
        public ChangeSetField() {
            super("csid");
        }

        public String asString(FileRevision fi) {
            return fi.getChangeSetId();
        }
    }

    /**
     * Boolean flags are exposed as STRING fields holding "true" or "false" via String.valueOf; the
     * four fields after this one follow the same pattern.
     */
    public static class IsBinaryField extends StringTypeField {
        public IsBinaryField() {
            super("isBinary");
        }

        public String asString(FileRevision fi) {
            return String.valueOf(fi.isBinary());
        }
    }

    public static class IsDeletedField extends StringTypeField {
        public IsDeletedField() {
            super("isDeleted");
        }

        public String asString(FileRevision fi) {
            // The deleted flag comes from isDead on the revision.
            return String.valueOf(fi.isDead());
        }
    }

    public static class IsAddedField extends StringTypeField {
        public IsAddedField() {
            super("isAdded");
        }

        public String asString(FileRevision fi) {
            return String.valueOf(fi.isAdded());
        }
    }

    public static class IsCopiedField extends StringTypeField {
        public IsCopiedField() {
            super("isCopied");
        }

        public String asString(FileRevision fi) {
            return String.valueOf(fi.isCopy());
        }
    }

    public static class IsMovedField extends StringTypeField {
        public IsMovedField() {
            super("isMoved");
        }

        public String asString(FileRevision fi) {
            return String.valueOf(fi.isMove());
        }
    }

    public static class TotalLinesField extends IntTypeField {
        protected TotalLinesField() {
            super("totalLines");
        }

        public int asInt(FileRevision fi) {
            // Line counts are INTEGER fields, so isInt is true for this and the next two fields.
            return fi.getLineCount();
        }
    }

    public static class LinesAddedField extends IntTypeField {
        protected LinesAddedField() {
            super("linesAdded");
        }

        public int asInt(FileRevision fi) {
            return fi.getLinesAdded();
        }
    }

    public static class LinesRemovedField extends IntTypeField {
        protected LinesRemovedField() {
            super("linesRemoved");
        }

        public int asInt(FileRevision fi) {
            return fi.getLinesRemoved();
        }
    }

    public static class TagsField extends StringArrayTypeField {
        protected TagsField() {
            super("tags");
        }

        public String[] asStringArray(FileRevision fi) {
            // Sorts the list getTags returns into natural String order before copying it into an
            // array of the same size.
            List<String> tagList = fi.getTags();
            Collections.sort(tagList);
            String[] tags = new String[tagList.size()];
            tagList.toArray(tags);
            return tags;
        }
    }

    public static class ReviewsField extends MapArrayTypeField {
        public ReviewsField() {
            super("reviews");
        }

        /**
         * Looks up each review id from the revision in order and pairs the result with whether the
         * current user may perform "action:viewReview" on it.
         */
        public List<MaybeReview> asReviewList(FileRevision fi) {
            final List<Integer> rids = fi.getReviewIds();
            List<MaybeReview> result = new LinkedList<MaybeReview>();
            for (Integer rid : rids) {
                final Review r = ReviewManager.getReviewById(rid);
                result.add(new MaybeReview(r, ReviewUtil.canDoReviewAction("action:viewReview", r)));
            }
            return result;
        }

        public java.util.List asList(FileRevision fi) {
            return asReviewList(fi);
        }

        /**
         * Builds one insertion-ordered map per review, in the same order as asReviewList.
         */
        public Map[] asMapArray(FileRevision fi) {
            List<Map<String, String>> results = new ArrayList<Map<String, String>>();
            for (MaybeReview mr : asReviewList(fi)) {
                Map<String, String> values = new LinkedHashMap<String, String>();
                // A resolved review yields id, title, description, state and three meta-state
                // flags; otherwise the map holds only the id taken from the MaybeReview.
                if (mr.getReview() != null) {
                    Review r = mr.getReview();
                    values.put("id", r.getPermaId());
                    // Null title or description becomes an empty string, and any present text is
                    // trimmed.
                    values.put("title", r.getName() != null ? r.getName().trim() : "");
                    values.put("description", r.getDescription() != null ? r.getDescription().trim() : "");
                    final State state = r.getState();
                    values.put("state", state.getName());
                    // Flags are the strings "true" or "false" so every map value stays a String.
                    values.put("isDraft", state.isDraftMetaState() ? "true" : "false");
                    values.put("isOpen", state.isOpenMetaState() ? "true" : "false");
                    values.put("isClosed", state.isClosedMetaState() ? "true" : "false");
                } else {
                    values.put("id", mr.getPermaId());
                }

                results.add(values);
            }
            return results.toArray(new Map[results.size()]);
        }
    }

    public static class P4JobsFixedField extends StringArrayTypeField {
        public P4JobsFixedField() {
            super("p4:jobsFixed");
        }

        public String[] asStringArray(FileRevision fi) {
            // Only Perforce revisions carry fixed jobs; any other revision yields an empty array.
            if (!(fi instanceof P4RevInfo))
                return new String[0];

            P4RevInfo p4fi = (P4RevInfo) fi;
            // The array is sized from the fixes collection and filled in its iteration order.
            String[] jobs = new String[p4fi.getFixes().size()];
            p4fi.getFixes().toArray(jobs);
            return jobs;
        }
    }

    /**
     * Order of addition is the column order used by getField and toString.
     */
    private final List<Field> fields = new ArrayList<Field>();

    public void addField(Field f) {
        fields.add(f);
    }

    public int numFields() {
        return fields.size();
    }

    public Field getField(int i) {
        return fields.get(i);
    }

    /**
     * Joins the fields with ", ", e.g. path and an author field aliased "who" give path, author as
     * followed by the quoted alias.
     */
    public void toString(StringBuffer buf) {
        String sep = "";
        for (Iterator iter = fields.iterator(); iter.hasNext(); ) {
            buf.append(sep);
            Field field = (Field) iter.next();
            field.toQueryString(buf);
            sep = ", ";
        }
    }
}
