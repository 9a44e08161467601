// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.entity;

/** The kinds of access a role can have on a table. */
public enum Action {
    READ, CREATE, UPDATE, DELETE
}
