package com.seltatix.indiafmradios;

// Referenced classes of package com.seltatix.indiafmradios:
//            Audio100952, AudioItem, TrackDetails

final class Audio100952$17 implements TrackDetailsListener {

    Audio100952$17(Audio100952 audio100952, AudioItem audioitem) {
        this$0 = audio100952;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio100952.access$5300(this$0);
        this$0.dialogName = item.name;
        if (details != null) {
            this$0.dialogArtist = details.artist;
            this$0.dialogTitle = details.title;
            this$0.dialogAlbum = details.album;
        } else {
            this$0.dialogArtist = "";
            this$0.dialogTitle = "";
            this$0.dialogAlbum = "";
        }
        this$0.dialogExtraInfo = "";
        this$0.dialogDescription = item.description;
        Audio100952.access$5100(this$0);
        // Set before showDialog, so the dialog is built with its fields filled.
        this$0.dialogInfoReady = true;
        Audio100952.access$5500(this$0);
        this$0.showDialog(2);
    }

    final Audio100952 this$0;
    final AudioItem item;


}
