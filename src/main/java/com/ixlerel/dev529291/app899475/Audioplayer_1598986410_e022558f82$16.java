package com.ixlerel.dev529291.app899475;

/**
 * Passes each playlist result for val$item back to this$0.
 */
final class Audioplayer_1598986410_e022558f82$16 implements PlaylistRequest.PlaylistCallback {
  
  final Audioplayer_1598986410_e022558f82 this$0;
  final AudioItem val$item;
  
  Audioplayer_1598986410_e022558f82$16(Audioplayer_1598986410_e022558f82 audioplayer_1598986410_e022558f82, AudioItem audioitem) {
    super();
    this.this$0 = audioplayer_1598986410_e022558f82;
    this.val$item = audioitem;
  }
  
  @Override
  public final void onResult(PlaylistResult playlistresult) {
    this.this$0.handlePlaylistResult(this.val$item, playlistresult);
  }
  
  @Override
  public final void onStatus(String s, int i) {
    // Only status codes -3 and -1 store s as lastErrorMessage. All other codes are ignored.
    if (i == -3 || i == -1)
      this.this$0.lastErrorMessage = s;   
  }
}
