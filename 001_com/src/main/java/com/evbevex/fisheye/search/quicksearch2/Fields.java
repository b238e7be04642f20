/*
 * Describes each field that quicksearch indexes and looks up: its base Lucene field name, an
 * indexing profile (FileType) and the query prefix users type, such as "comment:". Each constant
 * overrides three accessors that read, test and write that field's float value on a
 * QuicksearchFields config. FileType bundles the analyzers, store mode, index mode and term-vector
 * setting that all fields of one kind share. name(int) gives one Lucene field name per analyzer in
 * the profile, so indexing and searching must use it to agree on names. PATH, REVID,
 * CVSFILEREVISION and TIMESTAMP have no prefix and no config entry.
 */
package com.evbevex.fisheye.search.quicksearch2;

import com.evbevex.fisheye.config1.QuicksearchFields;
import com.evbevex.fisheye.lucene.CharAnalyzer;
import com.evbevex.fisheye.lucene.FreeTextAnalyzer;
import com.evbevex.fisheye.lucene.PathAnalyzer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.document.Field;

/**
 * The fields used in quicksearch and their attributes
 *
 * This enum defines what fields are indexed by quicksearch and what attributes should be used for each.
 */
public enum Fields {
    /**
     * Constructor arguments are the base field name, the shared profile and the query prefix; the
     * three overrides forward to the matching config getter, isSet test and setter.
     */
    COMMENT("comment", FileType.text, "comment:") {
        public boolean isSet(QuicksearchFields config) {
            return config.isSetComment();
        }

        public float getValue(QuicksearchFields config) {
            return config.getComment();
        }

        public void setValue(QuicksearchFields config, float value) {
            config.setComment(value);
        }
    },
    ADDED("addedText", FileType.text, "addedLine:") {
        public boolean isSet(QuicksearchFields config) {
            return config.isSetAddedLine();
        }

        public float getValue(QuicksearchFields config) {
            return config.getAddedLine();
        }

        public void setValue(QuicksearchFields config, float value) {
            config.setAddedLine(value);
        }
    },
    REMOVED("removedText", FileType.text, "removedLine:") {
        public boolean isSet(QuicksearchFields config) {
            return config.isSetRemovedLine();
        }

        public float getValue(QuicksearchFields config) {
            return config.getRemovedLine();
        }

        public void setValue(QuicksearchFields config, float value) {
            config.setRemovedLine(value);
        }
    },
    CONTENT("contents", FileType.text, "contents:") {
        public boolean isSet(QuicksearchFields config) {
            return config.isSetContents();
        }

        public float getValue(QuicksearchFields config) {
            return config.getContents();
        }

        public void setValue(QuicksearchFields config, float value) {
            config.setContents(value);
        }
    },
    FILENAME("filename", FileType.keyword, "file:") {
        public boolean isSet(QuicksearchFields config) {
            return config.isSetFilename();
        }

        public float getValue(QuicksearchFields config) {
            return config.getFilename();
        }

        public void setValue(QuicksearchFields config, float value) {
            config.setFilename(value);
        }
    },
    AUTHOR("author", FileType.keyword, "author:") {
        public boolean isSet(QuicksearchFields config) {
            return config.isSetAuthor();
        }

        public float getValue(QuicksearchFields config) {
            return config.getAuthor();
        }

        public void setValue(QuicksearchFields config, float value) {
            config.setAuthor(value);
        }
    },
    BRANCH("branch", FileType.keyword, "branch:") {
        public boolean isSet(QuicksearchFields config) {
            return config.isSetBranch();
        }

        public float getValue(QuicksearchFields config) {
            return config.getBranch();
        }

        public void setValue(QuicksearchFields config, float value) {
            config.setBranch(value);
        }
    },
    TAG("tag", FileType.keyword, "tag:") {
        public boolean isSet(QuicksearchFields config) {
            return config.isSetTag();
        }

        public float getValue(QuicksearchFields config) {
            return config.getTag();
        }

        public void setValue(QuicksearchFields config, float value) {
            config.setTag(value);
        }
    },
    /**
     * Uses the two-analyzer path profile, so it is indexed as "path_0" and "path_1". It has no
     * prefix and no config value: isSet reports false, getValue gives 1.0f, and setValue discards
     * its argument.
     */
    PATH("path", FileType.path, null) {
        public boolean isSet(QuicksearchFields config) {
            return false;
        }

        public float getValue(QuicksearchFields config) {
            return 1.0f;
        }

        public void setValue(QuicksearchFields config, float value) {
        }
    },
    CSID("csid", FileType.keyword, "cs:") {
        public boolean isSet(QuicksearchFields config) {
            return config.isSetCs();
        }

        public float getValue(QuicksearchFields config) {
            return config.getCs();
        }

        public void setValue(QuicksearchFields config, float value) {
            config.setCs(value);
        }
    },
    DATE("date", FileType.keyword, "date:") {
        public boolean isSet(QuicksearchFields config) {
            return config.isSetDate();
        }

        public float getValue(QuicksearchFields config) {
            return config.getDate();
        }

        public void setValue(QuicksearchFields config, float value) {
            config.setDate(value);
        }
    },
    /**
     * The id profile has one analyzer, so name(i) returns plain "revid" for any i. The next two
     * constants follow the same pattern with no config value.
     */
    REVID("revid", FileType.id, null) {
        public boolean isSet(QuicksearchFields config) {
            return false;
        }

        public float getValue(QuicksearchFields config) {
            return 1.0f;
        }

        public void setValue(QuicksearchFields config, float value) {
        }
    },
    CVSFILEREVISION("cvsfilerevision", FileType.id, null) {
        public boolean isSet(QuicksearchFields config) {
            return false;
        }

        public float getValue(QuicksearchFields config) {
            return 1.0f;
        }

        public void setValue(QuicksearchFields config, float value) {
        }
    },
    TIMESTAMP("timestamp", FileType.id, null) {
        public boolean isSet(QuicksearchFields config) {
            return false;
        }

        public float getValue(QuicksearchFields config) {
            return 1.0f;
        }

        public void setValue(QuicksearchFields config, float value) {
        }
    };

    /**
     * Base field name; it is separate from the enum's own name(), and the name(int) overload
     * builds field names from it.
     */
    private final String name;
    private final FileType type;
    /**
     * Null for PATH, REVID, CVSFILEREVISION and TIMESTAMP, so callers that build prefix-based
     * queries must allow for null.
     */
    public final String prefix;

    Fields(String name, FileType type, String prefix) {
        this.name = name;
        this.type = type;
        this.prefix = prefix;
    }

    /**
     * These getters read the shared FileType, so every constant of one profile reports the same
     * values.
     */
    public Field.Store store() {
        return type.store;
    }

    public Field.Index tokenised() {
        return type.tokenized;
    }

    public Field.TermVector getTermVector() {
        return type.termVector;
    }

    /**
     * Returns the profile's own array, not a copy, so a change to it would affect every constant
     * sharing that profile.
     */
    public Analyzer[] Analyzers() {
        return type.analyzers;
    }

    /**
     * With one analyzer the base name is returned whatever i is, for example COMMENT.name(3) is
     * "comment". With two, "_" and i are appended: FILENAME.name(0) is "filename_0" and name(1) is
     * "filename_1". i is not range-checked.
     */
    public String name(int i) {
        if (type.analyzers.length == 1)
            return this.name;
        return this.name + '_' + i;
    }

    /**
     * Constants without a config entry return false here and 1.0f from getValue.
     */
    public abstract boolean isSet(QuicksearchFields config);

    public abstract float getValue(QuicksearchFields config);

    public abstract void setValue(QuicksearchFields config, float value);

    /**
     * True only for FILENAME, AUTHOR, BRANCH, TAG, CSID and DATE; PATH and the id-profile
     * constants give false even though their analyzers are similar.
     */
    public boolean isKeyword() {
        return type == FileType.keyword;
    }

    /**
     * One analyzer per indexed variant of a field; field k of that variant is named by name(k).
     */
    private static class FileType {
        private final Analyzer[] analyzers;
        private final Field.Store store;
        private final Field.Index tokenized;
        private final Field.TermVector termVector;

        /**
         * A single FreeTextAnalyzer, stored compressed, with term vectors that keep positions and
         * offsets.
         */
        private static FileType text = new FileType(new Analyzer[] {new FreeTextAnalyzer()}, Field.Store.COMPRESS, Field.Index.TOKENIZED, Field.TermVector.WITH_POSITIONS_OFFSETS);
        /**
         * Two analyzers yield two fields, "_0" and "_1"; they are marked tokenized even though the
         * first uses KeywordAnalyzer.
         */
        private static FileType keyword = new FileType(new Analyzer[] {new KeywordAnalyzer(), new CharAnalyzer()}, Field.Store.COMPRESS, Field.Index.TOKENIZED, Field.TermVector.NO);
        /**
         * Stored uncompressed, unlike text and keyword fields.
         */
        private static FileType path = new FileType(new Analyzer[] {new PathAnalyzer(), new CharAnalyzer()}, Field.Store.YES, Field.Index.TOKENIZED, Field.TermVector.NO);
        /**
         * Indexed untokenized as a single field.
         */
        private static FileType id = new FileType(new Analyzer[] {new KeywordAnalyzer()}, Field.Store.YES, Field.Index.UN_TOKENIZED, Field.TermVector.NO);

        public FileType(Analyzer[] analyzers, Field.Store store, Field.Index tokenized, Field.TermVector termVector) {
            this.analyzers = analyzers;
            this.store = store;
            this.tokenized = tokenized;
            this.termVector = termVector;
        }
    }
}
