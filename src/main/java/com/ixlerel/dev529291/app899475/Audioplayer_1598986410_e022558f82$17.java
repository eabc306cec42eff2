package com.ixlerel.dev529291.app899475;

final class Audioplayer_1598986410_e022558f82$17 implements MetadataListener {
  
  final Audioplayer_1598986410_e022558f82 this$0;
  final AudioItem val$item;
  
  Audioplayer_1598986410_e022558f82$17(Audioplayer_1598986410_e022558f82 audioplayer_1598986410_e022558f82, AudioItem audioitem) {
    super();
    this.this$0 = audioplayer_1598986410_e022558f82;
    this.val$item = audioitem;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackinfo) {
    // Dialog 3 is removed before dialog 2 is shown. Title and description always come from
    // val$item. Artist, album and genre come from trackinfo, and are blanked when it is null.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.trackTitle = this.val$item.title;
    if (trackinfo != null) {
      this.this$0.trackArtist = trackinfo.artist;
      this.this$0.trackAlbum = trackinfo.album;
      this.this$0.trackGenre = trackinfo.genre;
    } else {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackGenre = "";
    } 
    this.this$0.trackComment = "";
    this.this$0.trackDescription = this.val$item.description;
    this.this$0.updateTrackFields();
    this.this$0.showingTrackInfo = true;
    this.this$0.resetPlaybackState();
    this.this$0.showDialog(2);
  }
}
