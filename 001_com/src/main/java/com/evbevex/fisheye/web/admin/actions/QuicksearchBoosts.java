/*
 * Exposes the quick search boost settings as form properties. Each getter reads one value from a
 * Boosts instance and each setter writes one. Values are keyed by a document type for kinds of
 * result or by a field for matched fields, plus three overall settings. execute saves what the
 * form set, while update returns without saving.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.evbevex.fisheye.search.quicksearch2.Boosts;
import com.evbevex.fisheye.search.quicksearch2.DocTypes;
import com.evbevex.fisheye.search.quicksearch2.Fields;

public class QuicksearchBoosts extends BaseRepositoryAction {

    /**
     * Each action instance has its own Boosts; the setters fill it during form binding and execute
     * saves it.
     */
    Boosts boosts = new Boosts();

    public String execute() throws Exception {
        boosts.save();
        return SUCCESS;
    }

    /**
     * Returns success without calling save.
     */
    public String update() {
        return SUCCESS;
    }

    /**
     * The returntype properties map to DocTypes keys, the kinds of result such as paths or
     * changesets.
     */
    public float getReturntypePath() {
        return boosts.getBoostConfig(DocTypes.PATH);
    }

    public float getReturntypeBranch() {
        return boosts.getBoostConfig(DocTypes.BRANCH);
    }

    public float getReturntypeTag() {
        return boosts.getBoostConfig(DocTypes.TAG);
    }

    public float getReturntypeChangeset() {
        return boosts.getBoostConfig(DocTypes.CHANGESET);
    }

    public float getReturntypeFilerevision() {
        return boosts.getBoostConfig(DocTypes.FILEREVISION);
    }

    /**
     * The field properties map to Fields keys whose names differ in places; for example,
     * fieldAddedtext reads ADDED and fieldCs reads CSID.
     */
    public float getFieldComment() {
        return boosts.getBoostConfig(Fields.COMMENT);
    }

    public float getFieldAddedtext() {
        return boosts.getBoostConfig(Fields.ADDED);
    }

    public float getFieldRemovedtext() {
        return boosts.getBoostConfig(Fields.REMOVED);
    }

    public float getFieldContents() {
        return boosts.getBoostConfig(Fields.CONTENT);
    }

    public float getFieldFilename() {
        return boosts.getBoostConfig(Fields.FILENAME);
    }

    public float getFieldCs() {
        return boosts.getBoostConfig(Fields.CSID);
    }

    public float getFieldTag() {
        return boosts.getBoostConfig(Fields.TAG);
    }

    public float getFieldAuthor() {
        return boosts.getBoostConfig(Fields.AUTHOR);
    }

    public float getFieldBranch() {
        return boosts.getBoostConfig(Fields.BRANCH);
    }

    public float getFieldDate() {
        return boosts.getBoostConfig(Fields.DATE);
    }

    /**
     * These three are whole settings rather than per-key boosts, with their own getter and setter
     * methods on Boosts.
     */
    public float getPrimaryFields() {
        return boosts.getPrimaryFieldsConfig();
    }

    public float getSecondaryFields() {
        return boosts.getSecondaryFieldsConfig();
    }

    public float getDateDropoff() {
        return boosts.getDateDropoffConfig();
    }

    /**
     * Setters only change the Boosts object in memory; nothing is stored until execute calls save.
     */
    public void setPrimaryFields(float n) {
        boosts.setPrimaryFields(n);
    }

    public void setSecondaryFields(float n) {
        boosts.setSecondaryFields(n);
    }

    public void setDateDropoff(float n) {
        boosts.setDateDropoff(n);
    }

    /**
     * Each setter writes under the same key its getter reads, so values shown on the form go back
     * to the same place.
     */
    public void setReturntypePath(float n) {
        boosts.setBoost(DocTypes.PATH, n);
    }

    public void setReturntypeBranch(float n) {
        boosts.setBoost(DocTypes.BRANCH, n);
    }

    public void setReturntypeTag(float n) {
        boosts.setBoost(DocTypes.TAG, n);
    }

    public void setReturntypeChangeset(float n) {
        boosts.setBoost(DocTypes.CHANGESET, n);
    }

    public void setReturntypeFilerevision(float n) {
        boosts.setBoost(DocTypes.FILEREVISION, n);
    }

    public void setFieldComment(float n) {
        boosts.setBoost(Fields.COMMENT, n);
    }

    public void setFieldAddedtext(float n) {
        boosts.setBoost(Fields.ADDED, n);
    }

    /**
     * fieldRemovedtext writes REMOVED, matching its getter.
     */
    public void setFieldRemovedtext(float n) {
        boosts.setBoost(Fields.REMOVED, n);
    }

    public void setFieldContents(float n) {
        boosts.setBoost(Fields.CONTENT, n);
    }

    public void setFieldFilename(float n) {
        boosts.setBoost(Fields.FILENAME, n);
    }

    /**
     * fieldCs writes CSID, as its getter reads it.
     */
    public void setFieldCs(float n) {
        boosts.setBoost(Fields.CSID, n);
    }

    public void setFieldTag(float n) {
        boosts.setBoost(Fields.TAG, n);
    }

    public void setFieldAuthor(float n) {
        boosts.setBoost(Fields.AUTHOR, n);
    }

    public void setFieldBranch(float n) {
        boosts.setBoost(Fields.BRANCH, n);
    }

    /**
     * A key changed here must also be changed in the matching getter above, or the form would show
     * one value and save another.
     */
    public void setFieldDate(float n) {
        boosts.setBoost(Fields.DATE, n);
    }
}
