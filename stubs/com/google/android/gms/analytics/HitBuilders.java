/* Stand-in for Google Analytics' HitBuilders: each builder gathers a hit's fields into a map. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    @SuppressWarnings("unchecked")
    protected static class HitBuilder<T extends HitBuilder<T>> {
        /**
         * Fields are keyed by plain names such as type, category and dimension2, whereas the real
         * builders key them by Measurement Protocol parameters such as &t, &ec and &cd2, so code
         * that reads the built map finds other keys here.
         */
        private final Map<String, String> fields = new HashMap<String, String>();

        HitBuilder(String hitType) {
            set("type", hitType);
        }

        T set(String name, Object value) {
            fields.put(name, String.valueOf(value));
            return (T) this;
        }

        public T setCategory(String category) {
            return set("category", category);
        }

        public T setLabel(String label) {
            return set("label", label);
        }

        public T setValue(long value) {
            return set("value", value);
        }

        public T setTransactionId(String transactionId) {
            return set("transactionId", transactionId);
        }

        public T setCurrencyCode(String currencyCode) {
            return set("currencyCode", currencyCode);
        }

        public T setCustomDimension(int index, String dimension) {
            return set("dimension" + index, dimension);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(fields);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setAction(String action) {
            return set("action", action);
        }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {
        public TimingBuilder() {
            super("timing");
        }

        public TimingBuilder setVariable(String variable) {
            return set("variable", variable);
        }
    }

    public static class TransactionBuilder extends HitBuilder<TransactionBuilder> {
        public TransactionBuilder() {
            super("transaction");
        }

        public TransactionBuilder setAffiliation(String affiliation) {
            return set("affiliation", affiliation);
        }

        public TransactionBuilder setRevenue(double revenue) {
            return set("revenue", revenue);
        }

        public TransactionBuilder setTax(double tax) {
            return set("tax", tax);
        }

        public TransactionBuilder setShipping(double shipping) {
            return set("shipping", shipping);
        }
    }

    public static class ItemBuilder extends HitBuilder<ItemBuilder> {
        public ItemBuilder() {
            super("item");
        }

        public ItemBuilder setName(String name) {
            return set("name", name);
        }

        public ItemBuilder setSku(String sku) {
            return set("sku", sku);
        }

        public ItemBuilder setPrice(double price) {
            return set("price", price);
        }

        public ItemBuilder setQuantity(long quantity) {
            return set("quantity", quantity);
        }
    }

    public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
        public ExceptionBuilder() {
            super("exception");
        }

        public ExceptionBuilder setDescription(String description) {
            return set("description", description);
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            return set("fatal", fatal);
        }
    }
}
