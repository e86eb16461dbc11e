/*
 * Binds each entry of a JSON server array to an inflated row, showing its title, subtitle and flag
 * image, highlighting it when its id matches ServersUtils.SELECTED_SERVER, and sending clicks with
 * the position and entry to the caller's callback. While V2rayController reports no connected
 * state, each bind queues a PingRunnable that writes into the row's ping text, and the adapter
 * records every such task so stopPinging can cancel them. changeDataSet swaps the whole array and
 * redraws all rows.
 */
package dev.dev7.dvpn.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import dev.dev7.dvpn.R;
import dev.dev7.dvpn.network.HttpRequestWrapper;
import dev.dev7.dvpn.ping.PingRunnable;
import dev.dev7.dvpn.utils.ServersUtils;
import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.AppConfigs;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServersRvAdapter extends RecyclerView.Adapter<ServersRvAdapter.ServersViewHolder> {

    /**
     * Holds the ping task of every bind, so stopPinging cancels each one that has not run yet.
     */
    private final List<PingRunnable> mPingRunnables = new ArrayList<>();

    /**
     * Receives the clicked position together with the JSON object found at that position when the
     * click happens.
     */
    public interface ServerAdapterCallbacks {
        void onServerClicked(int pos, JSONObject server_data);
    }

    private final ServerAdapterCallbacks callbacks;
    /**
     * Not final so changeDataSet can replace it; getItemCount and every bind read whichever array
     * is current.
     */
    private JSONArray serverList;
    private final Context context;
    private final Activity activity;

    /**
     * The context inflates rows and loads backgrounds, while the activity goes to the image loader
     * and to each ping task.
     */
    public ServersRvAdapter(Context context, Activity activity, JSONArray serverList, ServerAdapterCallbacks callbacks_) {
        this.context = context;
        this.activity = activity;
        this.serverList = serverList;
        this.callbacks = callbacks_;
    }

    @NonNull
    @Override
    public ServersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_server, parent, false);
        return new ServersViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull final ServersViewHolder holder, final int itemPos) {
        // A missing key or bad index ends the bind quietly. The row is cleared first, so a recycled
        // row keeps no text, icon or listener from the item it last showed.
        holder.serverTitle.setText("");
        holder.serverDesc.setText("");
        holder.serverPing.setText("");
        holder.serverIcon.setImageDrawable(null);
        holder.serverItemLayout.setOnClickListener(null);
        try {
            // Rows are matched by "vpn_server_id". If either object lacks that key, getString
            // throws, and the catch below leaves the row blank with no listener.
            if (serverList.getJSONObject(itemPos).getString("vpn_server_id")
                    .equals(ServersUtils.SELECTED_SERVER.getString("vpn_server_id"))) {
                holder.serverItemLayout.setBackground(context.getDrawable(R.drawable.bg_item_server_selected));
            } else {
                holder.serverItemLayout.setBackground(context.getDrawable(R.drawable.bg_item_server));
            }

            holder.serverTitle.setText(serverList.getJSONObject(itemPos).getString("vpn_server_en_title"));
            holder.serverDesc.setText(serverList.getJSONObject(itemPos).getString("vpn_server_en_sub_title"));

            // A missing "vpn_server_signal" key throws here as well, so the row then gets no click
            // listener, flag or ping.
            String signal = serverList.getJSONObject(itemPos).getString("vpn_server_signal");
            switch (signal) {
                case "a":

                    break;

                case "b":

                    break;

            }

            // The lambda re-reads serverList when clicked, so after changeDataSet it reports
            // whatever entry now sits at the captured position.
            holder.serverItemLayout.setOnClickListener(v -> {
                try {
                    callbacks.onServerClicked(itemPos, serverList.getJSONObject(itemPos));
                } catch (Exception ignored) {

                }
            });

            HttpRequestWrapper.LoadImageFromURL(
                    activity,
                    serverList.getJSONObject(itemPos).getString("vpn_server_flag"),
                    holder.serverIcon
            );

            // Pings run only while no connection is up; otherwise the row shows "N/A" and no task
            // is queued.
            if (V2rayController.getConnectionState() != AppConfigs.V2RAY_STATES.V2RAY_CONNECTED) {
                PingRunnable pingRunnable = new PingRunnable(serverList.getJSONObject(itemPos).getString("vpn_server_ip"),
                        holder.serverPing, InetAddress.class, activity, context);
                mPingRunnables.add(pingRunnable);
                // SERIAL_EXECUTOR runs one task at a time in submission order, so with ten rows
                // bound the tenth ping starts only after the nine before it finish.
                AsyncTask.SERIAL_EXECUTOR.execute(pingRunnable);
            } else {
                holder.serverPing.setText("N/A");
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Cancels every task recorded so far. The list is not cleared, so tasks from later binds are
     * added to it and a further call reaches them too.
     */
    public void stopPinging() {
        for (PingRunnable pingRunnable : mPingRunnables) {
            pingRunnable.cancel();
        }
    }

    @Override
    public int getItemCount() {
        return serverList.length();
    }


    /**
     * Looks up the row's views once per inflated row, so rebinding a recycled row needs no new
     * findViewById calls.
     */
    public static class ServersViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout serverItemLayout;
        final ImageView serverIcon;
        final TextView serverTitle, serverDesc, serverPing;

        public ServersViewHolder(View itemView) {
            super(itemView);

            serverItemLayout = itemView.findViewById(R.id.is_server_holder);
            serverIcon = itemView.findViewById(R.id.is_server_image);
            serverTitle = itemView.findViewById(R.id.is_server_name);
            serverDesc = itemView.findViewById(R.id.is_server_desc);
            serverPing = itemView.findViewById(R.id.is_server_ping);

        }
    }

    /**
     * notifyDataSetChanged rebinds every visible row, and while not connected each rebind queues a
     * new ping task.
     */
    public void changeDataSet(JSONArray data) {
        serverList = data;
        notifyDataSetChanged();
    }

}
