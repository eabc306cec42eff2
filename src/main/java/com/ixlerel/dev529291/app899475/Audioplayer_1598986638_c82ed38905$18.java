package com.ixlerel.dev529291.app899475;

/**
 * Fallback used without metadata: shows only the item's title and description, with every other
 * info field blanked.
 */
final class Audioplayer_1598986638_c82ed38905$18 implements Runnable {
    final Audioplayer_1598986638_c82ed38905 owner;
    final AudioItem val$item;

    Audioplayer_1598986638_c82ed38905$18(Audioplayer_1598986638_c82ed38905 audioplayer_1598986638_c82ed38905, AudioItem audioItem) {
        this.owner = audioplayer_1598986638_c82ed38905;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1598986638_c82ed38905.access$5300(this.owner);
        Audioplayer_1598986638_c82ed38905.access$5500(this.owner);
        this.owner.infoTitle = this.val$item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.val$item.description;
        Audioplayer_1598986638_c82ed38905.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
