/*
 * Example: plays an app that uses the SDK. Android is Robolectric here, the BMS is the stand-in in
 * stubs/bms, and the BLE radio is the stand-in in stubs/ibeacon, fed from a sightings file. Not a
 * test; the README's example command runs it:
 *   mvn -q -Pexample test -Daccount=stubs/bms/account.json -Dsightings=example/sightings.txt
 * Sightings file: one sighting a line (uuid major minor txPower rssi); a blank line ends a scan;
 * "wait N" idles the main looper N seconds.
 */

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import com.ixdefen.bleep.BleepTestCase;
import com.ixdefen.bleep.bleepservice.BLEepService;
import com.ixdefen.bleep.command.URLCommand;
import com.ixdefen.bleep.models.Bleep;
import com.radiusnetworks.ibeacon.IBeacon;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import bmsstub.BmsStandIn;

@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    private final BroadcastReceiver printer = new BroadcastReceiver() {
        @Override
        @SuppressWarnings("unchecked")
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BLEepService.INTENT_BLEEP_PROCESS)) {
                System.out.println("APP " + intent.getAction());
                for (Bleep bleep : (List<Bleep>) intent.getSerializableExtra(BLEepService.INTENT_BLEEP_PASSED_LIST)) {
                    System.out.println("      beacon " + bleep.getBeaconId() + " rule " + bleep.getRuleId()
                            + " " + bleep.getType() + " " + bleep.getAtts());
                }
            } else {
                Object msg = intent.getExtras().get(BLEepService.INTENT_MSG_NAME);
                System.out.println("APP " + intent.getAction() + ": " + String.valueOf(msg).trim().replace("\n", " | "));
            }
        }
    };

    @Test
    public void run() throws Exception {
        // Robolectric prints every broadcast's receivers on stderr; only the lines below matter here
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        String account = System.getProperty("account");
        BmsStandIn bms = new BmsStandIn(account, 80);
        URLCommand.HOST_URL = "http://127.0.0.1/apiservice/JSONCommand";
        URLCommand.REACH_URL = "127.0.0.1";

        // the phone: Bluetooth LE present and on
        Application app = RuntimeEnvironment.getApplication();
        BleepTestCase.bluetoothOn();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-phone");

        // the app
        String apiKey = new JSONObject(new String(Files.readAllBytes(Paths.get(account)), StandardCharsets.UTF_8)).getString("apikey");
        BLEepService.setApiKey(app, apiKey);
        BLEepService.setAppPackageName("com.example.shop");
        IntentFilter actions = new IntentFilter();
        for (String action : new String[]{BLEepService.INTENT_BLEEP_STATUS, BLEepService.INTENT_BLEEP_LIST,
                BLEepService.INTENT_BLEEP_STATE, BLEepService.INTENT_BLEEP_PROCESS, BLEepService.INTENT_BLEEP_EXIT}) {
            actions.addAction(action);
        }
        app.registerReceiver(printer, actions);

        ServiceController<BLEepService> controller = Robolectric.buildService(BLEepService.class).create().startCommand(0, 1).bind();
        BLEepService service = BLEepService.getInstance();
        service.setUserId("visitor-1");
        service.ActivityStarted();
        service.startBleepDiscovery();
        BleepTestCase.settle();

        List<IBeacon> sightings = new ArrayList<IBeacon>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("sightings")))) {
            String[] parts = line.trim().split("\\s+");
            if (line.trim().isEmpty()) {
                System.out.println("SCAN " + sightings.size() + " sighting(s)");
                BleepTestCase.scan(sightings.toArray(new IBeacon[0]));
                sightings.clear();
                BleepTestCase.settle();
            } else if (parts[0].equals("wait")) {
                System.out.println("WAIT " + parts[1] + " s");
                BleepTestCase.advance(Integer.parseInt(parts[1]));
            } else {
                sightings.add(new IBeacon(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                        Integer.parseInt(parts[3]), Integer.parseInt(parts[4])));
            }
        }
        controller.destroy();
        bms.stop();
    }
}
