/*
 * Holds chart page state and builds the option lists for its dropdowns from a wayback chart spec
 * and the repository engine. Call setWbSpec before setupChartDropdowns, or the defaults apply:
 * chart Area, stack None, y-axis Tight, and no selected authors or extensions. setupChartDropdowns
 * sets showAuthorLinecount before building the stack list, which reads it. Selection and disabling
 * use case-insensitive text matches against the spec.
 */
package com.evbevex.fisheye.web.parameterbeans;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.web.ChartOption;
import com.evbevex.fisheye.web.FisheyeRepositoryExplorer;
import com.evbevex.fisheye.web.WaybackSpecChart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChartPageActionParams {
    private WaybackSpecChart wbSpec;
    private Path fpath;
    private Path path;
    private FisheyeRepositoryExplorer repository;
    /**
     * Boxed Boolean that setupStackTypesDropdown and isEnableAuthorDropdown unbox, so it must be
     * set by setupChartDropdowns or its setter before either runs, or a NullPointerException
     * follows.
     */
    private Boolean showAuthorLinecount;
    /**
     * Created empty and returned directly by getAvailableAuthors and getAvailableBranches; nothing
     * in this class fills them, and they are separate from the local authors list in
     * setupChartDropdowns.
     */
    private final List<String> authors = new ArrayList<String>();
    private final List<String> branches = new ArrayList<String>();
    private String authorHistoryMap;

    private Boolean noData;
    private String title;
    private List<ChartOption> chartTypeOptions;
    private List<ChartOption> stackTypeOptions;
    private List<ChartOption> authorOptions;
    private List<ChartOption> extnOptions;
    private List<ChartOption> yAxisOptions;
    private final BaseActionParams baseParams;

    public ChartPageActionParams(BaseActionParams params) {
        baseParams = params;
    }

    public BaseActionParams getBaseParams() {
        return baseParams;
    }

    public List<String> getAvailableAuthors() {
        return authors;
    }

    public List<String> getAvailableBranches() {
        return branches;
    }

    public WaybackSpecChart getWbSpec() {
        return wbSpec;
    }

    public Path getFpath() {
        return fpath;
    }

    public Path getPath() {
        return path;
    }

    public FisheyeRepositoryExplorer getRepository() {
        return repository;
    }

    public Boolean getShowAuthorLinecount() {
        return showAuthorLinecount;
    }

    public String getAuthorHistoryMap() {
        return authorHistoryMap;
    }

    public Boolean getNoData() {
        return noData;
    }

    public String getTitle() {
        return title;
    }

    public List<ChartOption> getChartTypeOptions() {
        return chartTypeOptions;
    }

    public List<ChartOption> getStackTypeOptions() {
        return stackTypeOptions;
    }

    public List<ChartOption> getAuthorOptions() {
        return authorOptions;
    }

    public List<ChartOption> getExtnOptions() {
        return extnOptions;
    }

    public List<ChartOption> getYAxisOptions() {
        return yAxisOptions;
    }

    /**
     * showAuthorLinecount must be assigned first because setupStackTypesDropdown reads it. The
     * spec's extension list is copied before removeAll, so the spec itself is not changed. The
     * "__NO_EXTENSION__" marker is stripped from the selection so it is not inserted as a real
     * extension. It comes back instead as a "None" option at index 0, selected only when the spec
     * contains the marker.
     */
    public void setupChartDropdowns(Path path, RepositoryEngine engine) throws DbException {
        showAuthorLinecount = engine.getRevisionCache().showAuthorLinecount();


        chartTypeOptions = setupChartTypesDropdown();
        stackTypeOptions = setupStackTypesDropdown();
        yAxisOptions = setupYAxisOptions();


        List<String> authors = engine.getRevisionCache().findAuthors(path);
        // List.remove(Object) drops only the first empty author, and it changes the list returned
        // by findAuthors.
        authors.remove("");
        authorOptions = setupDropdown(authors, getWbAuthors());

        List<String> selectedExtns = new ArrayList<String>(getWbExtns());
        selectedExtns.removeAll(Collections.singleton("__NO_EXTENSION__"));
        extnOptions = setupDropdown(engine.getBucketGraph().getAvailableExtensions(path), selectedExtns);
        extnOptions.add(0, new ChartOption("None", (getWbExtns().contains("__NO_EXTENSION__")), false, "__NO_EXTENSION__"));
    }

    /**
     * Makes one unselected option per string, then handles each selected value. A value already
     * present is marked selected; a value not present is inserted at the front of both strings and
     * types, so indexOf keeps matching option positions. With strings [a,b] and selected [b,c], b
     * is found at index 1 and marked, then c is missing, so the strings become [c,a,b] and the
     * options c(selected), a, b(selected). The caller's strings list is changed, and with
     * duplicate strings only the first one is marked.
     */
    private static List<ChartOption> setupDropdown(List<String> strings, List<String> selected) {

        List<ChartOption> types = new ArrayList<ChartOption>();
        for (String s : strings) {
            types.add(new ChartOption(s, false, false));
        }

        if (selected != null) {

            for (String s : selected) {
                int index = strings.indexOf(s);
                if (index < 0) {
                    strings.add(0, s);
                    types.add(0, new ChartOption(s, true, false));
                } else {
                    types.get(index).setSelected(true);
                }
            }
        }
        return types;
    }


    /**
     * The option whose text matches the spec chart type is selected. Pie is disabled when the
     * stack type is None, so a "pie" chart with a "None" stack comes out both selected and
     * disabled.
     */
    List<ChartOption> setupChartTypesDropdown() {
        List<ChartOption> chartTypes = new ArrayList<ChartOption>();
        ChartOption optionArea = new ChartOption("Area");
        ChartOption optionLine = new ChartOption("Line");
        ChartOption optionPie = new ChartOption("Pie");
        ChartOption optionChangeLine = new ChartOption("Change");
        chartTypes.add(optionArea);
        chartTypes.add(optionLine);
        chartTypes.add(optionPie);
        chartTypes.add(optionChangeLine);

        for (ChartOption option : chartTypes) {
            if (option.getText().equalsIgnoreCase(getWbChartType())) {
                option.setSelected(true);
            }
        }

        if (getWbStackType().equalsIgnoreCase("None")) {
            optionPie.setDisabled(true);
        }

        return chartTypes;
    }


    /**
     * Author is disabled when the author line count is not shown. None is disabled for a Pie
     * chart, the reverse of the Pie rule in the chart-type list.
     */
    List<ChartOption> setupStackTypesDropdown() {
        List<ChartOption> stackTypes = new ArrayList<ChartOption>();
        ChartOption optionNone = new ChartOption("None");
        ChartOption optionSubdir = new ChartOption("Subdirectory");
        ChartOption optionAuthor = new ChartOption("Author");
        ChartOption optionExtn = new ChartOption("Extension");
        stackTypes.add(optionNone);
        stackTypes.add(optionSubdir);
        stackTypes.add(optionAuthor);
        stackTypes.add(optionExtn);


        if (!showAuthorLinecount) {
            optionAuthor.setDisabled(true);
        }

        if (getWbChartType().equalsIgnoreCase("Pie")) {
            optionNone.setDisabled(true);
        }

        for (ChartOption option : stackTypes) {
            if (option.getText().equalsIgnoreCase(getWbStackType())) {
                option.setSelected(true);
            }
        }

        return stackTypes;
    }


    /**
     * Exactly one option is selected: Full only when the spec says "Full" in any case, and Tight
     * for anything else, including the default.
     */
    List<ChartOption> setupYAxisOptions() {
        List<ChartOption> yAxisTypes = new ArrayList<ChartOption>();
        ChartOption optionFull = new ChartOption("Full");
        ChartOption optionTight = new ChartOption("Tight");
        yAxisTypes.add(optionFull);
        yAxisTypes.add(optionTight);


        if (getWbYAxisType().equalsIgnoreCase("Full")) {
            optionFull.setSelected(true);
        } else {
            optionTight.setSelected(true);
        }

        return yAxisTypes;
    }

    /**
     * These getters fall back to defaults when no spec is set; otherwise they return the spec's
     * value unchanged.
     */
    private String getWbYAxisType() {
        if (wbSpec != null) {
            return wbSpec.getYAxisType();
        } else {
            return "Tight";
        }
    }

    private String getWbStackType() {
        if (wbSpec != null) {
            return wbSpec.getStackType();
        } else {
            return "None";
        }
    }

    private String getWbChartType() {
        if (wbSpec != null) {
            return wbSpec.getChartType();
        } else {
            return "Area";
        }
    }

    /**
     * Returns an empty immutable list when there is no spec or the spec has no extensions;
     * otherwise it returns the spec's own list, which callers must copy before changing.
     */
    private List<String> getWbExtns() {
        if (wbSpec != null) {
            List<String> result = wbSpec.getExtns();
            if (result != null) {
                return result;
            }
        }
        return Collections.emptyList();
    }

    private List<String> getWbAuthors() {
        if (wbSpec != null) {
            List<String> result = wbSpec.getAuthors();
            if (result != null) {
                return result;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Unboxes showAuthorLinecount, so it carries the same null precondition as the stack dropdown.
     */
    public boolean isEnableAuthorDropdown() {
        return showAuthorLinecount;
    }

    public void setWbSpec(WaybackSpecChart wbSpec) {
        this.wbSpec = wbSpec;
    }

    public void setFpath(Path fpath) {
        this.fpath = fpath;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public void setRepository(FisheyeRepositoryExplorer repository) {
        this.repository = repository;
    }

    public void setShowAuthorLinecount(Boolean showAuthorLinecount) {
        this.showAuthorLinecount = showAuthorLinecount;
    }

    public void setAuthorHistoryMap(String authorHistoryMap) {
        this.authorHistoryMap = authorHistoryMap;
    }

    public void setNoData(Boolean noData) {
        this.noData = noData;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
