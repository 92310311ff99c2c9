package com.calrera.muraioffline;

import android.widget.Toast;

final class Audio115604$19 implements Runnable
{
  final Audio115604 this$0;

  Audio115604$19(Audio115604 audio115604)
  {
    this.this$0 = audio115604;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed before the toast. A duration of 1 is Toast.LENGTH_LONG.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
