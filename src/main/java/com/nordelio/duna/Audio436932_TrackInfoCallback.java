/*
 * Fills the owner's track-info fields from the item and a fetched TrackInfo. It then swaps the
 * progress dialog for a new track-info dialog and re-enables input.
 */
package com.nordelio.duna;

final class Audio436932_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio436932 owner;
  final AudioItem item;

  Audio436932_TrackInfoCallback(Audio436932 audio, AudioItem item)
  {
    owner = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    owner.removeDialog(Audio436932.DIALOG_PROGRESS);
    owner.closeTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    // A null TrackInfo still opens the dialog, with artist, album and year left blank.
    if (info != null)
    {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.initTrackInfoDialog();
    owner.showingTrackInfo = true;
    owner.enableInput();
    owner.showDialog(Audio436932.DIALOG_TRACK_INFO);
  }
}
