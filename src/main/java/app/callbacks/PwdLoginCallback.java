/*
 * Handles the result of a password login. onSuccess reads token and user from the response, stores
 * them with NavigationHelper.saveLogin and posts an ItemMenuAction with an intent for HomeActivity
 * to the UI thread. onError shows a toast for ACCOUNT_ERROR, or for USER_STATUS_NO_LANDING a
 * message that includes an end time read from the body.
 */
package app.callbacks;

import android.content.Intent;

import app.api.NavigationHelper;
import app.net.ErrorCallback;
import app.net.SuccessCallback;
import club.bradelix.dianjian.activity.HomeActivity;
import club.bradelix.dianjian.activity.PwdLoginActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class PwdLoginCallback implements SuccessCallback, ErrorCallback {

    public final PwdLoginActivity.LoginClickListener owner;

    @Override
    public final void onError(String errorCode, JSONObject body) {
        PwdLoginActivity.LoginClickListener owner = this.owner;
        if ("ACCOUNT_ERROR".equals(errorCode)) {
            owner.activity.showToast("\u8d26\u53f7\u6216\u8005\u5bc6\u7801\u9519\u8bef");
            return;
        } else if ("USER_STATUS_NO_LANDING".equals(errorCode)) {
            Date date;
            try {
                // end is read as epoch milliseconds and is formatted in the default time zone; for
                // example, 0 formats as 1970-01-01 00:00:00 in UTC.
                date = new Date(body.getLong("end"));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            owner.activity.showMessage(new StringBuilder("\u60a8\u7684\u8d26\u53f7\u5df2\u88ab\u7981\u6b62\u767b\u5f55\u81f3\n").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date)).toString());
        }
    }

    @Override
    public final void onSuccess(Object result) {
        PwdLoginActivity.LoginClickListener owner = this.owner;
        JSONObject response = (JSONObject) result;

        String token;
        String user;
        try {
            token = response.getString("token");
            // The user object is kept as its JSON text.
            user = response.getJSONObject("user").toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        NavigationHelper.saveLogin(token, user);

        Intent intent = new Intent(owner.activity, HomeActivity.class);
        intent.setFlags(268468224);
        owner.activity.runOnUiThread(new ItemMenuAction(owner, intent, 3));
    }

    public PwdLoginCallback(PwdLoginActivity.LoginClickListener owner) {
        this.owner = owner;
    }
}
