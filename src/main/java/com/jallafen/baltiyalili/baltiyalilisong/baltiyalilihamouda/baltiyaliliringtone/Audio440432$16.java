package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

/**
 * Callback for one item's ringtone download; it hands the result to the activity.
 */
final class Audio440432$16
  implements DownloadListener.Callback
{
  final Audio440432 this$0;
  final AudioItem item;

  Audio440432$16(Audio440432 audio, AudioItem audioItem)
  {
    this.this$0 = audio;
    this.item = audioItem;
  }

  @Override
  public final void onRingtoneReady(RingtoneData ringtoneData)
  {
    Audio440432.access$3300(this.this$0, this.item, ringtoneData);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only error codes -3 and -1 keep their message in errorMessage; other codes are dropped
    // without notice.
    if ((code == -3) || (code == -1))
      this.this$0.errorMessage = message;
  }
}
