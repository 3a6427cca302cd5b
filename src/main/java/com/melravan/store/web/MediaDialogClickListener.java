/*
 * Forwards a dialog button click to WebAppInterface.onMediaDialogClick, passing the MediaPlayer
 * captured at construction, the dialog and the pressed button index.
 */
package com.melravan.store.web;

import android.content.DialogInterface;
import android.media.MediaPlayer;

public final class MediaDialogClickListener implements DialogInterface.OnClickListener {
    public final MediaPlayer player;
    public MediaDialogClickListener(MediaPlayer player) {
        this.player = player;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        WebAppInterface.onMediaDialogClick(player, dialog, which);
    }
}
