/*
 * Launches LauncherActivity under Robolectric and walks its start-up screens in order: the consent
 * dialog, a permission request, and then the activation dialog over the game. print walks a view
 * tree and outputs each visible non-empty text, so a run's console shows what every screen says.
 * The assertions pin down the first requested permission and that a CheckActivationDialog ends up
 * showing.
 */
package com.ty.fishing.sisanjiujiu;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.activation.view.CheckActivationDialog;
import cn.m4399.single.CoreTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as a person would, printing what each screen shows: consent, permissions, activation. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CoreTests.Providers.class)
public class LauncherActivityTest {
    /**
     * All four are granted in the shadow application together, though only one result is delivered
     * to the activity.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA};

    @Test
    public void consentThenPermissionsThenActivationAndGame() throws Exception {
        // StandIn.start runs before the activity so the server is already listening when start-up
        // makes requests.
        StandIn.start();
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The consent dialog is already up once setup() has returned.
        Dialog consent = ShadowDialog.getLatestDialog();
        print("consent", consent.getWindow().getDecorView());
        consent.findViewById(R.id.agreeBtn).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        // Granting in the shadow first means any permission check made while handling the result
        // sees them as granted.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // The activation dialog appears asynchronously, so await polls for it.
        CoreTests.await(() -> ShadowDialog.getLatestDialog() instanceof CheckActivationDialog);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CheckActivationDialog);
        print("game", activity.getWindow().getDecorView());
        print("activation", ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Prints the texts that a screen shows, one line each. */
    static void print(String screen, View view) {
        System.out.println("---- " + screen + " ----");
        printTexts(view);
    }

    private static void printTexts(View view) {
        // Both INVISIBLE and GONE views are skipped, together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so blank labels print no lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
