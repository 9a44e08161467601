// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.couch.model;

/** Which side a store runs on: the server's databases or the launcher's local ones. */
public enum DatabaseType {
    SERVER, LAUNCHER
}
