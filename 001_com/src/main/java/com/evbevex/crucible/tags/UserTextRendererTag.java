/*
 * Renders free user text with links inserted. It wraps the whole text in one region marked
 * findlinks, lets a linker add link regions, and prints the text through the inherited region
 * output. The linker comes from the source of the review project's default repository when one is
 * set and supplies a linker, and from the application default otherwise.
 */
package com.evbevex.crucible.tags;

import com.evbevex.crucible.filters.CrucibleFilter;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.syntax.Linker;
import com.evbevex.fisheye.syntax.Region;
import com.evbevex.fisheye.syntax.RegionList;
import com.evbevex.fisheye.web.tags.AbstractRegionListTag;

import java.io.IOException;
import java.util.Collections;

import org.apache.commons.lang.StringUtils;

public class UserTextRendererTag extends AbstractRegionListTag {
    private String text;
    private String repname;

    public void setText(String text) {
        this.text = text;
    }

    public void setReview(Review review) {
        // With a null review, repname stays unset, which selects the default linker.
        if (review != null)
            repname = review.getProject().getDefaultRepositoryName();
    }

    public void doTag() throws IOException {
        RegionList regions = makeRegions();
        // text must be non-null, and the range from 0 to its length covers every character.
        outputRegion(text, regions, 0, text.length());
    }

    private RegionList makeRegions() {
        RegionList regions = new RegionList();
        regions.add(new Region(0, text.length(), Collections.singletonMap("findlinks", "true")));

        Linker l = makeLinker();
        l.insertLinks(text, regions);

        return regions;
    }

    private Linker makeLinker() {
        Linker linker = null;
        if (StringUtils.isNotEmpty(repname)) {
            Source s = CrucibleFilter.getSource(repname);
            linker = s.getLinker();
        }
        if (linker == null) {
            linker = AppConfig.getsConfig().getDefaultLinker();
        }
        return linker;
    }

    @Override
    protected String getSpanClass(Region region) {
        return null;
    }
}
