/*
 * Binds an ObdaTorAudioPlugin and a PluginCall so one of the plugin's static call handlers can be
 * posted as a Runnable. Both references and the kind are final and set in the constructor, so the
 * task is fixed once created.
 */
package com.obdator.app.audio;

import com.getcapacitor.PluginCall;

/** Runs one of the plugin's tasks for a call, chosen by kind. */
public final class PluginActionRunnable implements Runnable {
    public final int kind;
    public final ObdaTorAudioPlugin plugin;
    public final PluginCall call;

    public PluginActionRunnable(ObdaTorAudioPlugin plugin, PluginCall call, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public void run() {
        // Kinds 0 to 5 each pick one handler, and any other value, negatives included, falls
        // through to runCall.
        switch (kind) {
            case 0:
                ObdaTorAudioPlugin.handleCall(plugin, call);
                return;
            case 1:
                ObdaTorAudioPlugin.processCall(plugin, call);
                return;
            case 2:
                ObdaTorAudioPlugin.applyCall(plugin, call);
                return;
            case 3:
                ObdaTorAudioPlugin.performCall(plugin, call);
                return;
            case 4:
                ObdaTorAudioPlugin.executeCall(plugin, call);
                return;
            case 5:
                ObdaTorAudioPlugin.serveCall(plugin, call);
                return;
            default:
                ObdaTorAudioPlugin.runCall(plugin, call);
                return;
        }
    }
}
