/*
 * Parses one renaming rule, a new label followed by old labels in parentheses such as "Core
 * (core-a|core-b)". It applies the rule by merging the values of the old labels under the new
 * label, in pie data or in bucket series.
 */
package com.evbevex.fisheye.bucket;

import com.evbevex.fisheye.rep.DbException;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RenamingRule{
    private final String newLabel;
    private final List<String> oldLabels = new ArrayList<String>();

    /**
     * The pattern is greedy, so it spans from the first '(' to the last ')'. Input without
     * parentheses makes group() throw IllegalStateException.
     */
    private static final Pattern oldLabelsPattern = Pattern.compile("\\(.*\\)");
    private static final String oldLabelsSeparator = "|";

    public RenamingRule(String s){
        Matcher matcher = oldLabelsPattern.matcher(s);
        matcher.find();
        String sOldLabels = matcher.group();
        //delete brackets
        sOldLabels = sOldLabels.substring(1, sOldLabels.length() - 1);
        for (String oldLabel : sOldLabels.split(Pattern.quote(oldLabelsSeparator))){
            addOldLabel(oldLabel);
        }
        // The new label is whatever is left once the parenthesized part is removed, trimmed, for
        // example "Core".
        newLabel = matcher.replaceAll("").trim();
    }

    private void addOldLabel(String oldLabel){
        oldLabel = oldLabel.trim();
        if (oldLabel.length()==0){
            return;
        }
        oldLabels.add(oldLabel);
    }

    public void applyRulePie(Object2IntMap<String> pieValues){
        int total = 0;
        for (String s : oldLabels){
            // For an absent label, removeInt gives the map's default return value, which is zero
            // unless set otherwise.
            total+=pieValues.removeInt(s);
        }
        if (total==0){
            return;     //avoid putting an unnecessary zero value in pieValues
        }
        total+=pieValues.removeInt(newLabel);
        pieValues.put(newLabel, total);
    }

    public void applyRuleXY(BucketDataCollection bucketDataCollection) throws DbException {
        BucketData tmpData = new BucketData(newLabel);
        for (String oldLabel : oldLabels){
            tmpData.addAllValues(bucketDataCollection.remove(oldLabel));
        }
        if (tmpData.size()==0){
            return;
        }
        bucketDataCollection.add(tmpData);
    }
}
