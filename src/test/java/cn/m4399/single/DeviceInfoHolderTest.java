/*
 * Robolectric tests of device information. setUp grants the phone-state permissions, gives the
 * shadow TelephonyManager a fixed device id and subscriber id, and runs Sdk.init. One test checks
 * that DeviceInfoHolder reports those ids, that the record's checksum is the Adler-32 of its
 * fields, and that the holder caches the record. The other runs a static data report once after
 * StandIn.start() and checks the stored result.
 */
package cn.m4399.single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.ty.fishing.sisanjiujiu.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.zip.Adler32;

import cn.m4399.single.support.Sdk;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoHolderTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both the public and the privileged phone-state permissions are granted before any id is
        // read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                "android.permission.READ_PRIVILEGED_PHONE_STATE");
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000001");
        shadowOf(tm).setSubscriberId("460001234567890");
        // Sdk.init runs after the telephony values are set and before any test reads device info.
        Sdk.init(new Sdk.Builder().setContext(app).setDataDir(app.getFilesDir().getPath()).setDebug(true));
    }

    @Test
    public void recordIsCachedAndCarriesItsChecksum() {
        DeviceInfo info = DeviceInfoHolder.getInstance(app);
        assertEquals("860000000000001", info.getImei());
        assertEquals("460001234567890", info.getImsi());
        Adler32 sum = new Adler32();
        // The fields are joined in this order: IMEI, MAC, timestamp, IMSI, device id. Any other
        // order gives a different Adler-32 sum.
        sum.update((info.getImei() + info.getMac() + info.getTimestamp() + info.getImsi() + info.getDeviceId())
                .getBytes());
        assertEquals(sum.getValue(), info.getChecksum());
        // A second call with the same application must return the very same object.
        assertSame(info, DeviceInfoHolder.getInstance(app));
    }

    @Test
    public void staticDataReportIsAcceptedByTheServer() {
        StandIn.start();
        // run() is called directly, so the report finishes on the test thread before the result is
        // read.
        new StaticDataReportTask(new DataReportManager(app), new DataReportRequest()).run();
        // The result code serves as the failure message, so a refused report shows its code.
        assertTrue(DataReportManager.result.resultCode, DataReportManager.result.success);
    }
}
