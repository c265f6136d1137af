package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

/**
 * Fills the track info fields for one item from a lookup result, then shows dialog 2.
 */
final class Audio440432$17
  implements ResultListener
{
  final Audio440432 this$0;
  final AudioItem item;

  Audio440432$17(Audio440432 audio, AudioItem audioItem)
  {
    this.this$0 = audio;
    this.item = audioItem;
  }

  @Override
  public final void onResult(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    Audio440432.access$5300(this.this$0);
    this.this$0.infoTitle = this.item.title;
    // A null result still opens the dialog, with the title and location from the item and empty
    // artist, album and genre.
    if (trackInfo != null)
    {
      this.this$0.infoArtist = trackInfo.artist;
      this.this$0.infoAlbum = trackInfo.album;
      this.this$0.infoGenre = trackInfo.genre;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    this.this$0.infoComment = "";
    this.this$0.infoLocation = this.item.location;
    Audio440432.access$5100(this.this$0);
    // infoReady is set before showDialog(2), so the dialog sees filled fields when it is built.
    this.this$0.infoReady = true;
    Audio440432.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
