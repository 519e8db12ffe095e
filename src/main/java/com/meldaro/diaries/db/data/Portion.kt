package com.meldaro.diaries.db.data

/**
 * One page of a paged list: currentPage counts from 0, and isLoaded is set once a page comes back
 * shorter than itemsOnPage.
 */
class Portion(val itemsOnPage: Int, var currentPage: Long, var isLoaded: Boolean = false)
