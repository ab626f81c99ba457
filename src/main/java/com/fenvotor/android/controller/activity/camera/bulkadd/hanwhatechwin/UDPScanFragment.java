/*
 * Runs one discovery scan each time its view is created, then lets the user pick a found camera.
 * onCreateView starts a background thread that calls scan, which sends one request and collects
 * replies for a fixed time. The thread then posts the result to the main thread, where showResult
 * fills the list or shows the empty-state text. A tap passes the chosen camera's fields, under the
 * EXTRA_ keys, to the settings activity that saves it.
 */
package com.fenvotor.android.controller.activity.camera.bulkadd.hanwhatechwin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvotor.android.common.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * Finds Hanwha Techwin cameras over UDP: sends DISCOVERY_REQUEST to the scan address and lists
 * each camera that answers once, by its MAC. A reply is the text "model;mac;ip;httpPort".
 */
public class UDPScanFragment extends Fragment implements AdapterView.OnItemClickListener {

    /** The address to scan; the network's broadcast address when absent. */
    public static final String EXTRA_SCAN_ADDRESS = "scan_address";
    /**
     * The UDP port the request goes to; DISCOVERY_PORT when absent.
     */
    public static final String EXTRA_SCAN_PORT = "scan_port";
    /**
     * These four keys carry the reply fields of a picked camera to the settings screen.
     */
    public static final String EXTRA_MODEL = "model";
    public static final String EXTRA_MAC = "mac";
    public static final String EXTRA_IP = "ip";
    public static final String EXTRA_HTTP_PORT = "http_port";

    public static final String DISCOVERY_REQUEST = "HT_DISCOVER";
    public static final int DISCOVERY_PORT = 7701;
    /**
     * How long replies are collected after the request is sent, in ms.
     */
    private static final int SCAN_TIME_MS = 1500;

    /**
     * Posts the scan result from the worker thread back to the main thread, where views may be
     * touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ArrayAdapter<FoundCamera> listAdapter;
    private TextView statusView;

    static class FoundCamera {
        final String model;
        final String mac;
        final String ip;
        final String httpPort;

        /**
         * Takes the fields in reply order: model, MAC, IP, HTTP port. scan only passes arrays of
         * exactly four.
         */
        FoundCamera(String[] fields) {
            model = fields[0];
            mac = fields[1];
            ip = fields[2];
            httpPort = fields[3];
        }

        @Override
        public String toString() {
            // ArrayAdapter shows this text in the list: the model on one line, then the IP and
            // MAC.
            return model + "\n" + ip + "  " + mac;
        }
    }

    public static UDPScanFragment newInstance(Bundle args) {
        UDPScanFragment fragment = new UDPScanFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_udp_scan, container, false);
        statusView = (TextView) view.findViewById(R.id.scan_status_text);
        ListView listView = (ListView) view.findViewById(R.id.scan_list);
        listAdapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);

        // Without arguments the scan uses its defaults: the broadcast address and DISCOVERY_PORT.
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // The scan blocks for up to SCAN_TIME_MS, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Collection<FoundCamera> found = scan(args.getString(EXTRA_SCAN_ADDRESS), args.getInt(EXTRA_SCAN_PORT, DISCOVERY_PORT));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showResult(found);
                    }
                });
            }
        }).start();
        return view;
    }

    private static Collection<FoundCamera> scan(String address, int port) {
        // Keyed by MAC, so a camera that answers twice is listed once, in the order of its first
        // reply.
        LinkedHashMap<String, FoundCamera> found = new LinkedHashMap<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            // A failed name lookup or a missing broadcast address throws here, and the catch below
            // turns that into an empty result.
            InetAddress target = address != null ? InetAddress.getByName(address) : broadcastAddress();
            // Needed to send to a broadcast address; it makes no difference for a unicast one.
            socket.setBroadcast(true);
            byte[] request = DISCOVERY_REQUEST.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(request, request.length, target, port));
            // A reply longer than 512 bytes is cut to the buffer's length.
            byte[] buffer = new byte[512];
            long deadline = System.currentTimeMillis() + SCAN_TIME_MS;
            // Each wait gets only the time left, so together the waits end near the deadline: a
            // reply at 400 ms leaves 1100 ms for the next receive. left is positive inside the
            // loop, so a zero timeout, which would wait forever, is never set.
            for (long left = SCAN_TIME_MS; left > 0; left = deadline - System.currentTimeMillis()) {
                socket.setSoTimeout((int) left);
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                socket.receive(reply);
                // split drops trailing empty fields, so "A;B;C;" gives three fields and is
                // skipped.
                String[] fields = new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8).split(";");
                // Only the first reply for a MAC is kept; a malformed reply is ignored and the
                // wait goes on.
                if (fields.length == 4 && !found.containsKey(fields[1])) {
                    found.put(fields[1], new FoundCamera(fields));
                }
            }
        } catch (IOException e) {
            // A receive timed out: the time for replies is over, or the request could not be sent.
        }
        // Replies that arrived before the timeout or the error are kept.
        return found.values();
    }

    /**
     * Returns the broadcast address of the first interface that is up, is not loopback and has
     * one. IPv6 addresses have no broadcast address, so only an IPv4 network qualifies.
     */
    private static InetAddress broadcastAddress() throws SocketException {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    if (interfaceAddress.getBroadcast() != null) {
                        return interfaceAddress.getBroadcast();
                    }
                }
            }
        }
        // With no such network the scan ends at once with no cameras.
        throw new SocketException("No network to scan");
    }

    private void showResult(Collection<FoundCamera> found) {
        // The scan can finish after the fragment is detached; its views are no longer shown then,
        // so the result is dropped.
        if (!isAdded()) {
            return;
        }
        listAdapter.addAll(found);
        // The text is set every time but shown only when nothing answered.
        statusView.setText(R.string.label_no_cameras_found);
        statusView.setVisibility(found.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FoundCamera camera = listAdapter.getItem(position);
        // CameraInfoSettingsFragment reads these same four keys from its arguments.
        Intent intent = new Intent(getActivity(), HTCameraInfoSettingsActivity.class);
        intent.putExtra(EXTRA_MODEL, camera.model);
        intent.putExtra(EXTRA_MAC, camera.mac);
        intent.putExtra(EXTRA_IP, camera.ip);
        intent.putExtra(EXTRA_HTTP_PORT, camera.httpPort);
        startActivity(intent);
    }
}
