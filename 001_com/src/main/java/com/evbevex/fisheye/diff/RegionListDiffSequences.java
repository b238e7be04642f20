/*
 * Lets the generic diff compare two lists of text regions instead of file lines. Each Region is a
 * start/end span into its own CharSequence. The constructor hashes every span's text and passes
 * the two hash lists to setup. equalImpl compares the spans' actual characters whenever the diff
 * asks whether two entries match.
 */
package com.evbevex.fisheye.diff;

import com.evbevex.fisheye.syntax.Region;
import com.evbevex.fisheye.syntax.RegionList;
import com.evbevex.fisheye.util.StringUtil;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;

public class RegionListDiffSequences extends RemappingDiffSequences {
  private final List<Region> mOrig;

  private final List<Region> mRevised;

  private final CharSequence mOrigSequence, mRevisedSequence;

  /**
   * Convenience form that takes RegionLists and diffs their list views.
   */
  public RegionListDiffSequences(RegionList orig, CharSequence origSequence, RegionList revised, CharSequence revisedSequence) {
    this(orig.asList(), origSequence, revised.asList(), revisedSequence);
  }

  public RegionListDiffSequences(List<Region> orig, CharSequence origSequence, List<Region> revised, CharSequence revisedSequence) {
    super(false);
    mOrig = orig;
    mRevised = revised;
    mOrigSequence = origSequence;
    mRevisedSequence = revisedSequence;

    // Hash lists are sized from the region counts and filled in region order, so hash index i
    // corresponds to region i.
    IntList origHashes = new IntArrayList(mOrig.size());
    IntList revisedHashes = new IntArrayList(mRevised.size());

    scanRegions(orig, mOrigSequence, origHashes);
    scanRegions(revised, mRevisedSequence, revisedHashes);

    setup(origHashes, revisedHashes);
  }

  private static void scanRegions(List<Region> regions, CharSequence input, IntList hashes) {
    for (Region region : regions) {
      // Spans must lie inside input, or subSequence throws IndexOutOfBoundsException.
      CharSequence s = getCharSequence(input, region);
      hashes.add(StringUtil.stringHashCode(s));
    }
  }

  /**
   * Equal hashes do not prove equal text, so entries are confirmed by comparing the two substrings
   * themselves.
   */
  protected boolean equalImpl(int aOriginalIndex, int aRevisionIndex) {

    Region a = mOrig.get(aOriginalIndex);
    Region b = mRevised.get(aRevisionIndex);

    CharSequence sa = getCharSequence(mOrigSequence, a);
    CharSequence sb = getCharSequence(mRevisedSequence, b);

    return StringUtil.equal(sa, sb);
  }

  private static CharSequence getCharSequence(CharSequence s, Region a) {
    return s.subSequence(a.getStart(), a.getEnd());
  }

  /**
   * Returns false for every index, so no region on either side is flagged as ignorable.
   */
  protected boolean ignoreOriginalLine(int i) {
    return false;
  }

  protected boolean ignoreRevisedLine(int i) {
    return false;
  }
}
