package com.ixlerel.dev529291.app899475;

/**
 * Callback for one AudioItem; success hands the item and stream info to the owner.
 */
final class Audioplayer_1598986638_c82ed38905$16 implements MetadataLoader.PlaylistCallback {
    final Audioplayer_1598986638_c82ed38905 owner;
    final AudioItem val$item;

    Audioplayer_1598986638_c82ed38905$16(Audioplayer_1598986638_c82ed38905 audioplayer_1598986638_c82ed38905, AudioItem audioItem) {
        this.owner = audioplayer_1598986638_c82ed38905;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        Audioplayer_1598986638_c82ed38905.access$3300(this.owner, this.val$item, streamInfo);
    }

    @Override
    public final void onFailed(String mHTML, int infoError) {
        // The HTML is kept only for error codes -3 and -1; any other code drops it.
        if (infoError == -3 || infoError == -1)
            this.owner.lastBadHtml = mHTML;
    }
}
