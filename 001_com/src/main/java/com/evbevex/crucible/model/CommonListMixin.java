/*
 * Gives reviews and comments one shared implementation of the comment and custom field contracts
 * by forwarding each call to one of two helper objects that every instance creates for itself.
 * Comment calls go to commentListImpl and field calls go to customFieldListImpl. The two helpers
 * hold separate state, and nothing here moves data between them. A concrete subclass only has to
 * supply getFieldDefinitions.
 */
package com.evbevex.crucible.model;

import com.evbevex.crucible.configuration.metrics.FieldDefinition;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The comment list and the custom field list shared by reviews and comments, delegating to
 * CommentListImpl and CustomFieldListImpl.
 */
public abstract class CommonListMixin implements CommentList, CustomFieldList {
    /**
     * Protected, so subclasses can reach the helpers directly. Each instance gets its own helper
     * objects instead of sharing them with other instances.
     */
    protected CommentListImpl commentListImpl = new CommentListImpl();
    protected CustomFieldListImpl customFieldListImpl = new CustomFieldListImpl();

    public void addComment(Comment comment) {
        commentListImpl.addComment(comment);
    }

    public boolean removeComment(Comment comment) {
        return commentListImpl.removeComment(comment);
    }

    public Comment getCommentById(Integer id) {
        return commentListImpl.getCommentById(id);
    }

    public Set<Comment> getComments() {
        return commentListImpl.getComments();
    }

    public void setComments(Set<Comment> comments) {
        commentListImpl.setComments(comments);
    }

    public int getCommentCount() {
        return commentListImpl.getCommentCount();
    }

    public Map<String, Integer> getCommentStats() {
        return commentListImpl.getCommentStats();
    }

    public void cleanUpComments() {
        commentListImpl.cleanUpComments();
    }

    public void cleanUpComments(CrucibleUser user) {
        commentListImpl.cleanUpComments(user);
    }

    public void deleteAllComments() {
        commentListImpl.deleteAllComments();
    }

    public void deleteComments(CrucibleUser user, boolean deleteAll) {
        commentListImpl.deleteComments(user, deleteAll);
    }

    public void addField(CustomField field) {
        customFieldListImpl.addField(field);
    }

    public boolean removeField(CustomField field) {
        return customFieldListImpl.removeField(field);
    }

    public int getFieldCount() {
        return customFieldListImpl.getFieldCount();
    }

    public List getFieldList() {
        return customFieldListImpl.getFieldList();
    }

    public void setFieldList(List fieldList) {
        customFieldListImpl.setFieldList(fieldList);
    }

    public void clearFields() {
        customFieldListImpl.clearFields();
    }

    public CustomField getFieldById(Integer id) {
        return customFieldListImpl.getFieldById(id);
    }

    public CustomField getFieldByName(String name) {
        return customFieldListImpl.getFieldByName(name);
    }

    /**
     * The caller passes in the definitions map. This method does not use the result of this
     * class's own getFieldDefinitions.
     */
    public Map<FieldDefinition, CustomField> getAllMappedFields(Map<String, FieldDefinition> fieldDefs) {
        return customFieldListImpl.getAllMappedFields(fieldDefs);
    }

    /**
     * The only abstract member: every other CommentList and CustomFieldList method is already
     * forwarded above.
     */
    public abstract Map<String, FieldDefinition> getFieldDefinitions();
}
