package com.ixlerel.dev529291.app899475;

final class Audioplayer_1598986638_c82ed38905$17 implements MetadataListener {
    final Audioplayer_1598986638_c82ed38905 owner;
    final AudioItem val$item;

    Audioplayer_1598986638_c82ed38905$17(Audioplayer_1598986638_c82ed38905 audioplayer_1598986638_c82ed38905, AudioItem audioItem) {
        this.owner = audioplayer_1598986638_c82ed38905;
        this.val$item = audioItem;
    }

    /**
     * The metadata dialog (3) is removed before the info dialog (2) is shown. Title and
     * description always come from the item, not from the metadata.
     */
    @Override
    public final void onMetadata(TrackInfo retTrackInfo) {
        this.owner.removeDialog(3);
        Audioplayer_1598986638_c82ed38905.access$5300(this.owner);
        this.owner.infoTitle = this.val$item.title;
        if (retTrackInfo != null) {
            this.owner.infoArtist = retTrackInfo.artist;
            this.owner.infoAlbum = retTrackInfo.album;
            this.owner.infoYear = retTrackInfo.year;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.val$item.description;
        Audioplayer_1598986638_c82ed38905.access$5100(this.owner);
        // Here the flag is set before access$5500 is called; the Runnable variant calls it first.
        this.owner.showingTrackInfo = true;
        Audioplayer_1598986638_c82ed38905.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
