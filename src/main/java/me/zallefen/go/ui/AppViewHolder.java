/*
 * Binds one installed-app row to its icon and switch, and adds or removes that app in the shared
 * AppListManager selection when the row is tapped. bind must run before the first click, because
 * onClick reads appInfo and the cached selected flag. The flag is read from the manager once per
 * bind and then flipped locally after each add or remove. It therefore matches the manager only
 * while nothing else changes that app's selection in between.
 */
package me.zallefen.go.ui;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import me.zallefen.global.R;
import me.zallefen.go.core.AppInfo;
import me.zallefen.go.core.AppListManager;

class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private ImageView iconView;
    private Switch toggleSwitch;
    private AppInfo appInfo;
    private Boolean selected = false;


    AppViewHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.itemicon);
        toggleSwitch = itemView.findViewById(R.id.itemcheck);

        itemView.setOnClickListener(this);
    }

    void bind(AppInfo appInfo) {
        this.appInfo = appInfo;
        selected = AppListManager.getInstance().isSelected(appInfo.getPackageName());
        iconView.setImageDrawable(appInfo.getIcon());
        toggleSwitch.setTextColor(Color.BLACK);
        toggleSwitch.setText(appInfo.getName());
        toggleSwitch.setChecked(selected);
    }

    @Override
    public void onClick(View view) {
        // The cached flag, not the switch's current state, decides whether this tap removes or
        // adds the package.
        if (selected) {
            AppListManager.getInstance().removeApp(appInfo.getPackageName());
            toggleSwitch.setChecked(false);
        } else {
            AppListManager.getInstance().addApp(appInfo.getPackageName());
            toggleSwitch.setChecked(true);
        }

        selected = !selected;
    }
}
