package com.nordelio.duna;

final class Audio436932$18
  implements Runnable
{
  final Audio436932 owner;
  final AudioItem val$item;

  Audio436932$18(Audio436932 audio, AudioItem item)
  {
    owner = audio;
    val$item = item;
  }

  /**
   * Shows the track-info dialog with only the item's title and description. Artist, album, year
   * and shoutcast are blanked.
   */
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.closeTrackInfoDialog();
    owner.enableInput();
    owner.trackInfoTitle = val$item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = val$item.description;
    owner.initTrackInfoDialog();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
