/* Stand-in for the in-memory data-store library (com.zoho.mickey.ds): store builders. */
package com.zoho.mickey.ds;

public final class RecordStores {

    private RecordStores() {
    }

    public static Builder indexedStoreBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private Index[] indexes = new Index[0];

        public Builder addIndex(Index[] indexes) {
            this.indexes = indexes;
            return this;
        }

        public RecordStore asIndexStore() {
            return new RecordStore(indexes);
        }
    }
}
