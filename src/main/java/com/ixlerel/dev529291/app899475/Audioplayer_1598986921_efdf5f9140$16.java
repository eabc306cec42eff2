package com.ixlerel.dev529291.app899475;

  final class Audioplayer_1598986921_efdf5f9140$16
    implements MetadataLoader.PlaylistCallback
  {
    final Audioplayer_1598986921_efdf5f9140 this$0;
    final AudioItem val$a;

    Audioplayer_1598986921_efdf5f9140$16(Audioplayer_1598986921_efdf5f9140 this$0, AudioItem item)
    {
      this.this$0 = this$0;
      this.val$a = item;
    }
    
    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
      Audioplayer_1598986921_efdf5f9140.access$3300(this$0, val$a, streamInfo);
    }
    
    @Override
    public final void onError(String json, int error)
    {
      // Only codes -3 and -1 keep the text in lastBadHtml. Other codes are dropped.
      if ((error == -3) || (error == -1)) {
        this$0.lastBadHtml = json;
      }
    }
  }
