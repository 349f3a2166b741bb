/*
 * Lists the VPN servers held by ServerManager and returns the chosen one to the caller as an
 * activity result. initView sets up an empty list behind a loading indicator. onContentReady then
 * builds one VpnDetail per server in sorted key order, feeds it to the adapter and reveals the
 * content. returnServerResult packs the chosen server into result extras and finishes the activity
 * passed in as context.
 */
package me.zallefen.go.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import me.zallefen.global.R;
import me.zallefen.go.core.ServerManager;
import me.zallefen.go.model.ServerData;
import me.zallefen.go.model.VpnBean;
import me.zallefen.go.ui.adapter.VpnListAdapter;
import me.zallefen.go.ui.base.BaseActivity;
import me.zallefen.go.ui.base.ListItemDecoration;
import me.zallefen.go.widgets.ProgressLinearLayout;

public class VpnListActivity extends BaseActivity {
    private RecyclerView vpnListView;
    private VpnListAdapter serverAdapter = null;
    private ListItemDecoration listDecoration = null;
    private ProgressLinearLayout progressContainer;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_vpnlist;
    }

    @Override
    protected int getMenuResId() {
        return 0;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        progressContainer = findViewById(R.id.container);
        progressContainer.showLoading();

        vpnListView = findViewById(R.id.list_vpn);

        vpnListView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter starts with no data; onContentReady supplies the list.
        serverAdapter = new VpnListAdapter(R.layout.item_vpnlist, null);
        vpnListView.setAdapter(serverAdapter);
        // A zero change duration disables the animation when an item changes.
        vpnListView.getItemAnimator().setChangeDuration(0);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.switch_region_title);
        }
    }

    @Override
    protected void setupListeners(){
    }

    @Override
    protected void onContentReady() {
        List<VpnBean.VpnDetail> list = new ArrayList<>();
        ServerManager sm = ServerManager.peekInstance();
        Random r = new Random();
        Object[] keys = sm.servers.keySet().toArray();
        // Sorting the keys makes rows follow key order rather than the map's iteration order.
        Arrays.sort(keys);

        Log.d("vpngo", "key length: " + keys.length);
        for(Object index : keys) {
            VpnBean.VpnDetail v = new VpnBean.VpnDetail();
            ServerData sd = sm.servers.get(index);
            v.setServer_id(sd.server_id);
            v.setCountry(sd.country_name);
            v.setAddress_name(sd.server_name);
            v.setSsurl(sd.server_url);
            v.setIs_vip(sd.is_vip);
            // The ping shown is random: nextInt(100) gives 0 to 99, so every value lies between
            // 100 and 199.
            v.setPing(r.nextInt(100) + 100);
            list.add(v);
        }

        serverAdapter.setNewData(list);
        // The decoration is added only once, sized with the item count at that moment; later calls
        // keep that first count.
        if (listDecoration == null) {
            listDecoration = new ListItemDecoration(this, serverAdapter.getItemCount());
            vpnListView.addItemDecoration(listDecoration);
        }

        progressContainer.showContent();
    }

    /**
     * Only the extras reach the caller through setResult. If the context is not an Activity, the
     * cast throws, the catch absorbs it, and nothing is returned or finished.
     */
    public static void returnServerResult(Context context, VpnBean.VpnDetail bean) {
        Intent result = new Intent(context, VpnListActivity.class);
        result.putExtra("country", bean.getCountry());
        result.putExtra("address_name", bean.getAddress_name());
        result.putExtra("ssurl", bean.getSsurl());
        // is_vip travels under the key capacity.
        result.putExtra("capacity", bean.getIs_vip());
        result.putExtra("server_id", bean.getServer_id());
        Log.d("vpngo", "return ssurl=" + bean.getSsurl());
        try {
            Activity activity = (Activity) context;
            activity.setResult(Activity.RESULT_OK, result);
            activity.finish();
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void releaseResources() {
        // No resources to release
    }
}
