// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.entity.requests;

import com.fasterxml.jackson.annotation.JsonTypeName;

/** Deletes entry {@code docId}. */
@JsonTypeName("deleteEntry")
public class DeleteEntryRequest extends ModificationRequest {
}
