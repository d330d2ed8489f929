package com.nordelio.duna;

final class Audio436932$17
  implements TrackInfoCallback
{
  final Audio436932 owner;
  final AudioItem val$item;

  Audio436932$17(Audio436932 audio, AudioItem item)
  {
    owner = audio;
    val$item = item;
  }

  /**
   * Title and description always come from the item. A null info leaves artist, album and year as
   * empty strings, never null.
   */
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    owner.removeDialog(3);
    owner.closeTrackInfoDialog();
    owner.trackInfoTitle = val$item.title;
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
    // This path never sets shoutcast data. It is always blank here.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = val$item.description;
    owner.initTrackInfoDialog();
    owner.showingTrackInfo = true;
    owner.enableInput();
    owner.showDialog(2);
  }
}
