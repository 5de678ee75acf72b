/*
 * Sends system broadcasts through the application and checks how the manifest receivers react. On
 * boot, an alarm for Servico is armed only for a numeric interval, never for "ligacao". On phone
 * state changes, Servico starts once after a call goes from ringing to idle, and a single phone
 * listener is reused across broadcasts. ligar saves the switch as on with the given interval, and
 * transmitir idles the main looper after each send so the receivers have run.
 */
package com.fenrarel.trocatoque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The receivers of the manifest: the phone's start and its calls. */
@RunWith(RobolectricTestRunner.class)
public class ReceptoresTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void ligar(String intervalo) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("troca_toque", true).putString("intervalo", intervalo).commit();
    }

    private void transmitir(String acao) {
        app.sendBroadcast(new Intent(acao));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aoIniciarOCelularArmaOAlarmeSoComIntervalo() {
        ligar("ligacao");
        transmitir(Intent.ACTION_BOOT_COMPLETED);
        assertNull(MenuTest.alarmes(app).getNextScheduledAlarm());

        ligar("60");
        transmitir(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(Servico.class.getName(), MenuTest.servicoDoAlarme(app));
    }

    @Test
    public void depoisDeCadaLigacaoTrocaUmaVez() {
        ligar("ligacao");
        ShadowTelephonyManager telefone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));

        // The first broadcast, while the call state is idle, starts nothing; it leaves a listener
        // registered, which is kept for the check at the end.
        transmitir(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        assertNull(shadowOf(app).getNextStartedService());
        PhoneStateListener ouvinte = telefone.getListener();

        telefone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        transmitir(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        telefone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        transmitir(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

        assertEquals(Servico.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        // One listener for all the broadcasts, not one more each time.
        assertSame(ouvinte, telefone.getListener());
    }
}
