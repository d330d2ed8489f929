/*
 * Fills the owner's track-info fields from the AudioItem alone and leaves artist, album, year and
 * the shoutcast field blank. It then replaces the progress dialog with a fresh track-info dialog
 * and re-enables input.
 */
package com.nordelio.duna;

final class Audio436932_ItemInfoRunnable
  implements Runnable
{
  final Audio436932 owner;
  final AudioItem item;

  Audio436932_ItemInfoRunnable(Audio436932 audio, AudioItem item)
  {
    owner = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(Audio436932.DIALOG_PROGRESS);
    owner.closeTrackInfoDialog();
    owner.enableInput();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.initTrackInfoDialog();
    owner.showingTrackInfo = true;
    owner.showDialog(Audio436932.DIALOG_TRACK_INFO);
  }
}
