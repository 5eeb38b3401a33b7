/*
 * Shows a popup with a seek bar for a volume level and reports the final level when the popup
 * closes. showVolumePopup stores the activity, controller, tag and starting level in static
 * fields, and the shared VolumeSeekListener reads them on each change to apply the level through
 * VolumeController and refresh the percentage title. Because this state is static, only one volume
 * popup is tracked at a time: opening another replaces the fields. On dismiss the callback
 * receives the last level in arg1.
 */
package app.reservations.cache;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import audio.VolumeController;


import popup.PopupBuilder;

public abstract class VolumePopup {
    static Activity hostActivity;
    static DatabaseHelper database;
    private static PopupBuilder popupBuilder;
    private static View popupView;
    static VolumeController volumeController;
    /**
     * A single listener instance serves every popup and depends on showVolumePopup having set the
     * static fields before any change arrives.
     */
    static VolumeSeekListener seekListener = new VolumeSeekListener();
    static int currentVolume;
    static String tag;

    public static boolean sendVolume(Handler.Callback callback) {
        Handler handler = new Handler(callback);
        Message message = new Message();
        message.arg1 = currentVolume;
        handler.sendMessage(message);
        return true;
    }

    public static void showVolumePopup(Activity activity, View anchor, DatabaseHelper databaseHelper, int volume, String volumeTag, Handler.Callback callback) {
        hostActivity = activity;
        database = databaseHelper;
        currentVolume = volume;
        tag = volumeTag;
        volumeController = new VolumeController(activity);
        popupBuilder = new PopupBuilder();
        popupBuilder.inflate(activity, 2131492912);
        popupView = popupBuilder.getContentView();
        PopupWindow popupWindow = popupBuilder.getPopupWindow();
        SeekBar seekBar = popupView.findViewById(2131297210);
        // The seek bar range follows the device's maximum for the music stream.
        seekBar.setMax(((AudioManager) hostActivity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seekBar.setProgress(volume);
        seekBar.setOnSeekBarChangeListener(seekListener);
        // The percentage uses integer division: level 7 with a maximum of 15 gives 700 / 15 = 46
        // %.
        popupBuilder.setTitle(hostActivity.getString(2131690432) + "   " + ((volume * 100) / seekBar.getMax()) + " %");
        // The level is reported only on dismiss, so intermediate moves change the audio without
        // reaching the callback until the popup closes.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                VolumePopup.sendVolume(callback);
            }
        });
        popupBuilder.show(activity, anchor, ThemeUtils.getThemeIndex(activity));
    }

    static class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Stored first so that sendVolume on dismiss reports the last position reached.
            currentVolume = progress;
            volumeController.setVolume(currentVolume, tag);
            popupBuilder.setTitle(hostActivity.getString(2131690432) + "   " + ((progress * 100) / seekBar.getMax()) + " %");
        }
    }
}
