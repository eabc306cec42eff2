package com.ixlerel.dev529291.app899475;

  final class Audioplayer_1598986921_efdf5f9140$17
    implements MetadataListener
  {
    final Audioplayer_1598986921_efdf5f9140 this$0;
    final AudioItem val$a;

    Audioplayer_1598986921_efdf5f9140$17(Audioplayer_1598986921_efdf5f9140 this$0, AudioItem item)
    {
      this.this$0 = this$0;
      this.val$a = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      // Dialog 3 is removed first, as in the other track-info callbacks.
      this$0.removeDialog(3);
      Audioplayer_1598986921_efdf5f9140.access$5300(this$0);
      this$0.infoTitle = val$a.title;
      if (trackInfo != null)
      {
        this$0.infoArtist = trackInfo.artist;
        this$0.infoAlbum = trackInfo.album;
        this$0.infoYear = trackInfo.year;
      }
      else
      {
        // A null trackInfo clears these fields, so values from an earlier track do not show.
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
      }
      // Always cleared here, whether or not metadata arrived.
      this$0.infoShoutcast = "";
      this$0.infoDescription = val$a.description;
      Audioplayer_1598986921_efdf5f9140.access$5100(this$0);
      // Set before showDialog(2) so the flag is already true when the dialog appears.
      this$0.showingTrackInfo = true;
      Audioplayer_1598986921_efdf5f9140.access$5500(this$0);
      this$0.showDialog(2);
    }
  }
