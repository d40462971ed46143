/*
 * Runs the suit-order screen: it fixes a landscape orientation from the shared flag and passes the
 * sort toggle and close button to SuitOrderClickListener. On each resume it resets the strips of
 * the SuitOrderView. On stop it copies the view's order into Common.instance.baseOrder and saves
 * the settings.
 */
package com.aldebex.sol3dtabpro;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

public class SuitOrder extends Activity {
    private SuitOrderView orderView;
    private View.OnClickListener clickListener;

    public SuitOrder() {
        super();
        // The listener is created in the constructor, so it exists before onCreate attaches it to
        // the buttons.
        clickListener = new SuitOrderClickListener(this);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.suitorder);

        Common.currentActivity = this;
        if (Common.reverseLandscape) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        this.orderView = (SuitOrderView) this.findViewById(R.id.sovSoSuitOrderView);
        Common.instance.findTextViewLarge(R.id.tvSoTitle);
        Common.instance.findToggleButton(R.id.cbSoSortBases, clickListener, Common.instance.sortBases);
        Common.instance.findButton(R.id.bSoClose, clickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.currentActivity = this;
        this.orderView.resetStrips();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Copying the order before saving makes sure the save includes the latest arrangement.
        this.orderView.saveSuitOrder();
        Common.instance.settingsDirty = true;
        Common.instance.saveSettings();
    }
}
