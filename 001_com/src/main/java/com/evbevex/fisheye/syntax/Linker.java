package com.evbevex.fisheye.syntax;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns references in text (issue keys, URLs and the like) into link regions, using syntax
 * definitions whose rules give each match an href.
 */
public class Linker {

    public static final String FINDLINKS = "findlinks";

    private final List<SyntaxDefinition> highlighters = new ArrayList<SyntaxDefinition>();

    public void addHighlighter(SyntaxDefinition def) {
        highlighters.add(def);
    }

    public void addHighlighters(Linker other) {
        highlighters.addAll(other.highlighters);
    }

    public boolean isEmpty() {
        return highlighters.isEmpty();
    }

    /**
     * Adds to regions the links found inside each region marked findlinks=true. Where two
     * highlighters match overlapping text, the one added first wins.
     */
    public void insertLinks(CharSequence text, RegionList regions) {
        List<Region> targets = new ArrayList<Region>();
        for (Region r : regions) {
            if ("true".equals(r.getProperty(FINDLINKS))) {
                targets.add(r);
            }
        }
        for (Region target : targets) {
            List<Region> found = new ArrayList<Region>();
            for (SyntaxDefinition def : highlighters) {
                RegionList links = new RegionList();
                def.addRegions(text, target.getStart(), target.getEnd(), links);
                for (Region link : links) {
                    if (!overlaps(found, link)) {
                        found.add(link);
                    }
                }
            }
            for (Region link : found) {
                regions.add(link);
            }
        }
    }

    private static boolean overlaps(List<Region> regions, Region r) {
        for (Region o : regions) {
            if (r.getStart() < o.getEnd() && o.getStart() < r.getEnd()) {
                return true;
            }
        }
        return false;
    }
}
