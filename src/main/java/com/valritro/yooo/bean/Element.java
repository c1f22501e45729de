/*
 * Holds one catalogue tag and its colour group; equality and hash use only the id.
 */
package com.valritro.yooo.bean;

import java.util.Objects;

/**
 * A tag of the natures or moe catalogue: id is the shown text and the saved value, group the colour.
 * Equal by id, since the preselection is built from bare ids.
 */
public class Element {

    private String id;
    private String group;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroup() {
        return group;
    }

    @Override
    public boolean equals(Object o) {
        // Two elements with the same id but different groups are equal, so a set keeps only the
        // first one added.
        return o instanceof Element && Objects.equals(id, ((Element) o).id);
    }

    @Override
    public int hashCode() {
        // Agrees with equals; a null id hashes to 0.
        return Objects.hashCode(id);
    }
}
