/*
 * Gives the user feedback in three forms: snackbars for errors, warnings and successes; dialogs
 * for errors and successes; and a sound, vibration or both, chosen by a stored user preference.
 * Every snackbar goes through showAlert, which styles its text, shows it, and keeps the latest one
 * in a weak reference. hideSnackbar and isSnackbarShown act on that reference without keeping the
 * snackbar alive. Sound playback releases its MediaPlayer on completion or when setup throws, and
 * closes the resource descriptor in every case.
 */
package com.ixrovo.android.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.ixrovo.android.R;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class AlertUtils {

    /**
     * These four values are compared with the stored preference in vibrateAndSoundAlert, and any
     * other value, ALERT_NONE included, produces no alert.
     */
    public static String ALERT_VIBRATION = "alertVibrate";

    public static String ALERT_SOUNDS = "alertSound";

    public static String ALERT_BOTH = "alertBoth";

    public static String ALERT_NONE = "alertNone";

    /**
     * Both are custom durations in milliseconds, passed where the Snackbar length constants would
     * otherwise go.
     */
    public static final int LENGTH_WARNING = 3000;

    public static final int LENGTH_SUCCESS_LONG = 3000;

    /**
     * Only the most recently shown snackbar is tracked; once it has been garbage-collected,
     * hideSnackbar and isSnackbarShown treat it as absent.
     */
    private static WeakReference<Snackbar> snackbar;

    private static final String TAG = "AlertUtils";

    /**
     * An error snackbar has yellow text and stays until it is dismissed.
     */
    public static Snackbar showError(View view, String errorMessage) {
        return showAlert(view, errorMessage,
                R.string.dismiss,
                Color.YELLOW,
                Snackbar.LENGTH_INDEFINITE);
    }

    /**
     * The dialog is built non-cancelable, with an OK button as its only action.
     */
    public static void showErrorDialog(Context context, String message) {
        new CustomDialogBuilder(context)
                .setTitle(context.getString(R.string.error))
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .setCancelable(false)
                .show();
    }

    /**
     * This matches showErrorDialog except that the title is null.
     */
    public static void showSuccessDialog(Context context, String message) {
        new CustomDialogBuilder(context)
                .setTitle(null)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .setCancelable(false)
                .show();
    }

    public static Snackbar showSuccess(View view, String message) {
        return showAlert(view, message, R.string.ok, Color.WHITE, Snackbar.LENGTH_SHORT);
    }

    public static Snackbar showSuccessLong(View view, String message) {
        return showAlert(view, message, R.string.ok, Color.WHITE, LENGTH_SUCCESS_LONG);
    }

    public static Snackbar showSuccessNonHide(View view, String message) {
        return showAlert(view, message, R.string.ok, Color.WHITE,
                Snackbar.LENGTH_INDEFINITE);
    }

    public static Snackbar showWarning(View view, String warningMessage) {
        return showAlert(view, warningMessage,
                R.string.dismiss,
                Color.YELLOW,
                LENGTH_WARNING);
    }

    /**
     * The action listener is empty, so tapping the action only closes the snackbar, which is the
     * snackbar's default behaviour on an action click.
     */
    private static Snackbar showAlert(View view, String message, int actionMessage, int color, int length) {
        final Snackbar newSnackbar =
                Snackbar.make(view, message, length)
                        .setAction(actionMessage, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Do nothing
                            }
                        });
        // Each call replaces the tracked snackbar, so earlier ones can no longer be hidden through
        // hideSnackbar.
        snackbar = new WeakReference<>(newSnackbar);
        View snackBarView = newSnackbar.getView();
        // The snackbar's own message and action views are found by their library ids: the message
        // gets the requested colour, and both get a 14 dip text size.
        final TextView snackBarMessageTextView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
        snackBarMessageTextView.setTextColor(color);
        snackBarMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        final TextView snackBarActionTextView = (TextView) snackBarView.findViewById(R.id.snackbar_action);
        snackBarActionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        newSnackbar.show();
        return newSnackbar;
    }

    /**
     * This does nothing if no snackbar was ever shown or the last one has already been collected.
     */
    public static void hideSnackbar() {
        if (snackbar != null && snackbar.get() != null) {
            snackbar.get().dismiss();
        }
    }

    public static boolean isSnackbarShown() {
        return snackbar != null && snackbar.get() != null && snackbar.get().isShown();
    }

    /**
     * Check preference and either vibrate, make alert sound, or do both
     */
    public static void vibrateAndSoundAlert(Context context) {
        // A sound-only preference plays the note, a vibration-only preference vibrates, and the
        // both value does sound and then vibration.
        final String notificationType = UserPrefs.getUserNotification(context);

        if (notificationType.equals(ALERT_SOUNDS)) {
            makeSound(context);
        } else if (notificationType.equals(ALERT_VIBRATION)) {
            vibrate(context);
        } else if (notificationType.equals(ALERT_BOTH)) {
            makeSound(context);
            vibrate(context);
        }
    }

    private static void makeSound(Context context) {
        // The raw sound resource is opened as a descriptor with an offset and length, because
        // setDataSource reads only that slice of the packaged file.
        AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.music_vibelong_note_mid);
        MediaPlayer player = new MediaPlayer();
        // On a normal run the player releases itself when playback completes.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });

        try {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.e(TAG, "IOException occurred while setting data source to media player", e);
            // When setup throws, the player has to be released here, because completion will never
            // fire.
            player.release();
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                Log.e(TAG, "IOException occurred while closing asset file descriptor", e);
            }
        }
    }

    private static void vibrate(Context context) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The device vibrates once for 500 ms.
        v.vibrate(500);
    }

}
