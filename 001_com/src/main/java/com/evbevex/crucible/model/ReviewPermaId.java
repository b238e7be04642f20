/*
 * Links a review to one key-and-number pair held in a PermaIdKey. The key and number accessors
 * forward to that pair. Equality, hashing and printing use only the pair and ignore the id and the
 * review.
 */
package com.evbevex.crucible.model;

/**
 * One perma id a review has had; a review keeps one per project key it was given.
 */
public class ReviewPermaId {
    private Integer id;
    private Review review;
    /**
     * Starts with an empty pair, so getKey and getNumber work on an instance made with the
     * no-argument constructor.
     */
    private PermaIdKey permaIdKey = new PermaIdKey();

    public ReviewPermaId() {
    }

    public ReviewPermaId(Review review, String key, int number) {
        this.review = review;
        this.permaIdKey = new PermaIdKey(key, number);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Review getReview() {
        return review;
    }

    public void setReview(Review review) {
        this.review = review;
    }

    public PermaIdKey getPermaIdKey() {
        return permaIdKey;
    }

    public void setPermaIdKey(PermaIdKey permaIdKey) {
        this.permaIdKey = permaIdKey;
    }

    public String getKey() {
        return permaIdKey.getKey();
    }

    /**
     * Private, so code outside this class cannot set key and number through this class. They write
     * into whatever pair is current.
     */
    private void setKey(String key) {
        permaIdKey.setKey(key);
    }

    public int getNumber() {
        return permaIdKey.getNumber();
    }

    private void setNumber(int number) {
        permaIdKey.setNumber(number);
    }

    public String toString() {
        return permaIdKey.toString();
    }

    /**
     * Two records for different reviews that share a key and number are equal.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ReviewPermaId)) return false;
        return permaIdKey.equals(((ReviewPermaId) o).getPermaIdKey());
    }

    public int hashCode() {
        return permaIdKey.hashCode();
    }
}
