package com.evbevex.fisheye.search.quicksearch2;

import com.evbevex.fisheye.config1.QuicksearchReturntypes;

/**
 * Lists the document types quicksearch can return, each bound to its own isSet, getValue and
 * setValue on the return-type section of the config, so Boosts can loop over values() instead of
 * naming each accessor. Boosts calls isSet before getValue, so an unset type keeps the map default
 * of 1.0 rather than whatever the getter would return.
 */
public enum DocTypes {
    /**
     * Each constant carries its lower-case label, e.g. FILEREVISION holds "filerevision", and
     * reads and writes only its own config property.
     */
    FILEREVISION("filerevision") {
        public boolean isSet(QuicksearchReturntypes config) {
            return config.isSetFilerevision();
        }

        public float getValue(QuicksearchReturntypes config) {
            return config.getFilerevision();
        }

        public void setValue(QuicksearchReturntypes config, float value) {
            config.setFilerevision(value);
        }
    },
    CHANGESET("changeset") {
        public boolean isSet(QuicksearchReturntypes config) {
            return config.isSetChangeset();
        }

        public float getValue(QuicksearchReturntypes config) {
            return config.getChangeset();
        }

        public void setValue(QuicksearchReturntypes config, float value) {
            config.setChangeset(value);
        }
    },
    PATH("path") {
        public boolean isSet(QuicksearchReturntypes config) {
            return  config.isSetPath();
        }

        public float getValue(QuicksearchReturntypes config) {
            return config.getPath();
        }

        public void setValue(QuicksearchReturntypes config, float value) {
            config.setPath(value);
        }
    },
    BRANCH("branch") {
        public boolean isSet(QuicksearchReturntypes config) {
            return config.isSetBranch();
        }

        public float getValue(QuicksearchReturntypes config) {
            return config.getBranch();
        }

        public void setValue(QuicksearchReturntypes config, float value) {
            config.setBranch(value);
        }
    },
    TAG("tag") {
        public boolean isSet(QuicksearchReturntypes config) {
            return config.isSetTag();
        }

        public float getValue(QuicksearchReturntypes config) {
            return config.getTag();
        }

        public void setValue(QuicksearchReturntypes config, float value) {
            config.setTag(value);
        }
    };

    public abstract boolean isSet(QuicksearchReturntypes config);

    public abstract float getValue(QuicksearchReturntypes config);

    public abstract void setValue(QuicksearchReturntypes config, float value);


    /**
     * Public field holding the lower-case label; it is separate from Enum.name(), which still
     * returns the upper-case constant name such as "FILEREVISION".
     */
    public final String name;

    DocTypes(String name) {
        this.name = name;
    }

}
