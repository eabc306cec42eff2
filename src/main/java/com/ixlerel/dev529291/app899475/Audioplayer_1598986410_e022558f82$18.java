package com.ixlerel.dev529291.app899475;

final class Audioplayer_1598986410_e022558f82$18 implements Runnable {
  
  final Audioplayer_1598986410_e022558f82 this$0;
  final AudioItem val$item;
  
  Audioplayer_1598986410_e022558f82$18(Audioplayer_1598986410_e022558f82 audioplayer_1598986410_e022558f82, AudioItem audioitem) {
    super();
    this.this$0 = audioplayer_1598986410_e022558f82;
    this.val$item = audioitem;
  }
  
  @Override
  public final void run() {
    // Shows the same display as a null TrackInfo result, but without metadata: only title and
    // description come from val$item.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.resetPlaybackState();
    this.this$0.trackTitle = this.val$item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackGenre = "";
    this.this$0.trackComment = "";
    this.this$0.trackDescription = this.val$item.description;
    this.this$0.updateTrackFields();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
