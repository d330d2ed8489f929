/*
 * Posted when track info cannot be fetched: it closes the progress dialog and shows a long toast
 * saying so.
 */
package com.nordelio.duna;

import android.widget.Toast;

final class Audio436932_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio436932 owner;

  Audio436932_TrackInfoErrorRunnable(Audio436932 audio)
  {
    owner = audio;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(Audio436932.DIALOG_PROGRESS);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
