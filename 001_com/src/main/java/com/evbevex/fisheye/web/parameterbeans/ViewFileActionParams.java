/*
 * Carries what a file-view action computes for one request: history and revision, annotation and
 * syntax data, line content, diff endpoints, keyword-expansion options and extra gutters, around a
 * BaseActionParams fixed at construction. Most members are plain setter and getter pairs that
 * store and return values unchanged. Two pieces of behaviour go further. getHistexpand derives the
 * keyword expansion from the stored history, and the gutter list accumulates entries through
 * addGutter so that getExtraGutters can report how many were added. A WatchParams is created in
 * the constructor, so getWatchParams is non-null unless setWatchParams replaces it with null.
 */
package com.evbevex.fisheye.web.parameterbeans;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cvsrep.KeywordExpansion;
import com.evbevex.fisheye.cvsrep.cache.CvsFileHistory;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.syntax.RegionList;
import com.evbevex.fisheye.vis.AnnotationColourer;
import com.evbevex.fisheye.vis.Gutter;
import com.evbevex.fisheye.web.FileDiffExplorer;
import com.evbevex.fisheye.web.FisheyeFileHistoryExplorer;
import com.evbevex.fisheye.web.WaybackSpec;

import java.util.LinkedList;
import java.util.List;

public class ViewFileActionParams {
    private WaybackSpec wbSpec;

    private Path fpath;
    private Path path;
    private FileHistory hist;
    private FisheyeFileHistoryExplorer histExplorer;
    private String rev;
    /**
     * Stored apart from info below. Both hold a FileRevision and neither setter touches the other,
     * so a caller must set each one it reads.
     */
    private FileRevision fileRevision;
    private String revname;
    private Blame annotator;
    private FileRevision info;
    /**
     * Null until setEolTerminated runs, like the other Boolean fields here; unboxing an unset one
     * throws a NullPointerException.
     */
    private Boolean isEolTerminated;
    private String chartmap;
    private RegionList regions;
    private String syntaxname;
    private IndexedLineReader lines;
    private AnnotationColourer colourer;
    private String earlierRev;
    private Boolean earlierDiff;
    private String laterRev;
    /**
     * r1 and r2 hold revision strings, while r1info and r2info hold their FileRevision objects.
     * Each of the four is set independently, so nothing here keeps a string and its info in step.
     */
    private String r1;
    private FileRevision r1info;
    private String r2;
    private FileRevision r2info;
    private String ignoreStr;
    private FileDiffExplorer diffs;
    private String histimagemap;
    /**
     * The array reference is stored and returned as is, so later changes a caller makes to the
     * array are visible through getKeywordOpts.
     */
    private String[] keywordOpts;
    private String koptGiven;
    private String kopt;
    private Boolean noData;
    private Boolean requiresAuth;
    private final BaseActionParams baseParams;
    /**
     * Not final, unlike baseParams, so setWatchParams can replace the instance created in the
     * constructor.
     */
    private WatchParams watchParams;

    /**
     * Created empty and never replaced, so addGutter and any caller holding the list from
     * getGutterRenders add to the same object.
     */
    private final List<Gutter> gutterRenders = new LinkedList<Gutter>();

    public ViewFileActionParams(BaseActionParams params) {
        // Created before any setter can run, so a freshly built bean already has a WatchParams to
        // populate.
        watchParams = new WatchParams();
        baseParams = params;
    }

    public BaseActionParams getBaseParams() {
        return baseParams;
    }

    public void setWbSpec(WaybackSpec wbSpec) {
        this.wbSpec = wbSpec;
    }

    public WaybackSpec getWbSpec() {
        return wbSpec;
    }

    public void setFileRevision(FileRevision rev) {
        this.fileRevision = rev;
    }

    public FileRevision getFileRevision() {
        return fileRevision;
    }

    public Path getFpath() {
        return fpath;
    }

    public Path getPath() {
        return path;
    }

    public FileHistory getHist() {
        return hist;
    }

    public FisheyeFileHistoryExplorer getHistExplorer() {
        return histExplorer;
    }

    public String getRev() {
        return rev;
    }

    public String getRevname() {
        return revname;
    }

    public Blame getAnnotator() {
        return annotator;
    }

    public FileRevision getInfo() {
        return info;
    }

    public Boolean getEolTerminated() {
        return isEolTerminated;
    }

    public String getChartmap() {
        return chartmap;
    }

    public RegionList getRegions() {
        return regions;
    }

    public String getSyntaxname() {
        return syntaxname;
    }

    public IndexedLineReader getLines() {
        return lines;
    }

    public AnnotationColourer getColourer() {
        return colourer;
    }

    public String getEarlierRev() {
        return earlierRev;
    }

    public Boolean getEarlierDiff() {
        return earlierDiff;
    }

    public String getLaterRev() {
        return laterRev;
    }

    public String getR1() {
        return r1;
    }

    public FileRevision getR1info() {
        return r1info;
    }

    public String getR2() {
        return r2;
    }

    public FileRevision getR2info() {
        return r2info;
    }

    public String getIgnoreStr() {
        return ignoreStr;
    }

    public FileDiffExplorer getDiffs() {
        return diffs;
    }

    public String getHistimagemap() {
        return histimagemap;
    }

    public String[] getKeywordOpts() {
        return keywordOpts;
    }

    public String getKoptGiven() {
        return koptGiven;
    }

    public String getKopt() {
        return kopt;
    }

    public Boolean getNoData() {
        return noData;
    }

    public Boolean getRequiresAuth() {
        return requiresAuth;
    }

    /**
     * Only a CvsFileHistory carries a keyword expansion, so the history is checked by type before
     * the cast. Any other FileHistory yields null, and so does an unset hist, because instanceof
     * is false for null.
     */
    public KeywordExpansion getHistexpand() {
        if (hist instanceof CvsFileHistory) {
            CvsFileHistory cfh = (CvsFileHistory) hist;
            return cfh.getExpand();
        } else {
            return null;
        }
    }

    public void setFpath(Path fpath) {
        this.fpath = fpath;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public void setHist(FileHistory hist) {
        this.hist = hist;
    }

    public void setHistExplorer(FisheyeFileHistoryExplorer histExplorer) {
        this.histExplorer = histExplorer;
    }

    public void setRev(String rev) {
        this.rev = rev;
    }

    public void setRevname(String revname) {
        this.revname = revname;
    }

    public void setAnnotator(Blame annotator) {
        this.annotator = annotator;
    }

    public void setInfo(FileRevision info) {
        this.info = info;
    }

    public void setEolTerminated(Boolean eolTerminated) {
        isEolTerminated = eolTerminated;
    }

    public void setChartmap(String chartmap) {
        this.chartmap = chartmap;
    }

    public void setRegions(RegionList regions) {
        this.regions = regions;
    }

    public void setSyntaxname(String syntaxname) {
        this.syntaxname = syntaxname;
    }

    public void setLines(IndexedLineReader lines) {
        this.lines = lines;
    }

    public void setColourer(AnnotationColourer colourer) {
        this.colourer = colourer;
    }

    public void setEarlierRev(String earlierRev) {
        this.earlierRev = earlierRev;
    }

    public void setEarlierDiff(Boolean earlierDiff) {
        this.earlierDiff = earlierDiff;
    }

    public void setLaterRev(String laterRev) {
        this.laterRev = laterRev;
    }

    public void setR1(String r1) {
        this.r1 = r1;
    }

    public void setR1info(FileRevision r1info) {
        this.r1info = r1info;
    }

    public void setR2(String r2) {
        this.r2 = r2;
    }

    public void setR2info(FileRevision r2info) {
        this.r2info = r2info;
    }

    public void setIgnoreStr(String ignoreStr) {
        this.ignoreStr = ignoreStr;
    }

    public void setDiffs(FileDiffExplorer diffs) {
        this.diffs = diffs;
    }

    public void setHistimagemap(String histimagemap) {
        this.histimagemap = histimagemap;
    }

    public void setKeywordOpts(String[] keywordOpts) {
        this.keywordOpts = keywordOpts;
    }

    public void setKoptGiven(String koptGiven) {
        this.koptGiven = koptGiven;
    }

    public void setKopt(String kopt) {
        this.kopt = kopt;
    }

    public void setNoData(Boolean noData) {
        this.noData = noData;
    }

    public void setRequiresAuth(Boolean requiresAuth) {
        this.requiresAuth = requiresAuth;
    }

    public WatchParams getWatchParams() {
        return watchParams;
    }

    public void setWatchParams(WatchParams watchParams) {
        this.watchParams = watchParams;
    }

    public List<Gutter> getGutterRenders() {
        return gutterRenders;
    }

    /**
     * Appends in call order, and the LinkedList keeps that order when the list is iterated.
     */
    public void addGutter(Gutter gutter) {
        gutterRenders.add(gutter);
    }

    /**
     * @return The number of gutters that need to be rendered
     */
    public int getExtraGutters() {
        // Counts every gutter added, whether through addGutter or through the list from
        // getGutterRenders. For example, two addGutter calls on a new bean make this return 2.
        return gutterRenders.size();
    }
}
