/*
 * Runs one of three UI actions chosen by type, and reads its two untyped arguments differently for
 * each type. Type 0 passes a Boolean held in a Holder to a callback. Type 1 opens a settings
 * screen where permissions can be granted. Any other type puts text back into a
 * MentionHighlighter's edit field and restores its cursor. Arguments that don't match the type's
 * casts throw ClassCastException.
 */
package app.api;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import club.bradelix.dianjian.activity.BaseActivity;

import java.util.List;

import app.model.Callback;
import app.model.Holder;
import app.net.MentionHighlighter;
import app.net.PermissionHelper;

public final class UiActionTask implements Runnable {
    public final int type;
    public final Object first;
    public final Object second;

    public UiActionTask(Object first, Object second, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        int type = this.type;
        switch (type) {
            case 0:
                Callback callback = (Callback) first;
                // The holder must be non-null and its value a Boolean or null; only the callback
                // may be null.
                Holder state = (Holder) second;
                if (callback != null) {
                    // The cast happens here, so a non-Boolean value throws only when a callback is
                    // present.
                    callback.accept((Boolean) state.value);
                }
                return;
            case 1:
                // Only the first permission in the list is inspected, and only on API 26 or later,
                // where the list must not be empty.
                List perms = (List) first;
                BaseActivity activity = (BaseActivity) second;
                String manufacturer;
                // On API 26 and later the install-packages permission has its own system screen,
                // so it skips the manufacturer lookup.
                if (Build.VERSION.SDK_INT >= 26 &&
                        ((String) perms.get(0)).equals("android.permission.REQUEST_INSTALL_PACKAGES")) {
                    // The package URI scopes the unknown-sources screen to this app. Request code
                    // 16 lets the activity tell this result apart from the code 2 used by the
                    // manufacturer screens.
                    Uri uri = Uri.parse(new StringBuilder("package:").append(activity.getPackageName()).toString());
                    activity.startActivityForResult(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", uri), 16);
                } else {
                    // Open the vendor-specific permission screen, falling back to the app settings
                    manufacturer = Build.MANUFACTURER;
                    // A String switch matches with equals, so it is exact and case-sensitive, and
                    // any other spelling of a maker falls to the default branch.
                    switch (manufacturer) {
                        case "Huawei":
                            // Any exception from starting the manufacturer's component, such as no
                            // activity being found, falls back to
                            // PermissionHelper.openAppSettings.
                            try {
                                Intent intent = new Intent();
                                intent.setFlags(0x10000000);
                                intent.putExtra("packageName", "com.example.app");
                                intent.setComponent(new ComponentName("com.huawei.systemmanager",
                                        "com.huawei.permissionmanager.ui.MainActivity"));
                                activity.startActivityForResult(intent, 2);
                            } catch (Exception ex) {
                                PermissionHelper.openAppSettings(activity);
                            }
                            break;

                        case "Xiaomi":
                            // Xiaomi has two candidate editor activities, tried in this order
                            // before the helper fallback.
                            try {
                                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                                intent.setClassName("com.miui.securitycenter",
                                        "com.miui.permcenter.permissions.PermissionsEditorActivity");
                                intent.putExtra("extra_pkgname", activity.getPackageName());
                                activity.startActivityForResult(intent, 2);
                            } catch (Exception ex) {
                                try {
                                    Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                                    intent.setClassName("com.miui.securitycenter",
                                            "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                                    intent.putExtra("extra_pkgname", activity.getPackageName());
                                    activity.startActivityForResult(intent, 2);
                                } catch (Exception ex2) {
                                    PermissionHelper.openAppSettings(activity);
                                }
                            }
                            break;

                        case "OPPO":
                            try {
                                Intent intent = new Intent();
                                intent.setFlags(0x10000000);
                                intent.putExtra("packageName", "com.example.app");
                                intent.setComponent(new ComponentName("com.color.safecenter",
                                        "com.color.safecenter.permission.PermissionManagerActivity"));
                                activity.startActivityForResult(intent, 2);
                            } catch (Exception ex) {
                                PermissionHelper.openAppSettings(activity);
                            }
                            break;

                        case "Letv":
                            try {
                                Intent intent = new Intent();
                                intent.setFlags(0x10000000);
                                intent.putExtra("packageName", "com.example.app");
                                intent.setComponent(new ComponentName("com.letv.android.letvsafe",
                                        "com.letv.android.letvsafe.PermissionAndApps"));
                                activity.startActivityForResult(intent, 2);
                            } catch (Exception ex) {
                                PermissionHelper.openAppSettings(activity);
                            }
                            break;

                        case "Sony":
                            try {
                                Intent intent = new Intent();
                                intent.setFlags(0x10000000);
                                intent.putExtra("packageName", "com.example.app");
                                intent.setComponent(new ComponentName("com.sonymobile.cta",
                                        "com.sonymobile.cta.SomcCTAMainActivity"));
                                activity.startActivityForResult(intent, 2);
                            } catch (Exception ex) {
                                PermissionHelper.openAppSettings(activity);
                            }
                            break;

                        case "LG":
                            try {
                                Intent intent = new Intent("android.intent.action.MAIN");
                                intent.setFlags(0x10000000);
                                intent.putExtra("packageName", "com.example.app");
                                intent.setComponent(new ComponentName("com.android.settings",
                                        "com.android.settings.Settings$AccessLockSummaryActivity"));
                                activity.startActivityForResult(intent, 2);
                            } catch (Exception ex) {
                                PermissionHelper.openAppSettings(activity);
                            }
                            break;

                        case "Meizu":
                            try {
                                // Meizu's screen is reached by action and category instead of an
                                // explicit component, so the system resolves which activity opens.
                                Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
                                intent.addCategory("android.intent.category.DEFAULT");
                                intent.putExtra("packageName", "com.example.app");
                                activity.startActivityForResult(intent, 2);
                            } catch (Exception ex) {
                                PermissionHelper.openAppSettings(activity);
                            }
                            break;

                        default:
                            try {
                                // If the generic helper itself throws, the general system settings
                                // screen is opened as a last resort.
                                PermissionHelper.openAppSettings(activity);
                            } catch (Exception ex) {
                                activity.startActivityForResult(new Intent("android.settings.SETTINGS"), 2);
                            }
                            break;
                    }
                }
                return;
            default:
                MentionHighlighter highlighter = (MentionHighlighter) first;
                CharSequence text = (CharSequence) second;
                // The text is set first so that the saved cursorPosition is applied to it, and
                // that position must lie within the new text's length.
                highlighter.editText.setText(text);
                highlighter.editText.setSelection(highlighter.cursorPosition);
                return;
        }
    }
}
