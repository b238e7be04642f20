/*
 * Splits a string of brace-wrapped rules, such as "{Core (a|b)}{Docs (c)}", into RenamingRule
 * objects and applies them in order. Because of that order, a later rule sees labels produced by
 * earlier ones.
 */
package com.evbevex.fisheye.bucket;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RenamingRules {

    /**
     * The pattern is non-greedy, so each match ends at the first closing brace.
     */
    private static final Pattern rulePattern = Pattern.compile("\\{.*?\\}");

    private List<RenamingRule> rules = new ArrayList<RenamingRule>();

    public RenamingRules(String rename){
        String s = rename+"";
        try{
            // A null rename makes matcher() throw, which leaves the rule list empty. A single bad
            // rule is logged and skipped while the rest still parse.
            Matcher matcher = rulePattern.matcher(rename);
            rules = new ArrayList<RenamingRule>();
            while(matcher.find()){
                String s2 = matcher.group();
                try{
                    rules.add(new RenamingRule(s2.substring(1, s2.length()-1)));
                }catch (RuntimeException e){
                    Logs.APP_LOG.warn("Error parsing renaming rule "+ s2 + " in renaming rules string "+ s, e);
                }
            }
        }catch (RuntimeException e){
            Logs.APP_LOG.debug("Error parsing renaming rules string "+ s, e);
        }
    }

    public void applyRulesPie(Object2IntMap<String> pieValues){
        for (RenamingRule rule : rules){
            rule.applyRulePie(pieValues);
        }
    }

    public void applyRulesXY(BucketDataCollection bucketDataCollection) throws DbException {
        for (RenamingRule rule : rules){
            rule.applyRuleXY(bucketDataCollection);
        }
    }
}
