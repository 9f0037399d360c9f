package cn.m4399.single.support;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.Nullable;

public class Clipboard {

    /**
     * Copy text to clipboard.
     *
     * @param text The text to copy.
     * @return {@code true} if copied successfully, else {@code false} if failed.
     */
    public static boolean copyText(String text) {
        // Returns false only when the clipboard service is unavailable.
        ClipboardManager clipboard =
                (ClipboardManager) Sdk.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The clip label is left empty; only the text is used.
            ClipData clipData = ClipData.newPlainText("", text);
            clipboard.setPrimaryClip(clipData);
            return true;
        }

        return false;
    }

    /**
     * Paste from clipboard.
     *
     * @return The text of clipboard. {@code null} if clipboard is empty or its first item has no text.
     */
    @Nullable
    public static String pasteText() {
        ClipboardManager clipboard =
                (ClipboardManager) Sdk.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null) {
            // Only the first item of the primary clip is read.
            return clip.getItemAt(0).getText().toString();
        }
        return null;
    }
}
