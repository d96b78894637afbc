/*
 * Mutable record of a pathology resource: ids, sort order, name, description, handouts, token,
 * image URL, pdf flag, update timestamp and owning program id, each behind a getter and a setter.
 * ExerciseAdapter reads getName, getImage_url and getUpdated to draw a list row, and hands the
 * object to a ResourceClickListener. A null or empty image URL makes that adapter clear the row's
 * thumbnail instead of loading one.
 */
package com.telvetro.hep.go.data;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public final class Pathology {

    private long id;
    private long pathology_id;
    private int sort;
    private String images;
    private String name;
    private String description;
    private String handouts;
    private String token;
    private String image_url;
    private boolean isPdf;
    /**
     * Boxed Long, so unlike the primitive ids it can be null, and callers that unbox getUpdatedAt
     * must handle that.
     */
    private Long updatedAt;
    private long program_id;
    /**
     * True if this Pathology was newly added.
     */
    private boolean updated;

    public Pathology() {
        super();
    }

    public final String getDescription() {
        return description;
    }

    public final String getHandouts() {
        return handouts;
    }

    public final long getId() {
        return id;
    }

    public final String getImage_url() {
        return image_url;
    }

    public final String getImages() {
        return images;
    }

    public final String getName() {
        return name;
    }

    public final long getPathology_id() {
        return pathology_id;
    }

    public final long getProgram_id() {
        return program_id;
    }

    public final int getSort() {
        return sort;
    }

    public final String getToken() {
        return token;
    }

    /**
     * ExerciseAdapter reads this to show the new badge and prefix the content description;
     * setUpdated is the only member that changes it.
     */
    public final boolean getUpdated() {
        return updated;
    }

    public final boolean isPdf() {
        return isPdf;
    }

    public final Long getUpdatedAt() {
        return updatedAt;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final void setHandouts(String handouts) {
        this.handouts = handouts;
    }

    public final void setId(long id) {
        this.id = id;
    }

    public final void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public final void setImages(String images) {
        this.images = images;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setPathology_id(long pathology_id) {
        this.pathology_id = pathology_id;
    }

    public final void setPdf(boolean isPdf) {
        this.isPdf = isPdf;
    }

    public final void setProgram_id(long program_id) {
        this.program_id = program_id;
    }

    public final void setSort(int sort) {
        this.sort = sort;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public final void setUpdatedAt(Long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
