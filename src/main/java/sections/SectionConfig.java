/*
 * Immutable pair of layout ids built through Builder: each setter returns the builder for
 * chaining, and build copies both ids into a new config.
 */
package sections;

/**
 * The layouts a section inflates: one for its header and one for each of its items.
 */
public final class SectionConfig {
    private final int itemResourceId;
    private final int headerResourceId;

    private SectionConfig(Builder builder) {
        this.itemResourceId = builder.itemResourceId;
        this.headerResourceId = builder.headerResourceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getItemResourceId() {
        return itemResourceId;
    }

    public int getHeaderResourceId() {
        return headerResourceId;
    }

    public static final class Builder {
        /**
         * An id that is never set stays 0, and build accepts it without a check.
         */
        private int itemResourceId;
        private int headerResourceId;

        public Builder itemResourceId(int itemResourceId) {
            this.itemResourceId = itemResourceId;
            return this;
        }

        public Builder headerResourceId(int headerResourceId) {
            this.headerResourceId = headerResourceId;
            return this;
        }

        /**
         * The ints are copied, so changing the builder afterwards leaves a built config as it was.
         */
        public SectionConfig build() {
            return new SectionConfig(this);
        }
    }
}
