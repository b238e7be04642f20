/*
 * Computes a word-level diff of two character sequences and reports which tokens changed on each
 * side. The constructor splits each input into tokens held as Region offsets: runs of letters or
 * digits, plus every other non-whitespace character on its own. It wraps both token lists in a
 * RegionListDiffSequences. doDiff must be called before either region getter, since the hunk list
 * is only set there. Each getter walks the hunks with a HunkVisitor that copies the affected
 * tokens' offsets into a RegionList tagged ediff=changed.
 */
package com.evbevex.fisheye.diff;

import com.evbevex.fisheye.syntax.Region;
import com.evbevex.fisheye.syntax.RegionList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EDiff {
  private RegionListDiffSequences seq;

  private HunkList mHunks;

  private final List<Region> mA1;

  private final List<Region> mB1;

  /**
   * Collects the Regions of one side's tokens that fall inside hunks; each subclass decides which
   * hunk kinds count and which side's indices to use.
   */
  private abstract static class HunkVisitor implements HunkList.Visitor {
    private final List mBlock;

    private RegionList regions = new RegionList();

    /**
     * One property map is shared by every Region this visitor emits, so all of them carry the same
     * instance.
     */
    private final Map<String, String> mChangeProps;

    public HunkVisitor(List block) {
      mChangeProps = new HashMap<String, String>();
      this.mBlock = block;
      mChangeProps.put("ediff", "changed");
    }

    /**
     * lineNo and count are token indices into mBlock, not character offsets; each emitted Region
     * reuses its token's start and end.
     */
    protected void process(int lineNo, int count) {
      for (int i = lineNo; i < lineNo + count; i++) {
        Region p = (Region) mBlock.get(i);
        regions.add(new Region(p.getStart(), p.getEnd(), mChangeProps));
      }
    }
  }

  public EDiff(CharSequence a, CharSequence b) {
    mA1 = makeBlock(a);
    mB1 = makeBlock(b);
    seq = new RegionListDiffSequences(mA1, a, mB1, b);
  }


  public void doDiff() {
    mHunks = Diff.diff(seq);
  }

  /**
   * Sum of both token counts, not character lengths; for example "ab, c" against "ab" gives 3 + 1
   * = 4.
   */
  public int getTotalBlockLength() {
    return mA1.size() + mB1.size();
  }

  private List<Region> makeBlock(CharSequence a) {
    List<Region> block = new ArrayList<Region>();
    splitInput(block, a);
    return block;
  }

  /**
   * Example: "ab, c" yields [0,2) for ab and [2,3) for the comma, skips the space, then [4,5) for
   * c. Whitespace is never a token, so inputs differing only in spacing give identical token
   * lists.
   */
  private void splitInput(List<Region> positions, CharSequence input) {
    int i = 0;
    while (i < input.length()) {
      char c = input.charAt(i);
      if (isWordChar(c)) {
        int len = 1;
        while (i + len < input.length() && isWordChar(input.charAt(i + len))) {
          len++;
        }
        Region pos = new Region(i, i + len);
        positions.add(pos);
        i += len;
      } else if (Character.isWhitespace(c)) {
        i++;
      } else {
        Region pos = new Region(i, i + 1);
        positions.add(pos);
        i++;
      }
    }
  }

  /**
   * Marks original-side tokens that were removed or replaced: change and delete hunks use their
   * from indices, and adds have no original tokens.
   */
  public RegionList getOriginalRegions() throws IOException {
    HunkVisitor hv = new HunkVisitor(mA1) {
      public void common(int fromStart, int toStart, int lenx, int leny, boolean skipPrevious) {
        // do nothing
      }

      public void change(Hunk hunk) {
        process(hunk.getFrom(), hunk.getFromCount());
      }

      public void add(Hunk hunk) {
        // do nothing
      }

      public void delete(Hunk hunk) {
        process(hunk.getFrom(), hunk.getFromCount());
      }
    };
    mHunks.visit(hv);
    return hv.regions;
  }

  /**
   * Mirror of getOriginalRegions for the revised side: change and add hunks mark tokens by their
   * to indices, and deletions have nothing on this side.
   */
  public RegionList getRevisedRegions() throws IOException {
    HunkVisitor hv = new HunkVisitor(mB1) {
      public void common(int fromStart, int toStart, int lenx, int leny, boolean skipPrevious) {
        // do nothing
      }

      public void change(Hunk hunk) {
        process(hunk.getTo(), hunk.getToCount());
      }

      public void add(Hunk hunk) {
        process(hunk.getTo(), hunk.getToCount());
      }

      public void delete(Hunk hunk) {
        // do nothing
      }
    };
    mHunks.visit(hv);
    return hv.regions;
  }

  private static boolean isWordChar(char c) {
    return Character.isLetterOrDigit(c);
  }
}
