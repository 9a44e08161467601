// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.forms;

/** How a view query is run: count only, plain, paged, descending, sorted, or sorted top-1. */
public enum QueryType {
    COUNT, REGULAR, PAGING, REVERSE, SORT, SORTTOP, SORTREVERSE, SORTREVERSETOP
}
