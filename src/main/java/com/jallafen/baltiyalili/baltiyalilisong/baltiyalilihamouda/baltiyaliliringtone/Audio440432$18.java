package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

/**
 * Fallback when a track lookup gives no result: it shows dialog 2 with only the item's title and
 * location.
 */
final class Audio440432$18
  implements Runnable
{
  final Audio440432 this$0;
  final AudioItem item;

  Audio440432$18(Audio440432 audio, AudioItem audioItem)
  {
    this.this$0 = audio;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed first, so it is gone before dialog 2 opens.
    this.this$0.removeDialog(3);
    Audio440432.access$5300(this.this$0);
    Audio440432.access$5500(this.this$0);
    this.this$0.infoTitle = this.item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoLocation = this.item.location;
    Audio440432.access$5100(this.this$0);
    this.this$0.infoReady = true;
    this.this$0.showDialog(2);
  }
}
