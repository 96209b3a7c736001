package com.seltatix.indiafmradios;

// Referenced classes of package com.seltatix.indiafmradios:
//            Audio100952, AudioItem

final class Audio100952$18 implements Runnable {

    Audio100952$18(Audio100952 audio100952, AudioItem audioitem) {
        this$0 = audio100952;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio100952.access$5300(this$0);
        Audio100952.access$5500(this$0);
        this$0.dialogName = item.name;
        // No track details are available here, so artist, title, album and extra info are blank.
        // Name and description come from the item.
        this$0.dialogArtist = "";
        this$0.dialogTitle = "";
        this$0.dialogAlbum = "";
        this$0.dialogExtraInfo = "";
        this$0.dialogDescription = item.description;
        Audio100952.access$5100(this$0);
        // Set before showDialog, so the dialog is built with its fields filled.
        this$0.dialogInfoReady = true;
        this$0.showDialog(2);
    }

    final Audio100952 this$0;
    final AudioItem item;

}
