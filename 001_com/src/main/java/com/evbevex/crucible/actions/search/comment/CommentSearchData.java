/*
 * Holds the criteria of a comment search. Most criteria are plain values, but the metric choices
 * are built lazily from the comment fields of the latest metrics version, with one MetricDO for
 * each numbered value, and setMetric marks them by id.
 */
package com.evbevex.crucible.actions.search.comment;

import com.evbevex.crucible.configuration.metrics.FieldDefinition;
import com.evbevex.crucible.configuration.metrics.MetricsConfig;
import com.evbevex.crucible.configuration.metrics.MetricsManager;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.reports.Period;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * The criteria of a comment search, as CommentManager.searchComments reads them.
 */
public class CommentSearchData {

    /**
     * One selectable metric value: the field's name, the value's display name and its number. Only
     * the enclosing class changes selected, through setMetric.
     */
    public static class MetricDO {
        private final Integer id;
        private final String metricName;
        private final String fieldName;
        private final Integer fieldId;
        private boolean selected;

        public MetricDO(Integer id, String metricName, String fieldName, Integer fieldId) {
            this.id = id;
            this.metricName = metricName;
            this.fieldName = fieldName;
            this.fieldId = fieldId;
        }

        public Integer getId() {
            return id;
        }

        public String getMetricName() {
            return metricName;
        }

        public String getFieldName() {
            return fieldName;
        }

        public Integer getFieldId() {
            return fieldId;
        }

        public boolean isSelected() {
            return selected;
        }
    }

    /**
     * Starts as a fresh Period, so getPeriod is not null unless setPeriod is given null.
     */
    private Period period = new Period();
    private String text;
    private String authorName;
    private Integer projectId;
    private Review review;
    private String[] state;
    private boolean comments;
    private boolean defects;
    private boolean notDeleted = true;
    private Collection<MetricDO> metrics;

    public Period getPeriod() {
        return period;
    }

    public void setPeriod(Period period) {
        this.period = period;
    }

    public String getText() {
        return text;
    }

    public String getAuthorName() {
        return authorName;
    }

    public Integer getProjectId() {
        return projectId;
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    public Review getReview() {
        return review;
    }

    public String[] getState() {
        return state;
    }

    public boolean isComments() {
        return comments;
    }

    public boolean isDefects() {
        return defects;
    }

    public void setDefects(boolean defects) {
        this.defects = defects;
    }

    public boolean isNotDeleted() {
        return notDeleted;
    }

    /**
     * One entry, not selected, for each numbered value of each comment metric of the latest
     * metrics version. Read from the database on first use.
     */
    public Collection<MetricDO> getMetrics() {
        // Built once per instance; later calls return the same collection, so selections made
        // through setMetric persist.
        if (metrics == null) {
            metrics = new ArrayList<MetricDO>();
            // Asking for the latest version may first store the default definition when the
            // database has none.
            MetricsConfig mc = MetricsManager.INSTANCE.getConfig(MetricsManager.INSTANCE.getLatestVersion());
            for (FieldDefinition fd : mc.getCommentFields().values()) {
                for (Map.Entry<Integer, String> value : fd.getValues().entrySet()) {
                    // The id is the running count, so ids run 0, 1, 2 and so on across all fields
                    // in map order. With the default definition as latest, rank's three values get
                    // 0 to 2 and classification's four values get 3 to 6.
                    metrics.add(new MetricDO(metrics.size(), fd.getName(), value.getValue(), value.getKey()));
                }
            }
        }
        return metrics;
    }

    /**
     * Scans every entry and sets the flag on the one whose id matches. An unknown or null id
     * changes nothing.
     */
    public void setMetric(Integer id, boolean selected) {
        for (MetricDO mdo : getMetrics()) {
            if (mdo.getId().equals(id)) {
                mdo.selected = selected;
            }
        }
    }
}
