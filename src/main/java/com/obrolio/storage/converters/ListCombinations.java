package com.obrolio.storage.converters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Expands key parts that hold lists into every combination of single values, so a document whose
 * key has the list [a, b] in one place is found by a key with a and by a key with b. For
 * [T, [a, b], x, [1, 2]] the combinations are [T, a, x, 1], [T, a, x, 2], [T, b, x, 1] and
 * [T, b, x, 2]. An empty list part counts as null, so the document is still emitted.
 */
class ListCombinations {

    private final ArrayList<Object> keyParts;

    ListCombinations(ArrayList<Object> keyParts) {
        this.keyParts = keyParts;
    }

    List<ArrayList<Object>> getCombinations() {
        List<ArrayList<Object>> combinations = new ArrayList<>();
        combinations.add(new ArrayList<>());
        for (Object part : keyParts) {
            List<ArrayList<Object>> expanded = new ArrayList<>();
            List<?> values = part instanceof List && !((List<?>) part).isEmpty() ? (List<?>) part
                    : Collections.singletonList(part instanceof List ? null : part);
            for (ArrayList<Object> prefix : combinations) {
                for (Object value : values) {
                    ArrayList<Object> combination = new ArrayList<>(prefix);
                    combination.add(value);
                    expanded.add(combination);
                }
            }
            combinations = expanded;
        }
        return combinations;
    }
}
