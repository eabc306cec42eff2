package com.ixlerel.dev529291.app899475;

import android.widget.Toast;

final class Audioplayer_1598986410_e022558f82$19 implements Runnable {
  
  final Audioplayer_1598986410_e022558f82 this$0;
  
  Audioplayer_1598986410_e022558f82$19(Audioplayer_1598986410_e022558f82 audioplayer_1598986410_e022558f82) {
    super();
    this.this$0 = audioplayer_1598986410_e022558f82;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed, and no track dialog is shown.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
