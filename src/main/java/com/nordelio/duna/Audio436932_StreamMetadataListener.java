/*
 * Routes the results of a stream metadata fetch for one AudioItem back to the owner. Metadata
 * opens the track info view, and the HTML from error codes -3 and -1 is stored on the owner.
 */
package com.nordelio.duna;

final class Audio436932_StreamMetadataListener
  implements MetadataFetcher.Listener
{
  final Audio436932 owner;
  final AudioItem item;

  Audio436932_StreamMetadataListener(Audio436932 audio, AudioItem item)
  {
    owner = audio;
    this.item = item;
  }

  @Override
  public final void onError(String html, int code)
  {
    switch (code) {
    default:
      return;
    case -3:
    case -1:
    }
    owner.lastBadHtml = html;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    owner.showTrackInfo(item, metadata);
  }
}
