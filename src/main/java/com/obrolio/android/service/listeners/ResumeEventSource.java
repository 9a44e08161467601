/*
 * Registers ResumeReceiver instances that are to be told about resumes.
 */
package com.obrolio.android.service.listeners;

public interface ResumeEventSource {
    void addResumeReceiver(ResumeReceiver receiver);
}
