package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import android.widget.Toast;

/**
 * Shown when track info can't be read: closes dialog 3 and shows a toast.
 */
final class Audio440432$19
  implements Runnable
{
  final Audio440432 this$0;

  Audio440432$19(Audio440432 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
