package com.obrolio.entities;

/**
 * Kind of a recorded media file; audio and video carry a duration and a creation time.
 */
public enum MediaType
{
    AUDIO,
    VIDEO
}
