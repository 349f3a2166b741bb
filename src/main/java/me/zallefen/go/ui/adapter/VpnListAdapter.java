/*
 * Binds each VPN server row: it sets the address, country flag and formatted ping, and marks the
 * row whose server id matches the id stored under "dsrid" with the success icon and a green ping
 * colour. Clicking a row stores its id, passes the row to VpnListActivity.returnServerResult, and
 * moves the success icon from the previously marked image view, held in connectedStatusImage, to
 * the clicked one.
 */
package me.zallefen.go.ui.adapter;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import me.zallefen.global.R;
import me.zallefen.go.ZalleFenApplication;
import me.zallefen.go.common.AppSettings;
import me.zallefen.go.image.CountryFlagLoader;
import me.zallefen.go.model.VpnBean;
import me.zallefen.go.ui.VpnListActivity;
import me.zallefen.go.widgets.RotateLoading;

public class VpnListAdapter extends BaseQuickAdapter<VpnBean.VpnDetail> {
    private int selectedServerId;
    /**
     * Last status image given the success icon, by a bind or a click; the next click resets it to
     * the plain icon before marking its own row.
     */
    private ImageView connectedStatusImage;

    public VpnListAdapter(int layoutResId, List<VpnBean.VpnDetail> data) {
        super(layoutResId, data);
    }

    protected void bindItem(final BaseViewHolder holder, final VpnBean.VpnDetail detail) {
        RotateLoading rotateloading = holder.getView(R.id.rotateloading);
        // If "dsrid" is unset, the default is 0, which no row counts as selected.
        this.selectedServerId = AppSettings.peekInstance().getInt("dsrid", 0);
        Log.d("vpngo","on vpn list load server "+Integer.toString(this.selectedServerId));
        // Reset the icon and the ping colour first because holders are reused. Otherwise a view
        // recycled from the selected row would keep the success icon and its colour.
        holder.setImageResource(R.id.item_image_status,R.mipmap.connect_no);
        // The address text colour serves as the default ping colour, since this adapter never
        // changes the address colour.
        holder.setTextColor(R.id.item_text_ping,
                ((TextView) holder.getView(R.id.item_text_address)).getCurrentTextColor());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VpnListAdapter.this.selectedServerId = detail.getServer_id();

                // An id of 0 is never written, so clicking such a row leaves the stored selection
                // as it was.
                if(VpnListAdapter.this.selectedServerId != 0) {
                    AppSettings.peekInstance().putInt("dsrid", VpnListAdapter.this.selectedServerId).save();
                    Log.d("vpngo","on vpn list set server "+Integer.toString(VpnListAdapter.this.selectedServerId));
                }
                VpnListActivity.returnServerResult(mContext,detail);

                if (connectedStatusImage != null) {
                    connectedStatusImage.setImageResource(R.mipmap.connect_no);
                }
                holder.setImageResource(R.id.item_image_status,R.mipmap.connect_success);

                connectedStatusImage = holder.getView(R.id.item_image_status);

            }
        });
        // Requiring a non-zero id keeps a row with id 0 from matching the unset default, so with
        // nothing stored no row is marked.
        if(detail.getServer_id() != 0 && VpnListAdapter.this.selectedServerId == detail.getServer_id()) {

            holder.setImageResource(R.id.item_image_status,R.mipmap.connect_success);
            connectedStatusImage = holder.getView(R.id.item_image_status);
            holder.setTextColor(R.id.item_text_ping, Color.parseColor("#02b89a"));
        }

        if (detail.getAddress_name() != null) {
            holder.setText(R.id.item_text_address, detail.getAddress_name());
        }

        CountryFlagLoader.loadFlag(ZalleFenApplication.getContext(), detail.getCountry(),
                holder.getView(R.id.item_image_country));

        // This runs after the colour is chosen, so only the text changes here; the ping goes
        // through the text_msecond format string.
        holder.setText(R.id.item_text_ping, String.format(mContext.getString(R.string.text_msecond),
                detail.getPing()));

    }

    @Override
    protected void convert(BaseViewHolder holder, VpnBean.VpnDetail data) {
        // The list library calls this for each bound row, and all the work is in bindItem.
        this.bindItem(holder, data);
    }
}
