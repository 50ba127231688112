/*
 * Walks the setup screens and settings pages under Robolectric. It checks what each click writes
 * to Prefs and which activity or service it starts. setUp grants storage permissions so screens
 * pass their permission step unless a test denies them. next() pops the next started activity from
 * a screen's shadow and returns its class name.
 */
package newap.msg.com.apdlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void acceptWithAccessOpensAppChoiceAndWithoutItAsksForListenerAccess() {
        InstalacionSimple setup = Robolectric.buildActivity(InstalacionSimple.class).setup().get();
        // Without notification-listener access, accept shows a dialog and starts no activity.
        setup.findViewById(R.id.aceptar).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(null, shadowOf(setup).getNextStartedActivity());

        // Listing this app's listener component in the secure setting gives it notification access
        // for the second click.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "newap.msg.com.apdlet/newap.msg.com.apdlet.NotificationListenerWhite");
        setup.findViewById(R.id.aceptar).performClick();
        assertEquals(SeleccionarAplicaciones.class.getName(), next(setup));
        // The accepted path also stores INSTALACION as 1.
        assertEquals(1, Prefs.getIntPref("INSTALACION", 0, app));
    }

    @Test
    public void theFolderQuestionAsksOnceWhenStorageIsDeniedAndItsCancelEndsSetupOnTheMainScreen() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SeleccionarCarpetasPregunta> screen = Robolectric.buildActivity(SeleccionarCarpetasPregunta.class).setup();
        SeleccionarCarpetasPregunta question = screen.get();
        question.findViewById(R.id.baceptar).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(question).getLastRequestedPermission();
        // Both permissions are answered as denied, using the request the screen actually made.
        question.onRequestPermissionsResult(123, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Pausing and resuming would show a fresh request if the screen asked again. assertSame
        // shows the last request is still the old one.
        screen.pause().resume();
        assertSame(asked, shadowOf(question).getLastRequestedPermission());

        question.findViewById(R.id.bcancelar).performClick();
        // Cancelling still completes setup: it stores INSTALACION as 1 and opens the main screen.
        assertEquals(1, Prefs.getIntPref("INSTALACION", 0, app));
        assertEquals(FragmentoPrincipal.class.getName(), next(question));
    }

    @Test
    public void keepSettingsStoreTheDaysAndTypesThenOpenTheMainScreen() {
        SeleccionarGuardado keep = Robolectric.buildActivity(SeleccionarGuardado.class).setup().get();
        SeekBar days = (SeekBar) keep.findViewById(R.id.simpleSeekBar);
        // A touch that does not move the thumb keeps the 3 days shown.
        shadowOf(days).getOnSeekBarChangeListener().onStopTrackingTouch(days);
        // Days are stored in milliseconds: 3 × 24 × 3600 × 1000 = 259,200,000.
        assertEquals(3 * 24 * 3600 * 1000L, Prefs.getDays(app));
        days.setProgress(4);
        shadowOf(days).getOnSeekBarChangeListener().onStopTrackingTouch(days);
        // Progress 4 stores 5 days, i.e. 432,000,000 ms, so the stored days are one more than the
        // progress.
        assertEquals(5 * 24 * 3600 * 1000L, Prefs.getDays(app));

        ((Switch) keep.findViewById(R.id.audio)).performClick();
        // One click turns the audio type on.
        assertTrue(Prefs.isAudioEnabled(app));

        keep.findViewById(R.id.siguiente).performClick();
        // Next starts FileService first and then opens the main screen.
        assertEquals(FileService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(FragmentoPrincipal.class.getName(), next(keep));
    }

    @Test
    public void settingsStoreTheThemeAndTypesAndOpenTheLicenceAndPrivacyPages() {
        ActividadAjustes settings = Robolectric.buildActivity(ActividadAjustes.class).setup().get();
        ((Switch) settings.findViewById(R.id.video)).performClick();
        assertTrue(Prefs.isVideoEnabled(app));

        settings.findViewById(R.id.exoplayer).performClick();
        Intent licence = shadowOf(settings).getNextStartedActivity();
        assertEquals(Licencia.class.getName(), licence.getComponent().getClassName());
        // The exoplayer entry opens Licencia with TIPO "1", and design opens it with TIPO "2".
        assertEquals("1", licence.getStringExtra("TIPO"));
        settings.findViewById(R.id.design).performClick();
        assertEquals("2", shadowOf(settings).getNextStartedActivity().getStringExtra("TIPO"));
        settings.findViewById(R.id.politica).performClick();
        assertEquals(Privacidad.class.getName(), next(settings));

        ((Switch) settings.findViewById(R.id.tema)).performClick();
        // Switching the theme stores TEMA, reopens the main screen and finishes the settings
        // activity.
        assertTrue(Prefs.getBoolPref("TEMA", false, app));
        assertEquals(FragmentoPrincipal.class.getName(), next(settings));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void theLicencePageLoadsTheBundledPageOfItsType() {
        Intent intent = new Intent(app, Licencia.class).putExtra("TIPO", "2");
        Licencia page = Robolectric.buildActivity(Licencia.class, intent).setup().get();
        // TIPO "2" loads the design licence page from the app's bundled assets.
        assertEquals("file:///android_asset/licencia_design.html",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
    }
}
