/*
 * Example, not part of the app: the activity of an app that embeds the phone as a library (the Jar
 * package). It starts the library's service and logs (tag JarExample) the ready state, which it also
 * shows, and the call callbacks. Connected and not ready, it tries a dial (the service answers it) and
 * sets the account; once ready, it dials the numbers given on the command line one after another,
 * accepts an incoming call and hangs up each established call. `bash start.sh jar NUMBER...` runs it
 * (README.md); its manifest is AndroidManifest.xml beside it.
 */
package example;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Jar.AGEphoneJarServiceAccess;
import com.allaza.AGEphone.Jar.AGEphoneJarTypes.CallStatusChangeType;
import com.allaza.AGEphone.Service.SipServiceState.ReadyState;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

public class JarExampleActivity extends Activity implements AGEphoneJarServiceAccess.ReadyStateCallback,
        AGEphoneJarServiceAccess.CallInfoCallback {

    private AGEphoneJarServiceAccess access;
    private Deque<String> numbers;
    private boolean ready;
    private boolean accountSet;
    private TextView readyState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readyState = new TextView(this);
        setContentView(readyState);
        numbers = new ArrayDeque<>(Arrays.asList(getIntent().getStringExtra("arguments").split(" ")));
        access = new AGEphoneJarServiceAccess(this, this, this) {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                super.onServiceConnected(name, service);
                getReadyState(JarExampleActivity.this);
            }
        };
        access.startService();
    }

    @Override
    public void handleReadyState(ReadyState state) {
        log("ready state " + state);
        readyState.setText(state.toString());
        if (ready || !access.isServiceConnected()) {
            return;
        }
        if (state == ReadyState.READY) {
            ready = true;
            dialNext();
        } else if (!accountSet) {
            accountSet = true;
            access.callDial(numbers.peek(), result -> log("dial while " + state + ": " + result));
            access.updateAccountSettings("201", "201", "secret", "sip.localhost", "", "", false, "", 3600);
        }
    }

    @Override
    public void handleCallInfo(CallStatusChangeType change, CallDataProvider call) {
        log(change + " " + call.getRemoteInfo().getUserId());
        if (change == CallStatusChangeType.CALL_INCOMING) {
            access.callAccept(result -> log("accept: " + result));
        } else if (change == CallStatusChangeType.CALL_ESTABLISHED) {
            access.callHangup(result -> log("hangup: " + result));
        } else if (change == CallStatusChangeType.CALL_DISCONNECTED) {
            dialNext();
        }
    }

    private void dialNext() {
        String number = numbers.poll();
        if (number != null) {
            access.callDial(number, result -> log("dial " + number + ": " + result));
        }
    }

    private static void log(String line) {
        Log.i("JarExample", line);
    }
}
