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
   * @param view      the view
   * @param startKey  the start key
   * @param endKey    the end key
   * @param queryType the query type
   * @param limit     the limit
   * @param skip      the skip
   * @param splitKey  the split key
   * @return the list
   */
  List<Map<String, Object>> query(String view, List<Object> startKey, List<Object> endKey, QueryType queryType,
                                   int limit, int skip, String splitKey);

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
