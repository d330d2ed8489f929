package com.nordelio.duna;

import android.widget.Toast;

final class Audio436932$19
  implements Runnable
{
  final Audio436932 owner;

  Audio436932$19(Audio436932 audio)
  {
    owner = audio;
  }

  @Override
  public final void run()
  {
    // The dialog is removed before the long toast, since duration 1 is Toast.LENGTH_LONG.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
