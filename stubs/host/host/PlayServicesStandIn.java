/*
 * Host stand-in (Robolectric), not part of the app: Google Play services on the device, for the start.
 * The play-services AARs' own client classes (GoogleApiClient, Wearable's and LocationServices' APIs)
 * bind to it as to Play services: a bind to com.google.android.gms (ShadowExplicitContextImpl) gets Play
 * services' service broker, which hands out two services on Play services' binder protocol:
 * - the Wearable data layer of this device (node "phone" or "watch", -Dagephone.node): connected nodes,
 *   messages, data items and their listeners, and the app's WearableListenerService (in the process its
 *   manifest entry names). The phone start's Activity process carries it over loopback (127.0.0.1) to the
 *   phone's Service process and to a watch start that joins it through the port in
 *   <phone data directory>/wear-link.port (-Dagephone.phoneDataDir, "target/phone-data");
 * - the fused location provider: the location that the typed command "location LAT LON" gives the
 *   device, as the last location and to the listeners that asked for updates.
 * The device has Play services and the Play Store installed, both signed by Google
 * (ShadowGoogleSignatureVerifier).
 */
package host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;

import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.IGmsCallbacks;
import com.google.android.gms.common.internal.IGmsServiceBroker;
import com.google.android.gms.internal.location.zzad;
import com.google.android.gms.internal.location.zzaj;
import com.google.android.gms.internal.location.zzao;
import com.google.android.gms.location.zzx;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.internal.zzd;
import com.google.android.gms.wearable.internal.zzec;
import com.google.android.gms.wearable.internal.zzek;
import com.google.android.gms.wearable.internal.zzeq;
import com.google.android.gms.wearable.internal.zzet;
import com.google.android.gms.wearable.internal.zzfj;
import com.google.android.gms.wearable.internal.zzfw;
import com.google.android.gms.wearable.internal.zzge;
import com.google.android.gms.wearable.internal.zzgg;
import com.google.android.gms.wearable.internal.zzgm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBinder;

import static org.robolectric.Shadows.shadowOf;

public final class PlayServicesStandIn {

    /** This device's node, set by the start: "phone" (both processes of the phone app) or "watch". */
    public static final String NODE_PROPERTY = "agephone.node";
    public static final String PHONE_DATA_DIR_PROPERTY = "agephone.phoneDataDir";
    static final String PACKAGE = "com.google.android.gms";
    static final String STORE_PACKAGE = "com.android.vending";
    private static final int UID = 10_500;
    private static final String PORT_FILE = "wear-link.port";
    private static final String WEARABLE = "com.google.android.gms.wearable.internal.IWearableService";
    private static final String LOCATION = "com.google.android.gms.location.internal.IGoogleLocationManagerService";
    private static final String BIND_LISTENER = "com.google.android.gms.wearable.BIND_LISTENER";
    /** Play services' status for a message to a node that isn't connected. */
    private static final int TARGET_NODE_NOT_CONNECTED = 4000;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static String node;
    /** Whether this device has Play services (its app was created with ShadowBootedApplication). */
    private static boolean installed;
    private static int requestId;
    private static final Set<String> peers = ConcurrentHashMap.newKeySet();
    /** The data items of all nodes, by URI ("wear://NODE/PATH"). */
    private static final Map<String, byte[]> items = new LinkedHashMap<>();
    private static final List<zzet> listeners = new CopyOnWriteArrayList<>();
    private static zzet listenerService;
    /** The calls for the listener service that came while it was created. */
    private static List<ServiceCall> waiting;
    /** The wear link's connections (the Activity process's: one per other JVM) and their nodes. */
    private static final Map<DataOutputStream, String> links = new ConcurrentHashMap<>();
    private static boolean hub;

    private static Location location;
    private static final List<zzx> locationListeners = new CopyOnWriteArrayList<>();

    private PlayServicesStandIn() {
    }

    static boolean isGoogles(String packageName) {
        // Only the package name and the installed flag count here, whereas clients of Play
        // services on a device also check that the package is signed by Google.
        return installed && (PACKAGE.equals(packageName) || STORE_PACKAGE.equals(packageName));
    }

    /** A bind to one of Play services' services (by its action): the connection gets Play services' broker. */
    static boolean bind(Intent intent, ServiceConnection connection) {
        // Only the Wearable and location actions are served here; any other Play services action,
        // and any bind while Play services isn't installed, returns false as if no such service
        // existed on the device.
        IBinder service = !installed || !PACKAGE.equals(intent.getPackage()) ? null
                : "com.google.android.gms.wearable.BIND".equals(intent.getAction()) ? new WearableService()
                : "com.google.android.location.internal.GoogleLocationManagerService.START".equals(intent.getAction())
                ? locationService() : null;
        if (service == null) {
            return false;
        }
        IBinder broker = new IGmsServiceBroker.Stub() {
            @Override
            public void getService(IGmsCallbacks callbacks, GetServiceRequest request) throws RemoteException {
                // The request's service id and account are ignored: every getService on this
                // broker gets the one service chosen by the bind's action, with status 0 and no
                // resolution bundle.
                callbacks.onPostInitComplete(0, service, null);
            }
        };
        MAIN.post(() -> connection.onServiceConnected(new ComponentName(PACKAGE, intent.getAction()), broker));
        return true;
    }

    /**
     * The device boots with Play services: they are installed as the app's Application is created (at its
     * call of Application.onCreate), before the app asks for them.
     */
    @Implements(Application.class)
    public static class ShadowBootedApplication extends ShadowApplication {
        @Implementation
        protected void onCreate() {
            start();
        }

        @Resetter
        public static void reset() {
            installed = false;
            location = null;
            locationListeners.clear();
        }
    }

    /**
     * A data item row's assets (internal.zzdf.getAssets), read from the rows as Play services does: this
     * data layer keeps no assets, so there are none. (The AAR's own reading calls a protected member
     * through another class, which Android allows and the JVM refuses.)
     */
    @Implements(className = "com.google.android.gms.wearable.internal.zzdf", isInAndroidSdk = false)
    public static class ShadowDataItemRef {
        @Implementation
        protected Map<String, ?> getAssets() {
            return new HashMap<>();
        }
    }

    /** Installs Play services and the Play Store on the device and opens or joins the wear link. */
    private static synchronized void start() {
        Application app = RuntimeEnvironment.getApplication();
        for (String name : new String[] {PACKAGE, STORE_PACKAGE}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[] {new Signature("476f6f676c65")};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            info.applicationInfo.uid = UID;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        shadowOf(app.getPackageManager()).setPackagesForUid(UID, PACKAGE);
        installed = true;
        if (node != null) {
            return;
        }
        node = System.getProperty(NODE_PROPERTY, "phone");
        String dataDir = System.getProperty(ShadowLinkedContextImpl.DATA_DIR_PROPERTY);
        if (System.getProperty(NODE_PROPERTY) == null) {
            return; // a test: no other device
        }
        try {
            if ("phone".equals(node) && !"Service".equals(System.getProperty(ShadowProcessActivityManager.PROCESS_PROPERTY))) {
                hub = true;
                ServerSocket server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
                Files.write(Paths.get(dataDir, PORT_FILE), String.valueOf(server.getLocalPort()).getBytes());
                thread("wear-link-accept", () -> {
                    while (true) {
                        attach(server.accept());
                    }
                });
            } else {
                String dir = "watch".equals(node) ? System.getProperty(PHONE_DATA_DIR_PROPERTY, "target/phone-data") : dataDir;
                int port = Integer.parseInt(new String(Files.readAllBytes(Paths.get(dir, PORT_FILE))).trim());
                attach(new Socket(InetAddress.getLoopbackAddress(), port));
            }
        } catch (IOException e) {
            System.out.println("host: no wear link to the phone (" + e + ")");
        }
    }

    private interface IoRunnable {
        void run() throws IOException;
    }

    private static void thread(String name, IoRunnable body) {
        Thread thread = new Thread(() -> {
            try {
                body.run();
            } catch (IOException e) {
                // the link has ended
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    // The wear link: frames of a kind and three strings and bytes; the Activity process hands each on.

    private static void attach(Socket socket) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        links.put(out, "");
        send(out, "hello", node, "", "", new byte[0]);
        thread("wear-link-read", () -> {
            try {
                while (true) {
                    String kind = in.readUTF(), a = in.readUTF(), b = in.readUTF(), c = in.readUTF();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    MAIN.post(() -> receive(out, kind, a, b, c, data));
                }
            } finally {
                MAIN.post(() -> ended(out));
            }
        });
    }

    private static void send(DataOutputStream out, String kind, String a, String b, String c, byte[] data) {
        synchronized (out) {
            try {
                out.writeUTF(kind);
                out.writeUTF(a);
                out.writeUTF(b);
                out.writeUTF(c);
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            } catch (IOException e) {
                // the link has ended; its reader says so
            }
        }
    }

    /** Sends a frame to the other JVMs (from the Activity process: to those but the one it came from). */
    private static void handOn(DataOutputStream from, String kind, String a, String b, String c, byte[] data) {
        for (DataOutputStream out : links.keySet()) {
            if (out != from) {
                send(out, kind, a, b, c, data);
            }
        }
    }

    private static void receive(DataOutputStream from, String kind, String a, String b, String c, byte[] data) {
        switch (kind) {
            case "hello": // the other end of a new connection (a = its node) learns this end's peers and data items
                links.put(from, a);
                if (!a.equals(node)) {
                    peerConnected(a);
                    handOn(from, "peer", a, "", "", data);
                    send(from, "peer", node, "", "", data);
                } else {
                    for (String peer : peers) {
                        send(from, "peer", peer, "", "", data);
                    }
                }
                synchronized (items) {
                    for (Map.Entry<String, byte[]> item : items.entrySet()) {
                        send(from, "data", item.getKey(), "", "", item.getValue());
                    }
                }
                break;
            case "peer":
                peerConnected(a);
                break;
            case "gone":
                peerDisconnected(a);
                break;
            case "message": // from a to b: path c
                handOn(from, kind, a, b, c, data);
                if (b.equals(node)) {
                    zzfj event = new zzfj(++requestId, c, data, a);
                    for (zzet listener : listeners) {
                        call(() -> listener.zzc(event));
                    }
                    deliver(service -> service.zzc(event));
                }
                break;
            case "data":
                handOn(from, kind, a, b, c, data);
                store(a, data);
                break;
            default:
                System.out.println("host: unknown wear link frame " + kind);
        }
    }

    private static void ended(DataOutputStream out) {
        String joined = links.remove(out);
        if (!hub) {
            for (String peer : new ArrayList<>(peers)) {
                peerDisconnected(peer);
            }
        } else if (joined != null && !joined.equals(node)) {
            peerDisconnected(joined);
            handOn(out, "gone", joined, "", "", new byte[0]);
        }
    }

    private static void peerConnected(String peer) {
        if (peers.add(peer)) {
            deliver(service -> service.zzd(node(peer)));
        }
    }

    private static void peerDisconnected(String peer) {
        if (peers.remove(peer)) {
            deliver(service -> service.zze(node(peer)));
        }
    }

    private static zzfw node(String id) {
        return new zzfw(id, id, 1, true);
    }

    /** Stores a data item; a changed one goes to the data listeners and the listener service. */
    private static void store(String uri, byte[] data) {
        synchronized (items) {
            if (Arrays.equals(items.get(uri), data)) {
                return;
            }
            items.put(uri, data);
        }
        Map<String, byte[]> changed = new LinkedHashMap<>();
        changed.put(uri, data);
        for (zzet listener : listeners) {
            call(() -> listener.zzb(rows(changed)));
        }
        deliver(service -> service.zzb(rows(changed)));
    }

    /** Data items as Play services hands them on: one row each, a changed event with its URI and data. */
    private static DataHolder rows(Map<String, byte[]> items) {
        DataHolder.Builder rows = DataHolder.builder(new String[] {"path", "data", "event_type", "asset_key", "asset_id"});
        for (Map.Entry<String, byte[]> item : items.entrySet()) {
            ContentValues row = new ContentValues();
            row.put("path", item.getKey());
            row.put("data", item.getValue());
            // Every row is a change: this data layer has no deleted items and no assets, where
            // Play services also hands on deletions and asset references.
            row.put("event_type", DataEvent.TYPE_CHANGED);
            row.putNull("asset_key");
            row.putNull("asset_id");
            rows.withRow(row);
        }
        return rows.build(0);
    }

    private interface Call {
        void run() throws RemoteException;
    }

    private static void call(Call call) {
        try {
            call.run();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    private interface ServiceCall {
        void run(zzet service) throws RemoteException;
    }

    /**
     * Calls the app's WearableListenerService of this process, as Play services (its uid) does: one service. A call
     * that comes while it is created (its create() runs the main looper's messages) waits until it is there.
     */
    private static void deliver(ServiceCall call) {
        synchronized (PlayServicesStandIn.class) {
            if (waiting != null) {
                waiting.add(call);
                return;
            }
            if (listenerService == null) {
                waiting = new ArrayList<>();
                Application app = RuntimeEnvironment.getApplication();
                Intent bind = new Intent(BIND_LISTENER).setPackage(app.getPackageName());
                for (ResolveInfo info : app.getPackageManager().queryIntentServices(bind, 0)) {
                    boolean here = !Link.isActive() || Device.processName().equals(info.serviceInfo.processName);
                    if (listenerService == null && here) {
                        try {
                            Service service = Robolectric.buildService(Class.forName(info.serviceInfo.name)
                                    .asSubclass(Service.class), bind).create().get();
                            listenerService = (zzet) service.onBind(bind);
                        } catch (ClassNotFoundException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }
        List<ServiceCall> calls = new ArrayList<>(Collections.singletonList(call));
        synchronized (PlayServicesStandIn.class) {
            if (waiting != null) {
                calls.addAll(waiting);
                waiting = null;
            }
        }
        if (listenerService == null) {
            return;
        }
        ShadowBinder.setCallingUid(UID);
        try {
            for (ServiceCall each : calls) {
                call(() -> each.run(listenerService));
            }
        } finally {
            ShadowBinder.setCallingUid(Process.myUid());
        }
    }

    /** The Wearable service: Play services' binder calls (IWearableService), answered through their callbacks. */
    private static final class WearableService extends Binder {
        WearableService() {
            attachInterface(null, WEARABLE);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            data.enforceInterface(WEARABLE);
            zzeq callbacks = (zzeq) data.readStrongBinder();
            switch (code) {
                case 6: // putDataItem
                    data.readInt();
                    PutDataRequest request = PutDataRequest.CREATOR.createFromParcel(data);
                    String uri = "wear://" + node + request.getUri().getPath();
                    byte[] bytes = request.getData() == null ? new byte[0] : request.getData();
                    MAIN.post(() -> {
                        store(uri, bytes);
                        handOn(null, "data", uri, "", "", bytes);
                    });
                    // The result carries no data item, where Play services answers a put with the
                    // stored item and its URI.
                    callbacks.zzg(new zzge(0, null));
                    break;
                case 8: // getDataItems
                    synchronized (items) {
                        callbacks.zzi(rows(items));
                    }
                    break;
                case 12: // sendMessage
                    String target = data.readString();
                    String path = data.readString();
                    byte[] message = data.createByteArray();
                    boolean connected = peers.contains(target);
                    if (connected) {
                        handOn(null, "message", node, target, path, message);
                    }
                    callbacks.zzk(new zzgm(connected ? 0 : TARGET_NODE_NOT_CONNECTED, ++requestId));
                    break;
                case 14: // getLocalNode
                    callbacks.zzn(new zzek(0, node(node)));
                    break;
                case 15: // getConnectedNodes
                    List<zzfw> nodes = new ArrayList<>();
                    for (String peer : peers) {
                        nodes.add(node(peer));
                    }
                    callbacks.zzo(new zzec(0, nodes));
                    break;
                case 16: // addListener
                    data.readInt();
                    listeners.add(zzd.CREATOR.createFromParcel(data).zza);
                    callbacks.zzx(Status.RESULT_SUCCESS);
                    break;
                case 17: // removeListener
                    data.readInt();
                    IBinder removed = zzgg.CREATOR.createFromParcel(data).zzb.asBinder();
                    listeners.removeIf(listener -> listener.asBinder() == removed);
                    callbacks.zzx(Status.RESULT_SUCCESS);
                    break;
                // Any other Wearable call still returns normally but never calls its callbacks, so
                // the client's pending result for it is never completed here.
                default:
                    System.out.println("host: Play services' Wearable call " + code + " is not served");
            }
            reply.writeNoException();
            return true;
        }
    }

    // The fused location provider.

    /** The device's location moves to this point (the typed command "location LAT LON"). */
    public static void location(double latitude, double longitude) {
        Location moved = new Location("fused");
        moved.setLatitude(latitude);
        moved.setLongitude(longitude);
        // Only the position and the times are set: no accuracy, altitude, bearing or speed, which
        // locations from the fused provider on a device usually carry.
        moved.setTime(System.currentTimeMillis());
        moved.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location = moved;
        // Each registered listener gets every move at once, whatever interval or priority it asked
        // for, since the request's settings are never read.
        for (zzx listener : locationListeners) {
            call(() -> listener.onLocationChanged(new Location(moved)));
        }
    }

    /** IGoogleLocationManagerService in this process: the last location, and location update requests. */
    private static IBinder locationService() {
        Binder binder = new Binder();
        zzao service = (zzao) Proxy.newProxyInstance(zzao.class.getClassLoader(), new Class<?>[] {zzao.class},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : LOCATION;
                    } else if (method.getName().equals("asBinder")) {
                        return binder;
                    } else if (method.getReturnType() == Location.class) { // getLastLocation(packageName)
                        return location == null ? null : new Location(location);
                    } else if (args != null && args.length == 1 && args[0].getClass().getSimpleName().equals("zzbf")) {
                        updates(args[0]);
                    } else {
                        // Any other location call returns null and never answers, where Play
                        // services would serve it.
                        System.out.println("host: Play services' location call " + method + " is not served");
                    }
                    return null;
                });
        binder.attachInterface(service, LOCATION);
        return binder;
    }

    /** A LocationRequestUpdateData: operation 1 asks for updates to its listener, 2 ends them. */
    private static void updates(Object update) throws IllegalAccessException, RemoteException {
        int operation = 0;
        zzx listener = null;
        zzaj callback = null;
        for (Field field : update.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                Object value = field.get(update);
                if (field.getType() == int.class) {
                    operation = (Integer) value;
                } else if (value instanceof zzx) {
                    listener = (zzx) value;
                } else if (value instanceof zzaj) {
                    callback = (zzaj) value;
                }
            }
        }
        if (listener != null) {
            IBinder asked = listener.asBinder();
            locationListeners.removeIf(other -> other.asBinder() == asked);
            if (operation == 1) {
                locationListeners.add(listener);
            }
        }
        if (callback != null) {
            callback.zza(new zzad(Status.RESULT_SUCCESS));
        }
    }
}
