// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.inviu.ag.channels;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** The channel names a data pull subscribes to. */
public class ChannelSet {
    private final Set<String> channels;

    public ChannelSet(Collection<String> channels) {
        this.channels = new LinkedHashSet<>(channels);
    }

    public Collection<String> getChannels() {
        return Collections.unmodifiableSet(channels);
    }
}
