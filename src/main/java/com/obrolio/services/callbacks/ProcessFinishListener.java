/*
 * Receives the Bundle result of a finished process, such as a captured video.
 */
package com.obrolio.services.callbacks;

import android.os.Bundle;

public interface ProcessFinishListener {
    void processFinish(Bundle result);
}
