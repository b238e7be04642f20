/*
 * Lists repository property names, each paired with its string key in infdbString.
 */
package com.evbevex.fisheye.rep;

public enum CommonProperties {

    INDEXING_PHASE("IndexingPhase"),

    PHASE1_SLURP("Phase1Slurp"),

    PHASE2_SLURP("Phase2Slurp"),
                
    INITIAL_DONE("InitialIndex"),

    LAST_MODIFIED("LastModified"),

    CREATE_ON_DEMAND("CreateOnDemand"),

    STORE_DIFFS("StoreDiffs"),
               
    QUICKSEARCH_VERSION("NewQuicksearch"),
    QUICKSEARCH_RESLURPED("NewQuicksearchReslurped"),

    META_LASTCHANGESETID ("LastMetadataRevid"),
    CONTENT_LASTPATHID("LastContentRevid"),

    META_LASTPATHID("LastMetadataPathId"),
    META_LASTTAGID("LastMetadataTagId"),

    CRUCACHE_VER("cru.version");
      
    CommonProperties(String infdbString) {
        this.infdbString = infdbString;
    }

    /**
     * The key differs from the constant name; for example, QUICKSEARCH_VERSION uses
     * "NewQuicksearch", so renaming a constant leaves the key unchanged.
     */
    public final String infdbString;

}
