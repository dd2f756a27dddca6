/*
 * Host stand-in (Robolectric), not part of the app: what Android carries between the app's two
 * processes. Robolectric runs one process per JVM; the start runs the Activity process and the Service
 * process as two JVMs joined by one socket over loopback (127.0.0.1). Over it go broadcasts sent in one
 * process (delivered to the receivers of the other), startService/stopService/bindService for a
 * service of the other process, and the binder's calls as transactions whose data and reply are
 * Parcels; changes of the audio state; activities started in the Service process go to the Activity process, which has the
 * screen. The Activity process opens the socket and starts the Service process's JVM when one of its
 * services is asked for (again after that process ended). Frames arrive on a reader thread and run on
 * the main thread (Device's loop); a binder call blocks its caller until the reply comes.
 */
package host;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public final class Link {

    /** Port of the Activity process's socket, handed to the Service process's JVM. */
    public static final String PORT_PROPERTY = "agephone.link.port";

    private static final int BROADCAST = 1, START = 2, STOP = 3, BIND = 4, BOUND = 5, TRANSACT = 6, REPLY = 7,
            COMMAND = 8, ACTIVITY = 9, AUDIO = 10;

    private static ServerSocket server;
    private static DataOutputStream out;
    private static boolean spawning;
    private static final List<byte[]> waiting = new ArrayList<>();
    private static final Map<Integer, CompletableFuture<DataInputStream>> calls = new ConcurrentHashMap<>();
    private static final Map<Integer, ServiceConnection> connections = new ConcurrentHashMap<>();
    private static int lastId;
    /** Set while a frame from the other process is delivered here, so that it isn't sent back. */
    static boolean delivering;

    /** This process's started and bound services, by class name, and the binders it handed out. */
    private static final Map<String, ServiceController<?>> services = new HashMap<>();
    private static final List<IBinder> binders = new ArrayList<>();
    private static int startId;

    private Link() {
    }

    public static boolean isActive() {
        return server != null || System.getProperty(PORT_PROPERTY) != null;
    }

    /** Activity process: opens the socket on loopback and starts the Service process's JVM. */
    static void listen(Runnable spawn) throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    attach(server.accept());
                } catch (IOException e) {
                    return;
                }
            }
        }, "link-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        spawner = spawn;
        ensurePeer();
    }

    private static Runnable spawner;

    public static int port() {
        return server.getLocalPort();
    }

    /** Service process: joins the Activity process's socket. */
    static void connect() throws IOException {
        attach(new Socket(InetAddress.getLoopbackAddress(), Integer.getInteger(PORT_PROPERTY)));
    }

    /** Ends the link; the Service process's JVM ends with it. */
    static synchronized void close() throws IOException {
        spawner = null;
        if (out != null) {
            out.close();
        }
        if (server != null) {
            server.close();
        }
    }

    /** Starts the Service process's JVM unless it runs (a service or a receiver of its own is asked for). */
    static synchronized void ensurePeer() {
        if (out == null && !spawning && spawner != null) {
            spawning = true;
            spawner.run();
        }
    }

    private static void attach(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(socket.getInputStream()));
        synchronized (Link.class) {
            out = new DataOutputStream(new java.io.BufferedOutputStream(socket.getOutputStream()));
            spawning = false;
            for (byte[] frame : waiting) {
                write(frame);
            }
            waiting.clear();
        }
        Thread reader = new Thread(() -> read(in), "link-read");
        reader.setDaemon(true);
        reader.start();
    }

    private static void read(DataInputStream in) {
        try {
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                DataInputStream data = new DataInputStream(new ByteArrayInputStream(frame));
                int type = data.readByte();
                int id = data.readInt();
                if (type == REPLY || type == BOUND) {
                    CompletableFuture<DataInputStream> call = calls.remove(id);
                    if (call != null) {
                        call.complete(data);
                    }
                } else {
                    Device.post(() -> receive(type, id, data));
                }
            }
        } catch (IOException e) {
            synchronized (Link.class) {
                out = null;
            }
            // Pending binder calls fail here, but bound connections get no onServiceDisconnected
            // call, which Android makes when a service's process dies.
            for (CompletableFuture<DataInputStream> call : calls.values()) {
                call.completeExceptionally(e);
            }
            calls.clear();
            if (server == null) {
                System.out.println("host: the Activity process has ended");
                System.exit(0);
            }
            System.out.println("host: the Service process has ended");
        }
    }

    private static synchronized void write(byte[] frame) {
        try {
            out.writeInt(frame.length);
            out.write(frame);
            out.flush();
        } catch (IOException e) {
            out = null;
        }
    }

    private static synchronized int call(CompletableFuture<DataInputStream> call) {
        calls.put(++lastId, call);
        return lastId;
    }

    private static synchronized void send(int type, int id, Object... values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        try {
            data.writeByte(type);
            data.writeInt(id);
            for (Object value : values) {
                if (value instanceof byte[]) {
                    data.writeInt(((byte[]) value).length);
                    data.write((byte[]) value);
                } else if (value instanceof Integer) {
                    data.writeInt((Integer) value);
                } else if (value instanceof Boolean) {
                    data.writeBoolean((Boolean) value);
                } else {
                    data.writeUTF(value == null ? "" : value.toString());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (out != null) {
            write(bytes.toByteArray());
        } else if (spawning) {
            waiting.add(bytes.toByteArray());
        }
    }

    private static byte[] bytes(DataInputStream data) throws IOException {
        byte[] bytes = new byte[data.readInt()];
        data.readFully(bytes);
        return bytes;
    }

    private static byte[] marshall(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    private static Intent unmarshallIntent(byte[] bytes) {
        Parcel parcel = unmarshall(bytes);
        try {
            Intent intent = Intent.CREATOR.createFromParcel(parcel);
            intent.setExtrasClassLoader(Link.class.getClassLoader());
            return intent;
        } finally {
            parcel.recycle();
        }
    }

    private static Parcel unmarshall(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        return parcel;
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    // Sent by this process (ShadowLinkedContextImpl, Device).

    static void broadcast(Intent intent, String permission, boolean ordered) {
        if (isActive() && !delivering) {
            send(BROADCAST, 0, marshall(intent), permission, ordered);
        }
    }

    static void startService(Intent intent) {
        ensurePeer();
        send(START, 0, marshall(intent));
    }

    static void stopService(Intent intent) {
        send(STOP, 0, marshall(intent));
    }

    static void bindService(Intent intent, ServiceConnection connection) {
        ensurePeer();
        CompletableFuture<DataInputStream> bound = new CompletableFuture<>();
        ComponentName component = intent.getComponent();
        send(BIND, call(bound), marshall(intent));
        connections.put(System.identityHashCode(connection), connection);
        bound.thenAccept(data -> Device.post(() -> {
            try {
                if (connections.containsKey(System.identityHashCode(connection))) {
                    connection.onServiceConnected(component, new RemoteBinder(data.readInt()));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }));
    }

    static boolean unbindService(ServiceConnection connection) {
        // Only forgets the connection, so the service gets no onUnbind and stays, where Android
        // calls onUnbind after the last client leaves and destroys a service that was never
        // started.
        return connections.remove(System.identityHashCode(connection)) != null;
    }

    /** A change of the audio state, made in the other process too (one AudioManager state on a device). */
    static void audio(String what, int a, int b, int c) {
        if (isActive() && !delivering) {
            send(AUDIO, 0, what, a, b, c);
        }
    }

    /** An activity started in the Service process, to be shown on the Activity process's screen. */
    static void startActivity(Intent intent) {
        send(ACTIVITY, 0, marshall(intent));
    }

    /** A typed command for the other process (the remote party's, which the Service process plays). */
    static void command(String line) {
        ensurePeer();
        send(COMMAND, 0, line);
    }

    // Received from the other process, on the main thread.

    private static void receive(int type, int id, DataInputStream data) {
        try {
            if (type == BROADCAST) {
                Intent intent = unmarshallIntent(bytes(data));
                String permission = data.readUTF();
                boolean ordered = data.readBoolean();
                delivering = true;
                try {
                    // The other process runs its own ordered delivery and sends nothing back, so
                    // an abort or result set there never reaches the sender or its receivers,
                    // unlike Android's single ordered chain across processes.
                    if (ordered) {
                        context().sendOrderedBroadcast(intent, permission.isEmpty() ? null : permission);
                    } else {
                        context().sendBroadcast(intent, permission.isEmpty() ? null : permission);
                    }
                } finally {
                    delivering = false;
                }
            } else if (type == START) {
                start(unmarshallIntent(bytes(data)));
            } else if (type == STOP) {
                stop(unmarshallIntent(bytes(data)));
            } else if (type == BIND) {
                Intent intent = unmarshallIntent(bytes(data));
                // onBind runs for every bind and gives a new binder index each time, whereas
                // Android calls it once for an equal Intent and hands later clients the same
                // binder.
                IBinder binder = service(intent).get().onBind(intent);
                binders.add(binder);
                send(BOUND, id, binders.size() - 1);
            } else if (type == TRANSACT) {
                IBinder binder = binders.get(data.readInt());
                int code = data.readInt();
                Parcel request = unmarshall(bytes(data));
                Parcel reply = Parcel.obtain();
                try {
                    binder.transact(code, request, reply, 0);
                    send(REPLY, id, reply.marshall());
                } finally {
                    request.recycle();
                    reply.recycle();
                }
            } else if (type == AUDIO) {
                String what = data.readUTF();
                int a = data.readInt(), b = data.readInt(), c = data.readInt();
                AudioManager audio = context().getSystemService(AudioManager.class);
                delivering = true;
                try {
                    if (what.equals("speakerphone")) {
                        audio.setSpeakerphoneOn(a == 1);
                    } else if (what.equals("mode")) {
                        audio.setMode(a);
                    } else if (what.equals("microphoneMute")) {
                        audio.setMicrophoneMute(a == 1);
                    } else {
                        audio.setStreamVolume(a, b, c);
                    }
                } finally {
                    delivering = false;
                }
            } else if (type == ACTIVITY) {
                context().startActivity(unmarshallIntent(bytes(data)));
            } else if (type == COMMAND) {
                Device.command(data.readUTF());
            }
        } catch (IOException | RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A service of this process is started from this process: on the main looper, as Android does (also
     * in the watch's one process, which has no link).
     */
    static void startHere(Intent intent) {
        // An implicit intent is dropped here, and stopHere returns false for one, where Android
        // throws IllegalArgumentException for an implicit service intent.
        if (intent.getComponent() != null) {
            new Handler(Looper.getMainLooper()).post(() -> start(intent));
        }
    }

    static boolean stopHere(Intent intent) {
        return intent.getComponent() != null && stop(intent);
    }

    private static void start(Intent intent) {
        // flags is always 0, and startId comes from one counter shared by all this process's
        // services, while Android numbers each service's starts from 1.
        service(intent).get().onStartCommand(intent, 0, ++startId);
    }

    private static boolean stop(Intent intent) {
        ServiceController<?> service = services.remove(intent.getComponent().getClassName());
        if (service != null) {
            // The service is destroyed even while clients are bound to it, whereas Android keeps a
            // bound service alive after stopService until its last client unbinds.
            service.destroy();
        }
        return service != null;
    }

    private static ServiceController<?> service(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<?> service = services.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent)
                        .create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        return service;
    }

    /**
     * The Activity process's end of a binder that lives in the Service process: Binder.transact hands
     * each call to onTransact, which sends it there and waits for the reply.
     */
    static final class RemoteBinder extends Binder {
        private final int binder;

        RemoteBinder(int binder) {
            this.binder = binder;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            CompletableFuture<DataInputStream> call = new CompletableFuture<>();
            synchronized (Link.class) {
                if (out == null) {
                    throw new DeadObjectException();
                }
                // The flags are not sent, so a FLAG_ONEWAY call still blocks until the reply,
                // where Android's one-way transaction returns at once.
                send(TRANSACT, call(call), binder, code, data.marshall());
            }
            try {
                byte[] bytes = bytes(call.get());
                if (reply != null) {
                    reply.unmarshall(bytes, 0, bytes.length);
                }
                return true;
            } catch (Exception e) {
                throw new DeadObjectException();
            }
        }
    }
}
