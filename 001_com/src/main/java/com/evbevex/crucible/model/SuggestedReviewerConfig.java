/*
 * Settings for reviewer suggestion: a switch that enables it and four integer parameters. Defaults
 * are suggestion on, random 3, LOC weight 4, open-review weight 5 and max 5.
 */
package com.evbevex.crucible.model;

public class SuggestedReviewerConfig {
    private boolean allowSuggestion = true;
    /**
     * None of the integer setters check their range, so zero or negative values are stored as
     * given.
     */
    private int suggestRandom = 3;
    private int suggestLOCWeight = 4;
    private int suggestOpenWeight = 5;
    private int suggestMax = 5;

    public boolean isAllowSuggestion() {
        return allowSuggestion;
    }

    public void setAllowSuggestion(boolean allowSuggestion) {
        this.allowSuggestion = allowSuggestion;
    }

    public int getSuggestRandom() {
        return suggestRandom;
    }

    public void setSuggestRandom(int suggestRandom) {
        this.suggestRandom = suggestRandom;
    }

    public int getSuggestLOCWeight() {
        return suggestLOCWeight;
    }

    public void setSuggestLOCWeight(int suggestLOCWeight) {
        this.suggestLOCWeight = suggestLOCWeight;
    }

    public int getSuggestOpenWeight() {
        return suggestOpenWeight;
    }

    public void setSuggestOpenWeight(int suggestOpenWeight) {
        this.suggestOpenWeight = suggestOpenWeight;
    }

    public int getSuggestMax() {
        return suggestMax;
    }

    public void setSuggestMax(int suggestMax) {
        this.suggestMax = suggestMax;
    }
}
