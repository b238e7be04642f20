/*
 * Builds a line diff between two revisions of a file and wraps it in a FileDiffExplorer for
 * display. getDiffExp loads both revisions' contents through the ContentManager and registers the
 * readers with the thread's Disposer. It then hands them to diffReaders, which computes the hunks,
 * rewinds the readers, picks a syntax definition by file name and constructs the explorer. The
 * diff and the explorer share the same two readers, so reader position matters between the two
 * steps.
 */
package com.evbevex.fisheye.diff;

import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.SyntaxDefinitions;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.syntax.SyntaxDefinition;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.web.DiffExplorer;
import com.evbevex.fisheye.web.FileDiffExplorer;

import java.io.IOException;

public class DiffHelper {
  public static FileDiffExplorer diffReaders(
    IndexedLineReader lineReader1,
    IndexedLineReader lineReader2,
    LineComparator lc,
    String fileName,
    String r1,
    String r2,
    boolean sideBySide,
    boolean softWrap
  ) throws IOException {

    HunkList hunks = Diff.diff(new TextFileDiffSequences(lineReader1, lineReader2, lc));
    lineReader1.seekLine(0);
    lineReader2.seekLine(0);
    SyntaxDefinitions defs = AppConfig.getsConfig().getSyntaxDefinitions();
    SyntaxDefinition def;
    // Falls back to PASS_THRU when no syntax definitions are configured or no file name is given,
    // so a null name never reaches getSyntaxDefinitionForFile.
    if (defs != null && fileName != null) {
      def = defs.getSyntaxDefinitionForFile(fileName);
    } else {
      def = SyntaxDefinition.PASS_THRU;
    }
    return new FileDiffExplorer(lineReader1, lineReader2, hunks, r1, r2, def, sideBySide, softWrap);
  }

  public static DiffExplorer getDiffExp(
    ContentManager contentManager,
    Source source,
    FileRevisionExtraInfo frx,
    String keywordOpts,
    String diffOpts,
    int context,
    boolean sideBySide,
    boolean softWrap
  ) throws Exception {
    // A file revision without a from-revision has nothing to compare against, so this fails before
    // any content is loaded.
    if (frx.getFromRevision() == null) {
      throw new Exception("Not enough revisions to diff");
    }
    Disposer disposer = Disposer.threadInstance();
    IndexedLineReader reader1 = contentManager.getContents(source, frx.getReview().getProject(), frx.getFromRevision(), disposer, keywordOpts);
    // Readers are handed to the thread's Disposer instead of being closed here, since the returned
    // explorer keeps them.
    disposer.add(reader1);
    IndexedLineReader reader2 = contentManager.getContents(source, frx.getReview().getProject(), frx.getFileRevision(), disposer, keywordOpts);
    disposer.add(reader2);
    // If either revision's contents could not be obtained, no diff is built and null is returned.
    if (reader1 != null && reader2 != null) {
      String fileName = frx.getFileRevision().getFePath().getName();

      String fromRev = frx.getFromRevision().getRevision();
      String toRev = frx.getFileRevision().getRevision();
      // For a deleted file, null is passed as the to-revision label.
      if (frx.getFileRevision().isDeletion()) {
        toRev = null;
      }

      // diffOpts selects the LineComparator, and the context count is applied only after the
      // explorer is constructed.
      DiffExplorer diffExp = diffReaders(reader1, reader2, LineComparator.fromDiffOption(diffOpts), fileName, fromRev, toRev, sideBySide, softWrap);
      diffExp.setContextLines(context);
      return diffExp;
    }
    return null;
  }
}
