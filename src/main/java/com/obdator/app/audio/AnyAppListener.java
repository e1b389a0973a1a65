package com.obdator.app.audio;

import android.service.notification.NotificationListenerService;

/**
 * Listenerul de notificari prin care sistemul ii da voie aplicatiei sa citeasca sesiunile de
 * media ale altor aplicatii ({@code MediaSessionManager.getActiveSessions}), cat timp este
 * activat in setarile sistemului.
 *
 * <p>{@code onListenerConnected} ii anunta pe {@link AnyAppWatcher} ca accesul exista.
 */
public class AnyAppListener extends NotificationListenerService {

  @Override
  public void onListenerConnected() {
    super.onListenerConnected();
    // Accesul la notificari exista: watcher-ul poate porni daca il asteapta.
    AnyAppWatcher control = AnyAppWatcher.peek();
    // peek returns null when no watcher exists yet. Nothing is started then, and a later start
    // checks access itself.
    if (control != null) {
      control.onAccessGranted();
    }
  }
}
