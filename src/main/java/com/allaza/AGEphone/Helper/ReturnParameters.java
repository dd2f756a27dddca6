/*
 * Mutable holders that let a method hand a value back to its caller besides its return value. The
 * caller creates one with an initial value, passes it in, and reads it after the call; typed
 * subclasses add convenience accessors.
 */
package com.allaza.AGEphone.Helper;

/**
 * Holders through which a method hands a value back to its caller besides its return value.
 */
public class ReturnParameters {

    public static class ReturnParameter<T> {

        /**
         * Not final, so the callee can replace it through set and the caller sees the new value
         * through get.
         */
        private T value;

        public ReturnParameter(T value) {
            this.value = value;
        }

        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }
    }

    public static class BooleanReturnParameter extends ReturnParameter<Boolean> {

        public BooleanReturnParameter(boolean value) {
            super(value);
        }

        /**
         * Unboxes the stored Boolean, so a null stored through the inherited set(T) makes this
         * throw NullPointerException.
         */
        public boolean isTrue() {
            return get();
        }

        /**
         * Same unboxing as isTrue, so it also throws on a stored null.
         */
        public boolean isFalse() {
            return !get();
        }

        public void setToTrue() {
            set(true);
        }

        public void setToFalse() {
            set(false);
        }
    }

    public static class IntegerReturnParameter extends ReturnParameter<Integer> {

        public IntegerReturnParameter(int value) {
            super(value);
        }
    }

    public static class StringReturnParameter extends ReturnParameter<String> {

        public StringReturnParameter(String value) {
            super(value);
        }
    }
}
