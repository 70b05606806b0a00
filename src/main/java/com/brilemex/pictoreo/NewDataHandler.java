/*
 * Declares a single callback that receives new data as a Bundle.
 */
package com.brilemex.pictoreo;

import android.os.Bundle;

public interface NewDataHandler {
    public void onNewData(Bundle data);
}
