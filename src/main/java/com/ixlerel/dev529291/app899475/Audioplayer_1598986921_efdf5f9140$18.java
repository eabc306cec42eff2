package com.ixlerel.dev529291.app899475;

  final class Audioplayer_1598986921_efdf5f9140$18
    implements Runnable
  {
    final Audioplayer_1598986921_efdf5f9140 this$0;
    final AudioItem val$a;

    Audioplayer_1598986921_efdf5f9140$18(Audioplayer_1598986921_efdf5f9140 this$0, AudioItem item)
    {
      this.this$0 = this$0;
      this.val$a = item;
    }
    
    @Override
    public final void run()
    {
      this$0.removeDialog(3);
      Audioplayer_1598986921_efdf5f9140.access$5300(this$0);
      Audioplayer_1598986921_efdf5f9140.access$5500(this$0);
      // Fallback that shows only the item's own title and description.
      this$0.infoTitle = val$a.title;
      // Every metadata field is cleared so nothing from an earlier track remains.
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
      this$0.infoShoutcast = "";
      this$0.infoDescription = val$a.description;
      Audioplayer_1598986921_efdf5f9140.access$5100(this$0);
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
    }
  }
