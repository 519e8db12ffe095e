package com.meldaro.diaries.callbacks

/**
 * Holder type only; its one member is the nested Consumer interface.
 */
interface Callback<T> {

    /**
     * Takes one value of type T and returns nothing.
     */
    interface Consumer<T> {
        /**
         * Performs this operation on the given argument.
         *
         * @param t the input argument
         */
        fun accept(t: T)
    }
}
