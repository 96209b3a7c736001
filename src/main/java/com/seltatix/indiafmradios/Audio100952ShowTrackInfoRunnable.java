package com.seltatix.indiafmradios;

// Referenced classes of package com.seltatix.indiafmradios:
//            Audio100952, AudioItem

final class Audio100952ShowTrackInfoRunnable implements Runnable {

    Audio100952ShowTrackInfoRunnable(Audio100952 audio100952, AudioItem audioitem) {
        this$0 = audio100952;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio100952.endTrackInfoLookup(this$0);
        Audio100952.beforeShowingTrackInfo(this$0);
        this$0.trackInfoTitle = item.title;
        // No track details are available here, so artist, album, year and stream info are blank.
        // Title and description come from the item.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio100952.resetTrackInfoScroll(this$0);
        // Set before showDialog, so the dialog is built with its fields filled.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio100952 this$0;
    final AudioItem item;

}
