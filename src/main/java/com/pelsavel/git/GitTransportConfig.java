/*
 * Transport callback passed to each JGit clone and pull; it only logs each transport and changes
 * no settings.
 */
package com.pelsavel.git;

import android.util.Log;

import org.eclipse.jgit.api.TransportConfigCallback;
import org.eclipse.jgit.transport.Transport;

public class GitTransportConfig implements TransportConfigCallback {

    @Override
    public void configure(Transport transport) {
        Log.d("GitTransportConfig", "Configuring " + transport);
    }

}
