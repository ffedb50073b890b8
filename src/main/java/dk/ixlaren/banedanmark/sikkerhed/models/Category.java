/*
 * Holds a named category with a changeable enabled flag and sort index. Two categories are equal
 * when their names match, and they sort by index and then by name.
 */
package dk.ixlaren.banedanmark.sikkerhed.models;

import java.util.Objects;

public final class Category implements Comparable<Category> {
    private final String name;
    private boolean isEnabled;
    private int index;

    public Category(String name) {
        this.name = name;
        // Integer.MAX_VALUE makes a category that never gets an index sort after the ones that do.
        this.index = Integer.MAX_VALUE;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean isEnabled() {
        return this.isEnabled;
    }

    public final void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public final int getIndex() {
        return this.index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    /**
     * Copies only the changeable state from another category, the enabled flag and the index; this
     * instance keeps its own name.
     */
    public final void copy(Category category) {
        this.isEnabled = category.isEnabled;
        this.index = category.index;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || Category.class != obj.getClass()) {
            return false;
        }
        return Objects.equals(this.name, ((Category) obj).name);
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    @Override
    public int compareTo(Category other) {
        // Sorts by index first, and falls back to the name when the indexes are equal: index 2
        // sorts before index 5, and two categories at index 3 sort alphabetically.
        return this.index - other.index == 0 ? this.name.compareTo(other.name) : this.index - other.index;
    }
}
