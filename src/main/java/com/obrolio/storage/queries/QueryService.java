package com.obrolio.storage.queries;

import com.couchbase.lite.QueryEnumerator;
import com.enaikoon.ag.storage.api.forms.QueryType;

import java.util.List;
import java.util.Map;

/**
 * The Interface QueryService.
 */
public interface QueryService {

  /**
   * Query.
   *
   * @param view     the view
   * @param offset   the offset
   * @param count    the count
   * @param belongTo the belong to
   * @param startKey the start key
   * @param endKey   the end key
   * @param sortBy   the sort by
   * @return the list
   */
  List<Map<String, Object>> query(String view, List<Object> offset, List<Object> count, QueryType belongTo,
                                   int startKey, int endKey, String sortBy);

  /**
   * Query documents.
   *
   * @param view  the view
   * @param keys  the keys
   * @return the list
   */
  List<Map<String, Object>> queryDocuments(String view, List<Object> keys);

  /**
   * Run view.
   *
   * @param view the view
   * @param keys the keys
   * @return the query enumerator
   */
  QueryEnumerator runView(String view, List<Object> keys);

}
