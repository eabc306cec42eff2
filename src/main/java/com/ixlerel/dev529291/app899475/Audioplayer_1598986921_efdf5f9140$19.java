package com.ixlerel.dev529291.app899475;

import android.widget.Toast;

  final class Audioplayer_1598986921_efdf5f9140$19
    implements Runnable
  {
    final Audioplayer_1598986921_efdf5f9140 this$0;

    Audioplayer_1598986921_efdf5f9140$19(Audioplayer_1598986921_efdf5f9140 this$0)
    {
      this.this$0 = this$0;
    }
    
    @Override
    public final void run()
    {
      // Dialog 3 is removed before the toast, as in the success paths.
      this$0.removeDialog(3);
      Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
