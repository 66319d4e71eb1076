/*
 * Base fragment that plays the R.anim.slient enter animation, with no exit animation, after
 * startActivity(Intent) and the three-argument startActivityForResult. It also forwards permission
 * results to PermissionHelper. onResult is an empty default for subclasses.
 */
package app.home;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.api.ResultCallback;
import app.net.PermissionHelper;

import club.bradelix.dianjian.R;

public class TransitionFragment extends Fragment implements ResultCallback {
    @Override
    public void onResult(int requestCode, boolean result) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only even request codes are forwarded, each raised by one; for example 6 goes on as 7.
        // Odd codes stop here.
        if (requestCode % 2 == 0) {
            PermissionHelper.onRequestPermissionsResult(this, requestCode + 1, permissions, grantResults);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slient, 0);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        getActivity().overridePendingTransition(R.anim.slient, 0);
    }
}
